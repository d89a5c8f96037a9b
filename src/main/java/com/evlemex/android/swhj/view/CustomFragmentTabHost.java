/*
 * Lets each tab of a TabHost show a Fragment built from a class and an argument Bundle, placed in
 * a separate container view rather than in the tab's own content. setup must be called before
 * addTab, since addTab uses the stored FragmentManager and context. On a tab change the host
 * detaches the previous tab's fragment, then attaches the new one or instantiates and adds it
 * under the tab tag. It then forwards the change to the listener given through
 * setOnTabChangedListener.
 */
package com.evlemex.android.swhj.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * TabHost whose tabs show fragments in a container: the selected tab's fragment is attached,
 * the others are detached (as the support FragmentTabHost does).
 */
public class CustomFragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {

    /**
     * Per-tab record; fragment stays null until the tab is first selected, unless one restored
     * under the same tag was found.
     */
    private static final class TabInfo {
        final String tag;
        final Class<?> clss;
        final Bundle args;
        Fragment fragment;

        TabInfo(String tag, Class<?> clss, Bundle args) {
            this.tag = tag;
            this.clss = clss;
            this.args = args;
        }
    }

    private final ArrayList<TabInfo> tabs = new ArrayList<>();
    private Context context;
    private FragmentManager manager;
    private int containerId;
    private OnTabChangeListener onTabChangeListener;
    /**
     * Tab whose fragment is attached now; null before the first change.
     */
    private TabInfo lastTab;

    public CustomFragmentTabHost(Context context) {
        super(context);
    }

    public CustomFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Context context, FragmentManager manager, int containerId) {
        // super.setup() looks up the tab widget and content container from the layout and has to
        // run before any tab is added.
        super.setup();
        this.context = context;
        this.manager = manager;
        this.containerId = containerId;
        // The base listener slot holds this host itself; the override below stores outside
        // listeners separately so they cannot replace it.
        super.setOnTabChangedListener(this);
    }

    @Override
    public void setOnTabChangedListener(OnTabChangeListener l) {
        onTabChangeListener = l;
    }

    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
        // The tab's own content is an empty view; the fragment goes into the container.
        tabSpec.setContent(new TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                View v = new View(context);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        });
        TabInfo info = new TabInfo(tabSpec.getTag(), clss, args);
        // A fragment restored by the manager is reused instead of added twice.
        info.fragment = manager.findFragmentByTag(info.tag);
        // Detaching keeps a restored fragment out of view until its tab is selected, where it is
        // attached instead of being added a second time.
        if (info.fragment != null && !info.fragment.isDetached()) {
            manager.beginTransaction().detach(info.fragment).commit();
        }
        tabs.add(info);
        // Adding the first tab makes the TabHost select it, which already runs onTabChanged, so
        // info must already be in tabs before this call.
        addTab(tabSpec);
    }

    @Override
    public void onTabChanged(String tabId) {
        TabInfo newTab = null;
        // There is no break, so if tags repeat, the last matching tab wins.
        for (TabInfo tab : tabs) {
            if (tab.tag.equals(tabId)) {
                newTab = tab;
            }
        }
        // Reselecting the current tab builds no transaction but still notifies the listener.
        if (newTab != null && newTab != lastTab) {
            FragmentTransaction ft = manager.beginTransaction();
            if (lastTab != null && lastTab.fragment != null) {
                ft.detach(lastTab.fragment);
            }
            if (newTab.fragment == null) {
                // Created lazily on first selection and added under the tab's tag, so
                // findFragmentByTag can find it again after a restore.
                newTab.fragment = Fragment.instantiate(context, newTab.clss.getName(), newTab.args);
                ft.add(containerId, newTab.fragment, newTab.tag);
            } else {
                ft.attach(newTab.fragment);
            }
            lastTab = newTab;
            // commitAllowingStateLoss lets the switch go through even after the state has been
            // saved, though this change is then missing from the saved state.
            ft.commitAllowingStateLoss();
        }
        if (onTabChangeListener != null) {
            onTabChangeListener.onTabChanged(tabId);
        }
    }
}
