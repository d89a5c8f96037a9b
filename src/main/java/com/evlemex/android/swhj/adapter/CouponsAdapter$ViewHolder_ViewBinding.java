/*
 * Links a coupon row's view holder to its views. The constructor looks up each view by id in the
 * source and stores it in the holder's matching field. unbind sets all those fields back to null,
 * so the holder no longer references the row's views.
 */
package com.evlemex.android.swhj.adapter;

import android.widget.ImageView;
import android.widget.TextView;
import butterknife.Unbinder;
import butterknife.internal.Finder;
import com.evlemex.android.swhj.R;

/**
 * Binds the @BindView fields of CouponsAdapter.ViewHolder and clears them on unbind.
 */
public class CouponsAdapter$ViewHolder_ViewBinding<T extends CouponsAdapter.ViewHolder> implements Unbinder {
  protected T target;

  public CouponsAdapter$ViewHolder_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    // Each lookup is required, so a missing id or a wrong view type fails here with the quoted
    // field name in the error.
    target.ivStatus = finder.findRequiredViewAsType(source, R.id.ivStatus, "field 'ivStatus'", ImageView.class);
    target.ivBg = finder.findRequiredViewAsType(source, R.id.ivBg, "field 'ivBg'", ImageView.class);
    target.tvMoney = finder.findRequiredViewAsType(source, R.id.tvMoney, "field 'tvMoney'", TextView.class);
    target.tvCoupon = finder.findRequiredViewAsType(source, R.id.tvCoupon, "field 'tvCoupon'", TextView.class);
    target.tvLoan = finder.findRequiredViewAsType(source, R.id.tvLoan, "field 'tvLoan'", TextView.class);
    target.tvEndDate = finder.findRequiredViewAsType(source, R.id.tvEndDate, "field 'tvEndDate'", TextView.class);
    target.tvSign = finder.findRequiredViewAsType(source, R.id.tvSign, "field 'tvSign'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because the end of the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.ivStatus = null;
    target.ivBg = null;
    target.tvMoney = null;
    target.tvCoupon = null;
    target.tvLoan = null;
    target.tvEndDate = null;
    target.tvSign = null;

    this.target = null;
  }
}
