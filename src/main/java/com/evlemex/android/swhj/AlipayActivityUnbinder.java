package com.evlemex.android.swhj;

import android.support.v7.widget.Toolbar;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

/**
 * Binds AlipayActivity's @BindView fields; unbind() clears them.
 */
public class AlipayActivityUnbinder<T extends AlipayActivity> implements Unbinder {
    protected T target;

    public AlipayActivityUnbinder(T target, Finder finder, Object source) {
        this.target = target;
        target.tvTitle = finder.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
        target.tvIdentify = finder.findRequiredViewAsType(source, R.id.tvIdentify, "field 'tvIdentify'", TextView.class);
        target.activityAlipay = finder.findRequiredViewAsType(source, R.id.activity_alipay, "field 'activityAlipay'", LinearLayout.class);
        target.authLayout = finder.findRequiredViewAsType(source, R.id.authLayout, "field 'authLayout'", RelativeLayout.class);
        target.flContainer = finder.findRequiredViewAsType(source, R.id.flContainer, "field 'flContainer'", FrameLayout.class);
        target.toolbar = finder.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.leftTitle = finder.findRequiredViewAsType(source, R.id.leftTitle, "field 'leftTitle'", TextView.class);
        target.title = finder.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.tvTitle = null;
        target.tvIdentify = null;
        target.activityAlipay = null;
        target.authLayout = null;
        target.flContainer = null;
        target.toolbar = null;
        target.leftTitle = null;
        target.title = null;
        this.target = null;
    }
}
