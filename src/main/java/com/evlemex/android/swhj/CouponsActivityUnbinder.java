package com.evlemex.android.swhj;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

/**
 * Binds CouponsActivity's @BindView fields and its @OnClick(tvRight, toolbar); unbind() clears them.
 */
public class CouponsActivityUnbinder<T extends CouponsActivity> implements Unbinder {
    protected T target;
    private View tvRightView;
    private View toolbarView;

    public CouponsActivityUnbinder(final T target, Finder finder, Object source) {
        this.target = target;
        DebouncingOnClickListener click = new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        };
        target.tvTitle = finder.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
        toolbarView = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar' and method 'onClick'");
        target.toolbar = finder.castView(toolbarView, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        toolbarView.setOnClickListener(click);
        target.tvEmpty = finder.findRequiredViewAsType(source, R.id.tvEmpty, "field 'tvEmpty'", TextView.class);
        target.activityCoupons = finder.findRequiredViewAsType(source, R.id.activity_coupons, "field 'activityCoupons'", LinearLayout.class);
        target.lvCoupons = finder.findRequiredViewAsType(source, R.id.lvCoupons, "field 'lvCoupons'", ListView.class);
        tvRightView = finder.findRequiredView(source, R.id.tvRight, "field 'tvRight' and method 'onClick'");
        target.tvRight = finder.castView(tvRightView, R.id.tvRight, "field 'tvRight'", TextView.class);
        tvRightView.setOnClickListener(click);
        target.tvTip = finder.findRequiredViewAsType(source, R.id.tvTip, "field 'tvTip'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.tvTitle = null;
        target.toolbar = null;
        target.tvEmpty = null;
        target.activityCoupons = null;
        target.lvCoupons = null;
        target.tvRight = null;
        target.tvTip = null;
        toolbarView.setOnClickListener(null);
        toolbarView = null;
        tvRightView.setOnClickListener(null);
        tvRightView = null;
        this.target = null;
    }
}
