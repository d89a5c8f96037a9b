/*
 * Intro page whose animations run from startAnimations(). That method is reached from
 * onActivityCreated and from setUserVisibleHint(true), and the animationsStarted flag makes the
 * second call return early. The plant's update listener is the only place that builds
 * evleMexYAnimator and starts evleMexAnimatorSet, and triggerCount limits it to one start.
 * setUserVisibleHint(false) and onDestroy both cancel the stored animators, but only the hint
 * clears the flag.
 */
package com.evlemex.android.swhj.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evlemex.android.swhj.R;
import com.evlemex.android.swhj.dto.FloatEvaluator;
import com.evlemex.android.swhj.dto.IntEvaluator;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.view.MyCloundy;

/**
 * Intro page where clouds drift, a star layer pulses, a plant rises from below, and the cash-bus
 * image pops out once the plant passes a height threshold. Animations start at most once until
 * setUserVisibleHint(boolean) clears animationsStarted with a false argument.
 */
public class FragmentOne extends Fragment {

    /**
     * Set in onCreateView. Every view lookup in startAnimations goes through it, so
     * setUserVisibleHint starts nothing while it is still null.
     */
    View rootView;
    ImageView plantImage;

    /**
     * Kept as fields so setUserVisibleHint(false) and onDestroy can cancel what startAnimations
     * created.
     */
    ObjectAnimator leftCloudAnimator, rightCloudAnimator, starAlphaAnimator,
            pendingAnimator, plantYAnimator, evleMexYAnimator, evleMexScaleXAnimator;
    AnimatorSet evleMexAnimatorSet, cloudAnimatorSet;

    /**
     * Set true at the end of startAnimations and cleared only in setUserVisibleHint(false).
     */
    boolean animationsStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.pageone, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Animations start here as well as from setUserVisibleHint(boolean). The animationsStarted flag stops the
        // second call from building a duplicate set.
        startAnimations();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean bl) {
        super.setUserVisibleHint(bl);
        // The hint can arrive before onCreateView has set rootView. Then nothing starts here, and
        // onActivityCreated starts the animations instead.
        if(bl && rootView != null) {
            startAnimations();
        } else if(!bl) {
            //component layout animations should be ended.
            animationsStarted = false;
            // The three looping animators are cancelled and nulled only while running. A later
            // start builds new ones in any case.
            if(leftCloudAnimator != null && leftCloudAnimator.isRunning()) {
                leftCloudAnimator.cancel();
                leftCloudAnimator = null;
            }
            if(rightCloudAnimator != null && rightCloudAnimator.isRunning()) {
                rightCloudAnimator.cancel();
                rightCloudAnimator = null;
            }
            if(starAlphaAnimator != null && starAlphaAnimator.isRunning()) {
                starAlphaAnimator.cancel();
                starAlphaAnimator = null;
            }
            if(pendingAnimator != null) {
                pendingAnimator.cancel();
                pendingAnimator = null;
            }
            if(evleMexYAnimator != null) {
                // Only the listeners are removed here. This animator plays inside
                // evleMexAnimatorSet, which is cancelled next.
                evleMexYAnimator.removeAllListeners();
            }
            if(evleMexAnimatorSet != null) {
                evleMexAnimatorSet.cancel();
            }
            // Cancelling the set also cancels each animator it plays.
            if(cloudAnimatorSet != null) {
                cloudAnimatorSet.cancel();
                cloudAnimatorSet = null;
            }
            // Removing listeners after cancel drops the update listener that starts the pop-out.
            // The next startAnimations builds a new plantYAnimator with a fresh listener.
            if(plantYAnimator != null) {
                plantYAnimator.cancel();
                plantYAnimator.removeAllListeners();
            }
        }
    }


    /**
     * Every view is found through rootView, so this needs onCreateView to have run first. Repeat
     * calls do nothing until setUserVisibleHint(false) clears the flag.
     */
    void startAnimations() {
        if(animationsStarted) {
            return;
        }

        Log.d( "", "Utils.screemH ===>" +  AppConfig.screenHeight );

        final RelativeLayout scaleLayout = (RelativeLayout)rootView.findViewById( R.id.scaleLayout );
        final ImageView evleMexImage = (ImageView)rootView.findViewById( R.id.evleMex );
        plantImage = (ImageView)rootView.findViewById( R.id.plant );
        final ImageView starLayoutImage = (ImageView)rootView.findViewById( R.id.baStarLayout );
        // Stays hidden until the plant crosses the threshold in the update listener below.
        evleMexImage.setVisibility(View.INVISIBLE);

        evleMexScaleXAnimator = ObjectAnimator.ofObject(evleMexImage,
                "scaleX", new FloatEvaluator(), 0.5f, 1.0f);
        ObjectAnimator evleMexScaleYAnimator  = ObjectAnimator.ofObject(evleMexImage,
                "scaleY", new FloatEvaluator(), 0.5f, 1.0f);
        // The plant's y runs from 65% of screen height up to 0. With a screen height of 1000 it
        // starts at 650.
        plantYAnimator = ObjectAnimator.ofObject(plantImage, "y", new IntEvaluator(),
                AppConfig.screenHeight*0.65, 0);


        evleMexScaleXAnimator.setDuration( 1200 );
        evleMexScaleYAnimator.setDuration( 1200  );
        plantYAnimator.setDuration( 1200  );

        // Created empty here. Its children are added, and it is started, only from the plant's
        // update listener.
        evleMexAnimatorSet = new AnimatorSet();

        final MyCloundy leftCloud = (MyCloundy)rootView.findViewById( R.id.leftCloud );
        MyCloundy rightCloud = (MyCloundy)rootView.findViewById( R.id.rightCloud );
        MyCloundy rightBottomCloud = (MyCloundy)rootView.findViewById( R.id.rightBottom );
        // The factors times 255f give 102 for the bottom-right cloud and 204 for the left cloud.
        rightBottomCloud.setmAlpha( 0.4f*255f );
        leftCloud.setmAlpha( 0.8f*255f );

        // With a screen width of 1080, the left cloud swings between 108 and 180 and the right
        // cloud between 540 and 675.
        leftCloudAnimator = ObjectAnimator.ofObject(leftCloud,
                "x", new IntEvaluator(), AppConfig.screenWidth/10, AppConfig.screenWidth/6);
        rightCloudAnimator = ObjectAnimator.ofObject(rightCloud,
                "x", new IntEvaluator(), AppConfig.screenWidth/2, 5*AppConfig.screenWidth/8);

        starAlphaAnimator = ObjectAnimator.ofObject(starLayoutImage, "alpha",
                new FloatEvaluator(), 0.3f, 1.0f);

        //serveral animation sets
        leftCloudAnimator.setRepeatMode( ValueAnimator.REVERSE );
        // REVERSE with INFINITE repeats swings each cloud back and forth until cancel()
        // is called.
        leftCloudAnimator.setRepeatCount( ValueAnimator.INFINITE );
        leftCloudAnimator.setDuration( 6000 );
        // The right cloud uses 5400 ms against the left cloud's 6000 ms, so the two swings do not
        // stay in step.
        rightCloudAnimator.setRepeatMode( ValueAnimator.REVERSE );
        rightCloudAnimator.setDuration( 5400 );
        rightCloudAnimator.setRepeatCount( ValueAnimator.INFINITE );
        starAlphaAnimator.setRepeatMode( ValueAnimator.REVERSE );
        starAlphaAnimator.setDuration( 2000);
        starAlphaAnimator.setRepeatCount( ValueAnimator.INFINITE );

        // This set is kept in cloudAnimatorSet so the looping animators can be stopped through it.
        AnimatorSet animatorSet = new AnimatorSet();
        cloudAnimatorSet = animatorSet;
        animatorSet.play( leftCloudAnimator ).with( rightCloudAnimator ).with( starAlphaAnimator );
        animatorSet.start();

        // A one-element array lets the anonymous listener change the count. It keeps the pop-out
        // to a single start per startAnimations call, even though the plant keeps updating below
        // the threshold.
        final int triggerCount[] = new int[]{0};

        plantYAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {   //这里监听了y的取值
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The listener reads the animated value as an Integer.
                int y = (Integer) valueAnimator.getAnimatedValue();
                // With a screen height of 1000, this fires on the first frame whose y is below
                // 320, on the way from 650 to 0.
                if (y < AppConfig.screenHeight*0.32 && triggerCount[0] == 0){
                    triggerCount[0]++;
                    evleMexImage.setVisibility( View.VISIBLE );
                    // Both heights are read at the frame that crosses the threshold, not when
                    // startAnimations ran. The image slides from 35% of screen height to the
                    // plant's height minus its own.
                    evleMexYAnimator = ObjectAnimator.ofObject(evleMexImage, "y", new IntEvaluator(),
                            AppConfig.screenHeight*0.35,plantImage.getHeight() - evleMexImage.getHeight());

                    evleMexYAnimator.setDuration( 1000  );

                    // The two scale animators run for 1200 ms and the slide for 1000 ms, and all
                    // three start together.
                    evleMexAnimatorSet.play( evleMexScaleXAnimator ).with( evleMexScaleYAnimator ).with(evleMexYAnimator);
                    evleMexAnimatorSet.start();
                }

            }
        });

        // Started only after the update listener is attached, so the listener sees every frame.
        plantYAnimator.start();

        // The flag is set last, after every animator has been created and started.
        animationsStarted = true;
    }


    @Override
    public void onDestroy() {

        // Cancels the same animators as setUserVisibleHint(false), with plantYAnimator stopped
        // before the evleMex set, but leaves animationsStarted as it is.
        if(leftCloudAnimator != null && leftCloudAnimator.isRunning()) {
            leftCloudAnimator.cancel();
            leftCloudAnimator = null;
        }
        if(rightCloudAnimator != null && rightCloudAnimator.isRunning()) {
            rightCloudAnimator.cancel();
            rightCloudAnimator = null;
        }
        if(starAlphaAnimator != null && starAlphaAnimator.isRunning()) {
            starAlphaAnimator.cancel();
            starAlphaAnimator = null;
        }
        if(pendingAnimator != null) {
            pendingAnimator.cancel();
            pendingAnimator = null;
        }

        if(plantYAnimator != null) {
            plantYAnimator.cancel();
            plantYAnimator.removeAllListeners();
        }
        if(evleMexYAnimator != null) {
            evleMexYAnimator.removeAllListeners();
        }
        if(evleMexAnimatorSet != null) {
            evleMexAnimatorSet.cancel();
        }
        if(cloudAnimatorSet != null) {
            cloudAnimatorSet.cancel();
            cloudAnimatorSet = null;
        }


        super.onDestroy();
    }

}
