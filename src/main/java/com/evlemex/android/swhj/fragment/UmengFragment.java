/*
 * Reports each subclass to the analytics agent, with page start on resume and page end on pause,
 * under the concrete class's simple name.
 */
package com.evlemex.android.swhj.fragment;

import android.support.v4.app.Fragment;

import com.umeng.analytics.MobclickAgent;

/**
 * 提供友盟Fragment页面统计
 */
public abstract class UmengFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }
}
