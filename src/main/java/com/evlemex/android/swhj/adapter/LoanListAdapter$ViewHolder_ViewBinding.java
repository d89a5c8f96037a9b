/*
 * Links a loan row's view holder to its views. The constructor finds each view by id in the
 * source, checks its type and stores it in the holder's matching field. unbind sets all seven
 * fields back to null.
 */
package com.evlemex.android.swhj.adapter;

import android.widget.ImageView;
import android.widget.TextView;
import android.view.View;
import butterknife.Unbinder;
import butterknife.internal.Finder;
import com.evlemex.android.swhj.R;

/**
 * Binds the @BindView fields of LoanListAdapter.ViewHolder and clears them on unbind.
 */
public class LoanListAdapter$ViewHolder_ViewBinding<T extends LoanListAdapter.ViewHolder> implements Unbinder {
  protected T target;

  public LoanListAdapter$ViewHolder_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    // root is taken as a plain View with no type check; the other fields must be ImageView or
    // TextView, and a missing id fails at once.
    target.root = finder.findRequiredView(source, R.id.root, "field 'root'");
    target.imgType = finder.findRequiredViewAsType(source, R.id.imgType, "field 'imgType'", ImageView.class);
    target.tvType = finder.findRequiredViewAsType(source, R.id.tvType, "field 'tvType'", TextView.class);
    target.tvMoney = finder.findRequiredViewAsType(source, R.id.tvMoney, "field 'tvMoney'", TextView.class);
    target.tvStatus = finder.findRequiredViewAsType(source, R.id.tvStatus, "field 'tvStatus'", TextView.class);
    target.tvDay = finder.findRequiredViewAsType(source, R.id.tvDay, "field 'tvDay'", TextView.class);
    target.loanId = finder.findRequiredViewAsType(source, R.id.loanId, "field 'loanId'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // Calling unbind twice throws, because the first call sets target to null after clearing the
    // fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.root = null;
    target.imgType = null;
    target.tvType = null;
    target.tvMoney = null;
    target.tvStatus = null;
    target.tvDay = null;
    target.loanId = null;

    this.target = null;
  }
}
