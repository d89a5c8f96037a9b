/*
 * Pager adapter with two modes chosen by the constructor: a list of ready views, or a list of
 * fragments managed by an inner FragmentPagerAdapter. In fragment mode every paging call is passed
 * through to that inner adapter. In view mode pages are added to and removed from the container
 * directly. On the last view page, the start button clears the first-run flag, opens MainActivity
 * and closes the guide activity.
 */
package com.evlemex.android.swhj.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.evlemex.android.swhj.MainActivity;
import com.evlemex.android.swhj.R;

import java.util.List;

/**
 * Pages of a guide: either plain views (the last one leads into the app) or fragments.
 */
public class GuidePagerAdapter extends PagerAdapter {

    private List<View> views;
    private Context context;
    /**
     * Non-null only in fragment mode; each method checks it to pick the mode.
     */
    private FragmentPagerAdapter fragmentAdapter;

    public GuidePagerAdapter(List<View> views, Context context) {
        this.views = views;
        this.context = context;
    }

    /**
     * views and context stay null in this mode; the view-mode code only runs when fragmentAdapter
     * is null.
     */
    public GuidePagerAdapter(FragmentManager manager, final List<Fragment> fragments) {
        fragmentAdapter = new FragmentPagerAdapter(manager) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        };
    }

    @Override
    public int getCount() {
        return fragmentAdapter != null ? fragmentAdapter.getCount() : views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // In view mode instantiateItem returns the view itself, so an identity comparison matches
        // a page to its view.
        return fragmentAdapter != null ? fragmentAdapter.isViewFromObject(view, object) : view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (fragmentAdapter != null) {
            return fragmentAdapter.instantiateItem(container, position);
        }
        View view = views.get(position);
        container.addView(view);
        // btn_start is only looked up on the last page, so the earlier pages need not contain it.
        if (position == views.size() - 1) {
            // The last page's start button ends the guide for good.
            view.findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // commit() writes synchronously, so the flag is saved before the next screen
                    // starts.
                    context.getSharedPreferences("first_pref", Context.MODE_PRIVATE).edit()
                            .putBoolean("isFirstIn", false).commit();
                    context.startActivity(new Intent(context, MainActivity.class));
                    // The guide is finished only when the context is an Activity.
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                }
            });
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (fragmentAdapter != null) {
            fragmentAdapter.destroyItem(container, position, object);
        } else {
            container.removeView((View) object);
        }
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // The fragment adapter needs startUpdate, setPrimaryItem and finishUpdate to run its
        // fragment transactions; view mode needs none of them.
        if (fragmentAdapter != null) {
            fragmentAdapter.startUpdate(container);
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (fragmentAdapter != null) {
            fragmentAdapter.setPrimaryItem(container, position, object);
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (fragmentAdapter != null) {
            fragmentAdapter.finishUpdate(container);
        }
    }

    @Override
    public Parcelable saveState() {
        // View mode saves no state.
        return fragmentAdapter != null ? fragmentAdapter.saveState() : null;
    }
}
