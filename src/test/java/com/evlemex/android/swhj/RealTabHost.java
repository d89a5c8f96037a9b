package com.evlemex.android.swhj;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

/** Puts each tab's indicator into the TabWidget, as Android does (Robolectric's shadow leaves it beside). */
@Implements(TabHost.class)
public class RealTabHost extends ShadowTabHost {

    @Implementation
    @Override
    protected void addTab(TabHost.TabSpec spec) {
        super.addTab(spec);
        View indicator = Shadow.<ShadowTabSpec>extract(spec).getIndicatorAsView();
        ((ViewGroup) indicator.getParent()).removeView(indicator);
        getTabWidget().addView(indicator);
    }
}
