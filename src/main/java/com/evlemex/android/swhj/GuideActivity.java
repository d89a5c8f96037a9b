/*
 * Shows four intro pages in a ViewPager, with a row of dot indicators that follows the selected
 * page. initViews builds the pages before initDots sizes the dot array from them, so that order is
 * required. onPageSelected goes through selectPage, which moves the focused dot and hides the dot
 * row on the last page.
 */
package com.evlemex.android.swhj;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evlemex.android.swhj.adapter.GuidePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends Activity implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager; // 对应的viewPager

    private List<View> pageViews; // 滑动页面集合

    private GuidePagerAdapter pagerAdapter;

    private ImageView[] dots; // 圆点集合

    private int currentPage = 0; // 当前页

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide);

        // 初始化页面
        initViews();

        // 初始化圆点
        initDots();
    }

    @SuppressLint("InflateParams")
    private void initViews() {
        // 初始化变量
        LayoutInflater inflater = LayoutInflater.from(this);
        pageViews = new ArrayList<>();

        // 建立页面
        pageViews.add(inflater.inflate(R.layout.what_new_one, null));
        pageViews.add(inflater.inflate(R.layout.what_new_two, null));
        pageViews.add(inflater.inflate(R.layout.what_new_three, null));
        pageViews.add(inflater.inflate(R.layout.what_new_four, null));

        // 初始化适配器
        pagerAdapter = new GuidePagerAdapter(pageViews, this);

        // 设置viewpager
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        // Only onPageSelected acts on these events. The scroll callbacks are empty.
        viewPager.setOnPageChangeListener(this);
    }

    private void initDots() {
        // The row must hold an ImageView child for each page, in page order. dots[i] is child i.
        LinearLayout linear = (LinearLayout) findViewById(R.id.ll);
        dots = new ImageView[pageViews.size()];
        for (int i = 0; i < pageViews.size(); i++) {
            dots[i] = (ImageView) linear.getChildAt(i);
            dots[i].setImageResource(R.drawable.dot_normal);
        }

        currentPage = 0;
        dots[currentPage].setImageResource(R.drawable.dot_focused);
    }

    /**
     * 设置当前页
     */
    private void selectPage(int position) {
        // Ignores positions outside 0 to 3 and a repeat of the current page. For example, with
        // currentPage 0, selecting 0 changes nothing.
        if (position < 0 || position > pageViews.size() - 1 || currentPage == position) {
            return;
        }

        // 重置以选中页点
        for (int i = 0; i < pageViews.size(); i++) {
            dots[i].setImageResource(R.drawable.dot_normal);
        }

        // For example, position 3 hides the dot row. Going back to 2 shows it again.
        if (position == pageViews.size() - 1) {
            findViewById(R.id.ll).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ll).setVisibility(View.VISIBLE);
        }
        currentPage = position;
        dots[currentPage].setImageResource(R.drawable.dot_focused);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        selectPage(position);
    }

}
