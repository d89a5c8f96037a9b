/*
 * Animates the second intro page. A rocket layout rises from the bottom edge while a RocketBubble
 * view runs with accelerating set, and the flag is cleared when the climb ends.
 * startRocketAnimation runs only from setUserVisibleHint(true), after onCreateView has set
 * viewCreated and rootView and while lowMemory is false. The false hint and onDestroyView cancel
 * the rocket animator, stop the bubble view's threads and clear animationStarted. onResume
 * restarts the bubbles while the page is visible.
 */
package com.evlemex.android.swhj.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evlemex.android.swhj.R;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.view.MyCloundy;
import com.evlemex.android.swhj.view.RocketBubble;

public class FragmentTwo extends Fragment {

    View rootView;

    RelativeLayout rocketLayout;
    RocketBubble rocketBubbles;
    ImageView exhaustImage;

    ObjectAnimator rocketAnimator;

    /**
     * Set in startRocketAnimation. Cleared by the false hint and by onDestroyView, so the next
     * true hint runs the climb again.
     */
    boolean animationStarted = false;
    boolean viewCreated = false;

    /**
     * Set in onLowMemory and never cleared. Once set, setUserVisibleHint no longer starts the
     * rocket.
     */
    boolean lowMemory = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.pagetwo, container, false);
        viewCreated = true;
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Views are looked up again on each start, because teardown clears the flag.
     */
    private void startRocketAnimation() {
        if(animationStarted) {
            return;
        }
        rocketLayout = (RelativeLayout)rootView.findViewById( R.id.rocket );
        exhaustImage = (ImageView)rootView.findViewById( R.id.exhaust );
        rocketBubbles = (RocketBubble)rootView.findViewById( R.id.rocketBubbles );
        MyCloundy leftCloud = (MyCloundy)rootView.findViewById( R.id.leftTop );
        MyCloundy rightCloud = (MyCloundy)rootView.findViewById( R.id.rightTop );
        MyCloundy bottomCloud = (MyCloundy) rootView.findViewById( R.id.bottom );
        // The factors times 255f give 102, 204 and 229.5 for the three clouds.
        leftCloud.setmAlpha( 0.4f*255f );
        rightCloud.setmAlpha( 0.8f*255f );
        bottomCloud.setmAlpha( 0.9f*255f );

        animationStarted = true;


        // accelerating is set before the bubbles start and is cleared only by the end listener
        // below.
        rocketBubbles.accelerating = true;
        rocketBubbles.startBubbles();
        // With a screen height of 1100, the rocket's y goes from 1100 to 410 (4*1100/11+10) over
        // 1100 ms. This page uses the platform IntEvaluator.
        rocketAnimator = ObjectAnimator.ofObject(rocketLayout,
                "y", new IntEvaluator(), AppConfig.screenHeight, 4*AppConfig.screenHeight/11+10);
        rocketAnimator.addListener( new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd( animation );
                rocketBubbles.accelerating = false;
            }
        } );
        rocketAnimator.setDuration( 1100  );

        rocketAnimator.start();
    }

    @Override
    public void setUserVisibleHint(boolean bl) {
        if(!viewCreated) {
            return;
        }

        super.setUserVisibleHint(bl);
        if(bl && rootView != null && !lowMemory) {
            startRocketAnimation();
        } else if(!bl) {
            // Teardown order: cancel the rocket, clear the bubble view's running flag, then
            // interrupt its worker and render threads if they are still alive.
            if(rocketAnimator != null) {
                rocketAnimator.cancel();
                rocketAnimator.removeAllListeners();
            }
            if (rocketBubbles != null) {
                if (rocketBubbles.running) {
                    rocketBubbles.running = false;
                }
                if (rocketBubbles.workerThread != null && rocketBubbles.workerThread.isAlive()) {
                    rocketBubbles.workerThread.interrupt();
                }
                if (rocketBubbles.renderThread != null && rocketBubbles.renderThread.isAlive()) {
                    rocketBubbles.renderThread.interrupt();
                }

            }
            // Cleared so the next true hint runs startRocketAnimation in full again.
            animationStarted = false;

        }
    }



    @Override
    public void onResume() {
        Log.d( "", "onresume ===>" );
        super.onResume();
        // Bubbles restart only when getUserVisibleHint() is true and the bubble view has already been looked up.
        if(this.getUserVisibleHint() && rocketBubbles != null) {
            rocketBubbles.startBubbles();
        }
    }


    @Override
    public void onDestroyView() {
        // Same teardown as the false branch of setUserVisibleHint(boolean), run after super.onDestroyView().
        super.onDestroyView();
        if(rocketAnimator != null) {
            rocketAnimator.cancel();
            rocketAnimator.removeAllListeners();
        }
        if (rocketBubbles != null) {
            if (rocketBubbles.running) {
                rocketBubbles.running = false;
            }
            if (rocketBubbles.workerThread != null && rocketBubbles.workerThread.isAlive()) {
                rocketBubbles.workerThread.interrupt();
            }
            if (rocketBubbles.renderThread != null && rocketBubbles.renderThread.isAlive()) {
                rocketBubbles.renderThread.interrupt();
            }

        }
        animationStarted = false;

    }


    @Override
    public void onDestroy() {
        // Cancels and nulls the rocket animator only while it is still running.
        if(rocketAnimator != null && rocketAnimator.isRunning()) {
            rocketAnimator.cancel();
            rocketAnimator = null;
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        lowMemory = true;
        super.onLowMemory();
    }
}
