/*
 * Runs a three-page guide: a ViewPager over three fragments, with a CursorView as page indicator
 * kept in step by hand. Page selection moves the cursor and marks only the selected fragment
 * visible through updateFragments. dispatchTouchEvent drags the cursor with the finger and blocks
 * all touches while the cursor moves. currentPage holds the last selected page and is compared
 * with the cursor index to decide whether a finished drag should snap back. Creating the activity
 * also creates the database table through EvleMexDbManager and closes the database at once.
 */
package com.evlemex.android.swhj;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.Window;

import com.evlemex.android.swhj.adapter.GuidePagerAdapter;
import com.evlemex.android.swhj.db.EvleMexDbManager;
import com.evlemex.android.swhj.fragment.FragmentOne;
import com.evlemex.android.swhj.fragment.FragmentThree;
import com.evlemex.android.swhj.fragment.FragmentTwo;
import com.evlemex.android.swhj.view.CursorView;

import java.util.ArrayList;

public class SplashActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.viewpager_layout);
        initViews();
    }

    private ViewPager viewPager;
    GuidePagerAdapter pagerAdapter;
    private FragmentOne fragmentOne;
    private FragmentTwo fragmentTwo;
    private FragmentThree fragmentThree;
    private ArrayList<Fragment> fragments = new ArrayList<>();

    CursorView cursorView;

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        cursorView = (CursorView) findViewById(R.id.cursorView);

        fragmentOne = new FragmentOne();
        fragmentTwo = new FragmentTwo();
        fragmentThree = new FragmentThree();
        fragments.clear();
        fragments.add(fragmentOne);
        fragments.add(fragmentTwo);
        fragments.add(fragmentThree);

        pagerAdapter = new GuidePagerAdapter(getSupportFragmentManager(), fragments);

        viewPager.setAdapter(pagerAdapter);

        viewPager.setCurrentItem(0);
        // With three pages, a limit of 2 keeps every page loaded from any position.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setOnPageChangeListener(this);

        // The listener is attached after setCurrentItem(0), so page 0 is marked visible directly
        // here.
        updateFragments(0);

        EvleMexDbManager manager = new EvleMexDbManager(this);
        manager.createTable();
        manager.closeDB();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    int currentPage = 0;

    @Override
    public void onPageSelected(int position) {
        // The cursor steps one place from its own index, not to the selected position, so a jump of
        // two pages still moves it one step. Reselecting the same page does nothing.
        if (position > currentPage) {
            currentPage = position;
            cursorView.moveForward(cursorView.getcIndex() + 1, false);

            updateFragments(position);
        } else if (position < currentPage) {
            currentPage = position;
            cursorView.moveBackward(cursorView.getcIndex() - 1, false);

            updateFragments(position);
        }
    }

    /**
     * Any index other than 0 or 1 selects the third fragment.
     */
    void updateFragments(int index) {
        if (index == 0) {
            fragmentOne.setUserVisibleHint(true);
            fragmentTwo.setUserVisibleHint(false);
            fragmentThree.setUserVisibleHint(false);
        } else if (index == 1) {
            fragmentOne.setUserVisibleHint(false);
            fragmentTwo.setUserVisibleHint(true);
            fragmentThree.setUserVisibleHint(false);
        } else {
            fragmentOne.setUserVisibleHint(false);
            fragmentTwo.setUserVisibleHint(false);
            fragmentThree.setUserVisibleHint(true);
        }
    }

    /**
     * While the cursor moves, touches are consumed without reaching the pager, so no swipe can
     * start mid-animation. Otherwise the event goes to the pager first and then drives the cursor.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!cursorView.isMoving) {
            boolean flag = super.dispatchTouchEvent(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!cursorView.isMoving) {
                        swipeState = 0;
                        downX = event.getX();
                        lastX = downX;
                    } else {
                        return true;
                    }

                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // If lifting the finger did not change the page, the cursor index still equals
                    // currentPage, and the partial drag is undone.
                    if (cursorView.getcIndex() == currentPage) {
                        cursorView.restore();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The drag follows movement since the last event: moving left by 12px calls
                    // dragForward toward the next index with 12, and moving right drags backward.
                    // lastX is updated afterwards so the deltas do not add up.
                    if (event.getX() - lastX < 0) {
                        cursorView.dragForward(cursorView.getcIndex() + 1, lastX - event.getX());
                    } else if (event.getX() - lastX > 0) {
                        cursorView.dragBackward(cursorView.getcIndex() - 1, event.getX() - lastX);
                    }

                    lastX = event.getX();

                    break;
            }

            return flag;
        }
        return true;
    }

    int swipeState = 0;
    float downX, lastX;
}
