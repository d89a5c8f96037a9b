/*
 * Hosts a ViewPager of child fragments and keeps two tab TextViews owned by the host, plus a
 * sliding indicator, in step with it. setup hands over the pages and tab views and wires the taps;
 * until it runs, showTab does nothing. selectedTab is remembered in the fragment, so
 * setSelectedTab may be called before the view exists and is applied in onCreateView. Both tab
 * taps and swipes end in showTab, which marks the selected tab and moves the indicator.
 */
package com.evlemex.android.swhj.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlemex.android.swhj.R;

import java.util.ArrayList;

/**
 * Two pages under the host's tab bar (two tab texts and an indicator below them).
 */
public class ViewPagerFragment extends Fragment {

    /**
     * Stays empty until setup replaces it. The adapter reads this field on every call, so it must
     * hold the pages before the pager asks for them.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private TextView[] tabs;
    private ImageView indicator;
    private View weightView;
    private ViewPager viewPager;
    /**
     * Kept in the fragment rather than the pager, so a rebuilt view goes back to the same page.
     */
    private int selectedTab;

    public void setup(ArrayList<Fragment> fragments, String[] titles, TextView tab1, TextView tab2,
                      ImageView indicator, View weightView) {
        this.fragments = fragments;
        this.tabs = new TextView[]{tab1, tab2};
        this.indicator = indicator;
        this.weightView = weightView;
        // titles must have at least two entries; only the first two are used, one per tab.
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setText(titles[i]);
            // Copied to a final local so that each click listener captures its own tab index.
            final int index = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedTab(index);
                }
            });
        }
    }

    public void setSelectedTab(int tab) {
        selectedTab = tab;
        // Before onCreateView the pager is null, so only the index is stored, and onCreateView
        // applies it.
        if (viewPager != null) {
            viewPager.setCurrentItem(tab);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_pager, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        // The child fragment manager is used because the pages live inside this fragment.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Tracks swipes as well as taps, so selectedTab always names the page on screen.
                selectedTab = position;
                showTab(position);
            }
        });
        // showTab is also called directly, so the tabs show the starting state even when no
        // page-change callback fires.
        viewPager.setCurrentItem(selectedTab);
        showTab(selectedTab);
        return view;
    }

    private void showTab(final int position) {
        // Nothing to draw before setup has supplied the tabs and indicator.
        if (tabs == null) {
            return;
        }
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == position);
        }
        // the indicator moves by one tab width (the weight view's, once laid out)
        indicator.post(new Runnable() {
            @Override
            public void run() {
                // Example: with the weight view 360 px wide, tab 1 shifts the indicator by 360 px
                // and tab 0 by 0. If the weight view is null or not yet measured, the first tab's
                // width is used instead.
                int step = weightView != null && weightView.getWidth() > 0 ? weightView.getWidth() : tabs[0].getWidth();
                indicator.setTranslationX(position * step);
            }
        });
    }
}
