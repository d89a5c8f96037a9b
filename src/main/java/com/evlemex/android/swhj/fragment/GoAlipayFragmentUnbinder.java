/*
 * The constructor looks up tvTip and btnGoAlipay in the source, stores them in the target's fields
 * and hooks the button to goAlipay; unbind then releases each of these once.
 */
package com.evlemex.android.swhj.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.evlemex.android.swhj.R;

/**
 * Binds GoAlipayFragment's @BindView fields and its @OnClick(btnGoAlipay); unbind() clears them.
 */
public class GoAlipayFragmentUnbinder<T extends GoAlipayFragment> implements Unbinder {
    protected T target;
    /**
     * Kept so that unbind can remove the click listener from the same view.
     */
    private View btnGoAlipayView;

    public GoAlipayFragmentUnbinder(final T target, Finder finder, Object source) {
        this.target = target;
        // A missing view makes ButterKnife throw, naming the field in the description given here.
        target.tvTip = finder.findRequiredViewAsType(source, R.id.tvTip, "field 'tvTip'", TextView.class);
        btnGoAlipayView = finder.findRequiredView(source, R.id.btnGoAlipay, "field 'btnGoAlipay' and method 'goAlipay'");
        target.btnGoAlipay = finder.castView(btnGoAlipayView, R.id.btnGoAlipay, "field 'btnGoAlipay'", Button.class);
        // DebouncingOnClickListener ignores rapid repeat clicks, so a double tap does not launch
        // Alipay twice.
        btnGoAlipayView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.goAlipay();
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind throws, because target is set to null at the end of the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.tvTip = null;
        target.btnGoAlipay = null;
        btnGoAlipayView.setOnClickListener(null);
        btnGoAlipayView = null;
        this.target = null;
    }
}
