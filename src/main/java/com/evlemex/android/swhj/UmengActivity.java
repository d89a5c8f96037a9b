/*
 * Base activity that reports page start and end and activity resume and pause to the Umeng
 * analytics agent, so subclasses get visit timing just by extending it.
 */
package com.evlemex.android.swhj;

import com.umeng.analytics.MobclickAgent;

/**
 * 提供友盟Activity数据统计
 */
public abstract class UmengActivity extends BasicActivity {

    @Override
    protected void onResume() {
        super.onResume();

        // 统计时长
        MobclickAgent.onPageStart(pageName);
        MobclickAgent.onResume(context);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 统计时长
        MobclickAgent.onPageEnd(pageName);
        MobclickAgent.onPause(context);
    }
}
