/*
 * Runs the third intro page. When the page is shown, three icons slide up into place; when they
 * land, the loanNow button fades in while three coin images loop across the screen on a slope.
 * startEntranceAnimations is reached only from setUserVisibleHint(true), after onCreateView has
 * set viewCreated and rootView. The entrance set's end listener chains into the coin visibility
 * and the button fade, while the coin set runs on its own 900 ms delay. Tapping the button stores
 * a flag and calls checkLoginAndProceed, which may validate a stored cbtk over the network before
 * openMainActivity.
 */
package com.evlemex.android.swhj.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evlemex.android.swhj.MainActivity;
import com.evlemex.android.swhj.R;
import com.evlemex.android.swhj.dto.FloatEvaluator;
import com.evlemex.android.swhj.dto.IntEvaluator;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.PrefsUtils;

import retrofit2.Call;
import retrofit2.Response;

public class FragmentThree extends Fragment {

    View rootView;
    ImageView bankcardImage, mobileImage, identifyImage,
            leftCoinImage, middleCoinImage, topImage, loanNowButton;

    AnimatorSet entranceAnimatorSet, coinAnimatorSet;
    ObjectAnimator bankcardXAnimator, bankcardYAnimator, mobileYAnimator,
            identifyXAnimator, identifyYAnimator, leftCoinXAnimator, leftCoinYAnimator,
            middleCoinXAnimator, middleCoinYAnimator, topXAnimator, topYAnimator,
            loanNowAlphaAnimator;

    boolean animationsStarted = false;
    /**
     * Set in onCreateView and never cleared. setUserVisibleHint ignores every call until it is
     * true.
     */
    boolean viewCreated = false;

    /**
     * Set by onLowMemory and never cleared. After it is set, setUserVisibleHint(boolean) no longer starts the
     * entrance animations.
     */
    boolean lowMemory = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.pagethree, container, false);
        viewCreated = true;
        return rootView;
    }

    /**
     * The flag is set before any work. Sizes such as middleCoinImage.getWidth() are read here, so
     * they depend on whether layout has already run; a view not yet laid out reports 0.
     */
    private void startEntranceAnimations() {
        if(animationsStarted) {
            return;
        }
        animationsStarted = true;
        bankcardImage = (ImageView)rootView.findViewById( R.id.bankcard );
        mobileImage = (ImageView)rootView.findViewById( R.id.mobile );
        identifyImage = (ImageView)rootView.findViewById( R.id.identify );

        leftCoinImage = (ImageView)rootView.findViewById( R.id.leftCoin );
        middleCoinImage = (ImageView)rootView.findViewById( R.id.middleCoin );
        topImage = (ImageView)rootView.findViewById( R.id.top );

        loanNowButton = (ImageView)rootView.findViewById( R.id.loanNow );
        loanNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // commit() writes show=true to SPASH_SHOW synchronously, before the login check
                // can finish the activity.
                SharedPreferences sharedPreferences = (getActivity()).getSharedPreferences("SPASH_SHOW", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("show", true);
                editor.commit();
                checkLoginAndProceed();

            }
        });

        // coins travel along a 30 degree slope while crossing the screen
        int adjustInitPosition = (int)(AppConfig.screenWidth * Math.tan(30 * Math.PI/180));
        // tan 30° is about 0.577. With a screen width of 1080, adjustInitPosition is 623, and a
        // coin width of 100 gives a rotateDiff of 57.
        int rotateDiff = (int)(middleCoinImage.getWidth() * Math.tan(30 * Math.PI/180));
        loanNowAlphaAnimator = ObjectAnimator.ofObject(loanNowButton,
                "alpha", new FloatEvaluator(), 0.0f, 1.0f);
        loanNowButton.setVisibility( View.INVISIBLE );
        loanNowAlphaAnimator.setDuration( 1500 );

        leftCoinImage.setVisibility(View.INVISIBLE);
        middleCoinImage.setVisibility(View.INVISIBLE);
        topImage.setVisibility(View.INVISIBLE);

        // With those numbers and a screen height of 1920, x goes from 1180 to -100 (a span of
        // 1280) while y goes from 423 to 1160 (a span of 737). 737/1280 is about tan 30°, so the
        // path keeps the slope.
        leftCoinXAnimator = ObjectAnimator.ofObject(leftCoinImage, "x", new IntEvaluator(),
                AppConfig.screenWidth + middleCoinImage.getWidth()/*coins appear off screen*/, -middleCoinImage.getWidth());
        leftCoinYAnimator = ObjectAnimator.ofObject(leftCoinImage, "y", new IntEvaluator(),
                AppConfig.screenHeight/4 - rotateDiff, AppConfig.screenHeight/4 + adjustInitPosition + rotateDiff);

        // All three coins take their x bounds from middleCoinImage's width, not from their own.
        middleCoinXAnimator = ObjectAnimator.ofObject(middleCoinImage, "x", new IntEvaluator(),
                AppConfig.screenWidth + middleCoinImage.getWidth(), -middleCoinImage.getWidth());
        middleCoinYAnimator = ObjectAnimator.ofObject(middleCoinImage, "y", new IntEvaluator(),
                AppConfig.screenHeight/3-rotateDiff, AppConfig.screenHeight/3+adjustInitPosition+rotateDiff);

        topXAnimator = ObjectAnimator.ofObject(topImage, "x", new IntEvaluator(),
                AppConfig.screenWidth + middleCoinImage.getWidth(), -middleCoinImage.getWidth());
        topYAnimator = ObjectAnimator.ofObject(topImage, "y", new IntEvaluator(),
                -rotateDiff, adjustInitPosition+rotateDiff);

        // Each coin's X and Y share one duration, so its path stays on the slope. The three
        // different durations give the coins three speeds.
        leftCoinXAnimator.setDuration( 2400 );
        leftCoinYAnimator.setDuration( 2400 );
        middleCoinXAnimator.setDuration( 1600 );
        middleCoinYAnimator.setDuration( 1600 );
        topXAnimator.setDuration( 3200 );
        topYAnimator.setDuration( 3200 );

        // RESTART with INFINITE repeats makes each pass jump back to the right edge and cross
        // again until the set is cancelled.
        leftCoinXAnimator.setRepeatMode( ValueAnimator.RESTART );
        leftCoinYAnimator.setRepeatMode( ValueAnimator.RESTART );
        middleCoinXAnimator.setRepeatMode( ValueAnimator.RESTART );
        middleCoinYAnimator.setRepeatMode( ValueAnimator.RESTART );
        topYAnimator.setRepeatMode( ValueAnimator.RESTART );
        topXAnimator.setRepeatMode( ValueAnimator.RESTART );
        leftCoinXAnimator.setRepeatCount( ValueAnimator.INFINITE );
        leftCoinYAnimator.setRepeatCount( ValueAnimator.INFINITE );
        middleCoinXAnimator.setRepeatCount( ValueAnimator.INFINITE );
        middleCoinYAnimator.setRepeatCount( ValueAnimator.INFINITE );
        topYAnimator.setRepeatCount( ValueAnimator.INFINITE );
        topXAnimator.setRepeatCount( ValueAnimator.INFINITE );

        //首页的三个图标动画
        bankcardXAnimator = ObjectAnimator.ofObject(bankcardImage,
                "x", new IntEvaluator(), AppConfig.screenWidth / 2, AppConfig.screenWidth/2-bankcardImage.getWidth()*1.15f);
        bankcardYAnimator = ObjectAnimator.ofObject(bankcardImage,
                "y", new IntEvaluator(), AppConfig.screenHeight, AppConfig.screenHeight-1.9*bankcardImage.getHeight());

        bankcardXAnimator.setDuration( 700 );
        bankcardYAnimator.setDuration( 700 );

        // The mobile icon moves only vertically. It starts with its top 0.4 of its height above
        // the bottom edge.
        mobileYAnimator = ObjectAnimator.ofObject(mobileImage,
                "y", new IntEvaluator(), AppConfig.screenHeight-mobileImage.getHeight()*0.4, AppConfig.screenHeight-1.85*mobileImage.getHeight());
        mobileYAnimator.setDuration( 1200  );

        // The identify icon shifts right by 15% of its width while it rises.
        identifyXAnimator = ObjectAnimator.ofObject(identifyImage,
                "x", new IntEvaluator(), AppConfig.screenWidth / 2, AppConfig.screenWidth/2+identifyImage.getWidth()*0.15f);
        identifyYAnimator = ObjectAnimator.ofObject(identifyImage,
                "y", new IntEvaluator(), AppConfig.screenHeight-identifyImage.getHeight()*0.7, AppConfig.screenHeight-1.9*identifyImage.getHeight());
        // All five animators start together, so the set ends with the longest, after 1500 ms.
        identifyXAnimator.setDuration( 1500  );
        identifyYAnimator.setDuration( 1500  );


        entranceAnimatorSet = new AnimatorSet();

        entranceAnimatorSet.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        // The icons are shown only when the set starts, because
                        // setUserVisibleHint(false) leaves them hidden.
                        bankcardImage.setVisibility(View.VISIBLE);
                        mobileImage.setVisibility(View.VISIBLE);
                        identifyImage.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The coin set starts moving the coins at 900 ms while they are still
                        // invisible. They appear here, about 1500 ms in, once the icons have
                        // landed.
                        leftCoinImage.setVisibility(View.VISIBLE);
                        middleCoinImage.setVisibility(View.VISIBLE);
                        topImage.setVisibility(View.VISIBLE);
                        loanNowButton.setVisibility( View.VISIBLE );
                        loanNowAlphaAnimator.start();
                    }
                }
        );

        entranceAnimatorSet.play( bankcardXAnimator ).with( bankcardYAnimator ).
                with( mobileYAnimator ).with(identifyXAnimator).with( identifyYAnimator );
        entranceAnimatorSet.start();

        coinAnimatorSet = new AnimatorSet();
        coinAnimatorSet.play( leftCoinXAnimator ).with( leftCoinYAnimator ).with( middleCoinXAnimator ).with( middleCoinYAnimator )
        .with( topXAnimator ).with( topYAnimator );
        // The 900 ms delay lets the coins start before the 1500 ms entrance set ends.
        coinAnimatorSet.setStartDelay(900);
        coinAnimatorSet.start();


    }

    @Override
    public void setUserVisibleHint(boolean bl) {
        // super.setUserVisibleHint is skipped as well, so early calls leave the fragment's stored
        // hint unchanged.
        if(!viewCreated) {
            return;
        }

        super.setUserVisibleHint(bl);
        if(bl && rootView != null && !lowMemory) {
            startEntranceAnimations();

        } else if (!bl) {
            // The entrance set's listeners are removed only when it is still running. The next
            // start creates a new set in any case.
            if(entranceAnimatorSet != null && entranceAnimatorSet.isRunning()) {
                entranceAnimatorSet.cancel();
                entranceAnimatorSet.removeAllListeners();
            }
            if(identifyYAnimator != null) {
                identifyYAnimator.cancel();
                identifyYAnimator.removeAllListeners();
            }
            if(mobileYAnimator != null && mobileYAnimator.isRunning()) {
                mobileYAnimator.cancel();
            }
            if(coinAnimatorSet != null && coinAnimatorSet.isRunning()) {
                coinAnimatorSet.cancel();
            }
            if(loanNowAlphaAnimator != null) {
                loanNowAlphaAnimator.cancel();
                loanNowAlphaAnimator.removeAllListeners();
            }

            // Cleared so the next true hint rebuilds every animator and finds the views again.
            animationsStarted = false;
            // bankcardImage is non-null only after startEntranceAnimations has run, and by then
            // the other two icons have been found as well.
            if(bankcardImage != null) {
                bankcardImage.setVisibility( View.INVISIBLE );
                mobileImage.setVisibility( View.INVISIBLE );
                identifyImage.setVisibility( View.INVISIBLE );
            }

        }
    }


    /**
     *
     * if cbtk exists in the phone, we check if it is still valid via sending a request
     */

    private void checkLoginAndProceed() {
        // Goes straight to MainActivity when its application context is null or no cbtk is stored,
        // and does nothing when detached. Otherwise the stored token is checked first.
        if(getActivity() == null || getActivity().getApplicationContext() == null ||
                TextUtils.isEmpty(PrefsUtils.getString(getActivity().getApplicationContext(),
                "cbtk", ""))) {

            openMainActivity();
        } else {
            //check if the cbtk is still valid
            Call<String> call = AppUtils.createService(String.format(AppConfig.urlFormat, AppConfig.apiHost),
                    PrefsUtils.getString(getActivity().getApplicationContext(),
                            "cbtk", "")).checkToken();

            // The service is built from AppConfig.urlFormat and apiHost with the stored cbtk.
            // onResponse does not inspect the response, so any response, including an HTTP error
            // status, leads to openMainActivity.
            call.enqueue(new CookieCallBack<String>(getActivity()) {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    //if valid, just continue to main activity
                    openMainActivity();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // On failure, while a context is still available, cbtk and cbtk_ali are
                    // removed so the next launch takes the no-token path. MainActivity opens
                    // either way while attached.
                    if(!(getActivity() == null || getActivity().getApplicationContext() == null)) {
                        if(!TextUtils.isEmpty(PrefsUtils.getString(getActivity().getApplicationContext(),
                                "cbtk", "")))
                            PrefsUtils.remove(getActivity().getApplicationContext(), "cbtk");
                        if(!TextUtils.isEmpty(PrefsUtils.getString(getActivity().getApplicationContext(),
                                "cbtk_ali", "")))
                            PrefsUtils.remove(getActivity().getApplicationContext(), "cbtk_ali");
                    }

                    // Also runs when the fragment is detached; openMainActivity then returns
                    // early.
                    openMainActivity();
                }
            });
        }
    }

    /**
     * Starts MainActivity, then calls finish() on getActivity(). Once detached, it does nothing.
     */
    void openMainActivity() {
        if (getActivity() == null) {
            return;
        }
        startActivity(
                new Intent(getActivity(), MainActivity.class)
        );
        // finish() closes the intro activity, so Back does not return to it.
        getActivity().finish();
    }

    @Override
    public void onPause() {
        // Cancels the same animators as the false branch of setUserVisibleHint(boolean), but neither hides the
        // icons nor clears animationsStarted.
        if(entranceAnimatorSet != null) {
            entranceAnimatorSet.cancel();
            entranceAnimatorSet.removeAllListeners();
        }
        if(identifyYAnimator != null) {
            identifyYAnimator.cancel();
            identifyYAnimator.removeAllListeners();
        }
        if(mobileYAnimator != null && mobileYAnimator.isRunning()) {
            mobileYAnimator.cancel();
        }
        if(coinAnimatorSet != null && coinAnimatorSet.isRunning()) {
            coinAnimatorSet.cancel();
        }
        if(loanNowAlphaAnimator != null) {
            loanNowAlphaAnimator.cancel();
        }
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        lowMemory = true;
        super.onLowMemory();
    }
}
