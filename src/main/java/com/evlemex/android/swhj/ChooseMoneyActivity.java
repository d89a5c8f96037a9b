/*
 * Lets the user pick a loan amount and a term on two seek bars, shows the fee breakdown for that
 * pair, picks or chooses a coupon, and submits the loan application. initViews lays out the
 * sliders and calls loadLoanConfig. When the config response arrives, it sets the bar ranges,
 * installs the seek bar listeners, and fills the fee and coupon views. The commit button calls
 * submitLoanRequest. Depending on the config's auth-step flag, that call either opens
 * AuthNecessaryActivity or starts the location chain: checkLocationPermission, then
 * requestLocationThenSubmit, then submitLoan, which uploads the coordinates and finishes. The fee
 * display, the coupon state, the location fields and the locationReady flag are shared across
 * these callbacks, all of which run on the main thread except the wait loop in
 * requestLocationThenSubmit.
 */
package com.evlemex.android.swhj;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evlemex.android.swhj.callback.SelectCallback;
import com.evlemex.android.swhj.dto.BasicResponse;
import com.evlemex.android.swhj.dto.CouponsInfo;
import com.evlemex.android.swhj.dto.EmergencyInfo;
import com.evlemex.android.swhj.dto.FeeTableInfo;
import com.evlemex.android.swhj.dto.ListInfo;
import com.evlemex.android.swhj.dto.LoanConfigResponse;
import com.evlemex.android.swhj.dto.LoanResponse;
import com.evlemex.android.swhj.dto.Target;
import com.evlemex.android.swhj.task.ApiService;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PermissionHelper;
import com.evlemex.android.swhj.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

/**
 * Screen built on the base activity's three hooks; only initViews does work here, and everything
 * else hangs off the asynchronous config load it starts.
 */
public class ChooseMoneyActivity extends UmengActivity {
    /**
     * Left empty because data loading is triggered from initViews through loadLoanConfig.
     */
    @Override
    void initData() {

    }

    @Override
    void initListeners() {

    }



        /**
         * Progress equals the loan amount itself. Its max is the credit limit top and its
         * secondary progress is the cap the thumb may not pass; both are set when the config
         * arrives.
         */
        SeekBar moneySeekBar;
        RelativeLayout moneyDesLayout;
        LinearLayout moneyLayout;
        View moneyMarginView;
        LinearLayout dayLayout;
        TextView moneyTv;
        TextView moneyMark;
        /**
         * Amounts from the loan config. Index 0 becomes minMoney, and the last entry becomes both
         * the initial progress and the secondary-progress cap.
         */
        int[] moneyOptions;
        TextView moneyMinTv;
        TextView moneyMaxTv;
        TextView moneyLeftMark;

        TextView dayTv;
        TextView dayMark;
        /**
         * Progress is the day count scaled by 100, so every read divides by 100 to get days.
         */
        SeekBar daySeekBar;
        RelativeLayout dayDesLayout;
        View dayMarginView;
        /**
         * Day terms from the loan config. Index 0 becomes minDays and the last entry sets the
         * bar's max and initial position.
         */
        int[] dayOptions;
        TextView dayMinTv;
        TextView dayMaxTv;
        TextView dayLeftMark;

        TextView tempMoneyTv;
        TextView tempDayTv;

        Button commitButton;

        TextView fastReviewFeeTv;
        TextView discountTv;
        LinearLayout couponsLayout;
        /**
         * Layout params of the floating value labels, cached so that each listener callback
         * mutates and reapplies the same object.
         */
        LinearLayout.LayoutParams moneyLayoutParams;
        LinearLayout.LayoutParams dayLayoutParams;
        /**
         * Filled lazily from moneyLayout once it has a non-zero width; 0 means "not measured yet".
         */
        int moneyLayoutWidth = 0;
        /**
         * Pixel width of the large thumb bitmap. Both bars subtract it from their width to get the
         * distance the thumb centre can travel.
         */
        int moneyThumbWidth;
        int smallThumbWidth;
        /**
         * Measured width of the amount text plus its unit mark, used to centre the label over the
         * thumb. It is re-measured whenever the text size changes.
         */
        int moneyTextWidth = 0;
        int dayTextWidth = 0;
        /**
         * Width of the day row, captured lazily the same way as moneyLayoutWidth.
         */
        int dayBarWidth;
        int edgeMarginPx;


        /**
         * Becomes true after an application response with a body. When the auth step is not
         * required, later commit clicks skip resubmission and go straight to the location flow.
         */
        boolean loanSubmitted = false;

        /**
         * Coupon list from the config. It stays null until the config loads, which makes
         * refreshCouponSelection return early and leaves the coupon dialog with only its cancel
         * entry.
         */
        List<CouponsInfo> coupons;




    @Override
    void initViews(Bundle savedInstanceState) {
        // Must run before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.activity_choose_money);

        tempMoneyTv = (TextView) findViewById(R.id.tempMoney);
        tempDayTv = (TextView) findViewById(R.id.tempDay);

        //Init Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView titleTv = (TextView) findViewById(R.id.title);
        // The toolbar's own title is blanked so that only the separate title TextView shows text.
        toolbar.setTitle("");
        titleTv.setText("十万火急借款");
        setSupportActionBar(toolbar);
        // Shows the up arrow, which onOptionsItemSelected handles by finishing.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Get Ui
        couponsLayout = (LinearLayout)findViewById(R.id.couponsLayout);
        commitButton = (Button)findViewById(R.id.btnCommit);
        feeTv = (TextView)findViewById(R.id.fee);
        accountFeeTv = (TextView)findViewById(R.id.accountFee);
        rateTv = (TextView)findViewById(R.id.rate);
        repayMoneyTv = (TextView)findViewById(R.id.repayMoney);
        // Underline and anti-aliasing are set on the repay total's Paint directly, so they apply
        // to whatever text updateFeeDisplay writes later.
        repayMoneyTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG ); //下划线
        repayMoneyTv.getPaint().setAntiAlias(true);//抗锯齿
        fastReviewFeeTv = (TextView)findViewById(R.id.fastReviewFee);
        discountTv = (TextView)findViewById(R.id.tvDiscount);
        moneyLayout = (LinearLayout)findViewById(R.id.moneyLayout);
        moneySeekBar = (SeekBar)findViewById(R.id.seekBarMoney);
        moneyDesLayout = (RelativeLayout)findViewById(R.id.moneyDesTv);
        moneyTv = (TextView)findViewById(R.id.moneyTv);
        moneyMark = (TextView)findViewById(R.id.moneyMark);
        moneyMarginView = findViewById(R.id.moneyMarginView);
        moneyMinTv = (TextView)findViewById(R.id.moneyMinTv);
        moneyMaxTv = (TextView)findViewById(R.id.moneyMaxTv);
        moneyLeftMark = (TextView)findViewById(R.id.moneyleftMark);

        daySeekBar = (SeekBar)findViewById(R.id.seekBarDay);
        dayLayout = (LinearLayout)findViewById(R.id.dayLayout);
        dayDesLayout = (RelativeLayout)findViewById(R.id.dayDesTv);

        dayMarginView = findViewById(R.id.dayMarginView);
        dayMinTv = (TextView)findViewById(R.id.dayMinTv);
        dayMaxTv = (TextView)findViewById(R.id.dayMaxTv);
        dayTv = (TextView)findViewById(R.id.dayTv);
        dayMark = (TextView)findViewById(R.id.dayMark);
        dayLeftMark = (TextView)findViewById(R.id.dayleftMark);

        // The casts assume both thumb resources are bitmaps; their pixel sizes drive every margin
        // calculation that follows.
        BitmapDrawable bigThumb = (BitmapDrawable)getResources().getDrawable(R.drawable.ic_money_btn_h);
        BitmapDrawable smallThumb = (BitmapDrawable)getResources().getDrawable(R.drawable.ic_money_btn_small);
        moneyThumbWidth = bigThumb.getBitmap().getWidth();
        smallThumbWidth = smallThumb.getBitmap().getWidth();

        // These margins depend only on the thumb sizes, so they can be applied before the config
        // or the layout is available.
        adjustMoneySliderMargins(smallThumb,bigThumb);
        adjustDaySliderMargins(smallThumb,bigThumb);

        edgeMarginPx = getResources().getDimensionPixelSize(R.dimen.public_space_value_22);

        //Init Data
        loadLoanConfig();

        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores clicks until the config has loaded, since submitLoanRequest reads the
                // auth flag from it.
                if(loanConfigResponse == null) return;

                // A null or true flag submits every time, and a successful submit leaves for
                // AuthNecessaryActivity. With false, the first click submits and each later click
                // runs only the location upload.
                if(loanConfigResponse.getNeedAuthStepSWHJ() == null || loanConfigResponse.getNeedAuthStepSWHJ())
                {
                    submitLoanRequest();
                }
                else
                {
                    if(!loanSubmitted)
                        submitLoanRequest();
                    else
                        checkLocationPermission();
                }
            }
        });

        // The coupon row opens the picker, whose choice overrides the automatic pick made by
        // refreshCouponSelection.
        couponsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCouponDialog();
            }
        });

    }

    /**
     * Insets the money bar so that, at zero progress, the big thumb's centre sits at the shared
     * edge dimension: with a 44px edge and a 40px thumb the margin is 24px and the centre lands at
     * 24+20=44. The minimum label is pushed in by half a thumb to match. The description row is
     * shifted by half the small-to-big height difference, for example (30-40)/2 = -5px.
     */
    void adjustMoneySliderMargins(BitmapDrawable smallThumb,BitmapDrawable bigThumb)
    {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)moneySeekBar.getLayoutParams();
        layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.public_space_value_22) - (moneyThumbWidth / 2);
        layoutParams.rightMargin = layoutParams.leftMargin;
        moneySeekBar.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams labelParams = (LinearLayout.LayoutParams)moneyMinTv.getLayoutParams();
        labelParams.leftMargin = moneyThumbWidth/2;
        moneyMinTv.setLayoutParams(labelParams);

        RelativeLayout.LayoutParams desLayoutParams = (RelativeLayout.LayoutParams)moneyDesLayout.getLayoutParams();
        desLayoutParams.topMargin = (smallThumb.getBitmap().getHeight() - bigThumb.getBitmap().getHeight()) / 2;
        moneyDesLayout.setLayoutParams(desLayoutParams);
    }

    /**
     * Mirrors the money version for the day bar, including use of the big-thumb width, so both
     * tracks start and end at the same x positions.
     */
    void adjustDaySliderMargins(BitmapDrawable smallThumb,BitmapDrawable bigThumb)
    {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)daySeekBar.getLayoutParams();
        layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.public_space_value_22) - (moneyThumbWidth / 2);
        layoutParams.rightMargin = layoutParams.leftMargin;
        daySeekBar.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams labelParams = (LinearLayout.LayoutParams)dayMinTv.getLayoutParams();
        labelParams.leftMargin = moneyThumbWidth/2;
        dayMinTv.setLayoutParams(labelParams);

        RelativeLayout.LayoutParams desLayoutParams = (RelativeLayout.LayoutParams)dayDesLayout.getLayoutParams();
        desLayoutParams.topMargin = (smallThumb.getBitmap().getHeight() - bigThumb.getBitmap().getHeight()) / 2;
        dayDesLayout.setLayoutParams(desLayoutParams);
    }

    /**
     * Installs the day bar listener. Every callback places the label as
     * progress*(barWidth-thumb)/max + thumb/2 - textWidth/2. For example, with width 640, thumb
     * 40, max 3000 and progress 1500, the offset is 1500*600/3000 = 300, and with a 60px label the
     * margin becomes 300+20-30 = 290.
     */
    void setupDaySeekBar()
    {
        dayLayoutParams  = (LinearLayout.LayoutParams)dayTv.getLayoutParams();

        // progress of the day bar is days * 100
        daySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Captured on first use because the row may not have had a width when the config
                // arrived.
                if(dayBarWidth==0)
                    dayBarWidth = dayLayout.getWidth();

                int leftMargin = (int)(1.0f*progress*(daySeekBar.getWidth() - moneyThumbWidth) / daySeekBar.getMax());
                dayLayoutParams.leftMargin = leftMargin  + moneyThumbWidth/2 - dayTextWidth/2;

                dayTv.setLayoutParams(dayLayoutParams);

                // Only two terms are ever shown: the minimum or the bar's maximum, split at
                // minDays+4 days. With minDays 7 and max 1400, progress 1000 is 10 days, which is
                // below 11, so it shows 7, while progress 1100 shows 14. Before the config loads,
                // minDays is 0 and the text is left alone.
                if(minDays>0) {
                        if(progress/100>=minDays+4)
                            dayTv.setText(""+daySeekBar.getMax()/100);
                        else if(progress/100<minDays+4)
                            dayTv.setText(""+minDays);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The spacer is hidden on the first touch so the label row can move freely.
                if(dayMarginView.getVisibility()==View.VISIBLE)
                    dayMarginView.setVisibility(View.GONE);

                if(dayBarWidth==0)
                    dayBarWidth = dayLayout.getWidth();

                // The label grows while dragging; onStopTrackingTouch restores the smaller sizes
                // and re-measures.
                dayTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.public_textsize_value_28));
                dayMark.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.public_textsize_value_16));

                int money = seekBar.getProgress();
                // Measured after the size change so the centring uses the enlarged text width.
                dayTextWidth = (int) (dayTv.getPaint().measureText(dayTv.getText().toString()) + dayMark.getPaint().measureText(dayMark.getText().toString()));
                int leftMargin = (int)(1.0f*money*(daySeekBar.getWidth() - moneyThumbWidth) / daySeekBar.getMax());
                dayLayoutParams.leftMargin = leftMargin  + moneyThumbWidth/2 - dayTextWidth/2;

                dayTv.setLayoutParams(dayLayoutParams);

                if(minDays>0) {
                    if(money/100>=minDays+4)
                        dayTv.setText(""+daySeekBar.getMax()/100);
                    else if(money/100<minDays+4)
                        dayTv.setText(""+minDays);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int money = seekBar.getProgress();
                // Snaps the thumb to one of the two terms using the same threshold as the drag
                // display, so the fee key built from progress/100 is either minDays or the maximum
                // day count.
                if(minDays>0) {
                    if(money/100<minDays+4)
                        daySeekBar.setProgress(minDays*100);
                    else if(money/100>=minDays+4)
                        daySeekBar.setProgress(daySeekBar.getMax());
                }

                // The label now shows the snapped day count read back from the bar.
                int i = daySeekBar.getProgress();
                if(daySeekBar.getProgress()/100>=minDays+4)
                    dayTv.setText(""+daySeekBar.getProgress()/100);
                else
                    dayTv.setText(""+daySeekBar.getProgress()/100);

                // Text is shrunk back before it is measured, so the final centring uses the
                // resting size.
                dayTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.public_textsize_value_20));
                dayMark.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.public_textsize_value_12));
                dayTextWidth = (int) (dayTv.getPaint().measureText(dayTv.getText().toString()) + dayMark.getPaint().measureText(dayMark.getText().toString()));

                int leftMargin = (int)(1.0f*daySeekBar.getProgress() *(daySeekBar.getWidth() - moneyThumbWidth) / daySeekBar.getMax());
                dayLayoutParams.leftMargin = leftMargin  + moneyThumbWidth/2 - dayTextWidth/2;
                dayTv.setLayoutParams(dayLayoutParams);

                // Fees are refreshed here and again inside refreshCouponSelection, so the final
                // display reflects the recomputed coupon.
                updateFeeDisplay();
                refreshCouponSelection();

            }
        });

    }

    /**
     * Installs the money bar listener. Every callback first clamps progress to the secondary
     * progress (the largest configured amount), then positions the label with the same formula as
     * the day bar.
     */
    void setupMoneySeekBar()
    {
        moneyLayoutParams  = (LinearLayout.LayoutParams) moneyTv.getLayoutParams();

        moneySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if(moneyLayoutWidth==0)
                    moneyLayoutWidth = moneyLayout.getWidth();



                // the secondary progress is the highest amount that may be chosen
                if(progress > seekBar.getSecondaryProgress())
                {
                    // setProgress re-enters this listener with the clamped value. The local
                    // variable is also reassigned so the rest of this call positions and labels
                    // the capped amount.
                    moneySeekBar.setProgress(seekBar.getSecondaryProgress() );
                    progress = seekBar.getSecondaryProgress();

                }

                int leftMargin = (int)(1.0f*progress*(moneySeekBar.getWidth() - moneyThumbWidth) / moneySeekBar.getMax());
                moneyLayoutParams.leftMargin = leftMargin  + moneyThumbWidth/2 - moneyTextWidth/2;

                moneyTv.setLayoutParams(moneyLayoutParams);




                // Maps progress to the displayed step. With minMoney 500: under 750 shows 500;
                // 750–1049 shows 1000; 1050–1149 shows 1100; and so on in 100 steps up to 1450 and
                // above, which shows 1500. Before the config loads, minMoney is 0 and the text is
                // untouched.
                if(minMoney>0) {

                    if(progress<minMoney+250)
                        moneyTv.setText("" + minMoney);
                    else if(progress < minMoney+550 && progress>=minMoney+250)
                        moneyTv.setText("" + (minMoney+500));
                    else if(progress < minMoney+650 && progress>=minMoney+550)
                        moneyTv.setText("" + (minMoney+600));
                    else if(progress < minMoney+750 && progress>=minMoney+650)
                        moneyTv.setText("" + (minMoney+700));
                    else if(progress < minMoney+850 && progress>=minMoney+750)
                        moneyTv.setText("" + (minMoney+800));
                    else if(progress < minMoney+950 && progress>=minMoney+850)
                        moneyTv.setText("" + (minMoney+900));
                    else if(progress >= minMoney+950)
                        moneyTv.setText("" + (minMoney+1000));
                }
            }

            // Like the day bar, this enlarges the label while dragging and re-applies the
            // secondary-progress cap before positioning.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if(moneyMarginView.getVisibility()==View.VISIBLE)
                    moneyMarginView.setVisibility(View.GONE);

                if(moneyLayoutWidth==0)
                    moneyLayoutWidth = moneyLayout.getWidth();

                moneyTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.public_textsize_value_28));
                moneyMark.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.public_textsize_value_16));

                moneyTextWidth = (int) (moneyTv.getPaint().measureText(moneyTv.getText().toString()) + moneyMark.getPaint().measureText(moneyMark.getText().toString()));
                int money = seekBar.getProgress();
                if(money > seekBar.getSecondaryProgress())
                {
                    moneySeekBar.setProgress(seekBar.getSecondaryProgress());
                    money = seekBar.getSecondaryProgress();

                }


                int leftMargin = (int)(1.0f*money*(moneySeekBar.getWidth() - moneyThumbWidth) / moneySeekBar.getMax());
                moneyLayoutParams.leftMargin = leftMargin  + moneyThumbWidth/2 - moneyTextWidth/2;

                moneyTv.setLayoutParams(moneyLayoutParams);

                if(minMoney>0) {

                    if(money<minMoney+250)
                        moneyTv.setText("" + minMoney);
                    else if(money < minMoney+550 && money>=minMoney+250)
                        moneyTv.setText("" + (minMoney+500));
                    else if(money < minMoney+650 && money>=minMoney+550)
                        moneyTv.setText("" + (minMoney+600));
                    else if(money < minMoney+750 && money>=minMoney+650)
                        moneyTv.setText("" + (minMoney+700));
                    else if(money < minMoney+850 && money>=minMoney+750)
                        moneyTv.setText("" + (minMoney+800));
                    else if(money < minMoney+950 && money>=minMoney+850)
                        moneyTv.setText("" + (minMoney+900));
                    else if(money >= minMoney+950)
                     moneyTv.setText("" + (minMoney+1000));
                }


            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                if(progress > seekBar.getSecondaryProgress())
                {
                    moneySeekBar.setProgress(seekBar.getSecondaryProgress());
                    progress = seekBar.getSecondaryProgress();

                }

                // snap the bar to one of the allowed amounts
                if(minMoney>0) {

                    // Uses the same thresholds as the drag display, so the resting value matches
                    // what the label showed when the finger lifted.
                    if(progress<minMoney+250)
                        moneySeekBar.setProgress(minMoney);
                    else if(progress < minMoney+550 && progress>=minMoney+250)
                        moneySeekBar.setProgress(minMoney+500);
                    else if(progress < minMoney+650 && progress>=minMoney+550)
                        moneySeekBar.setProgress(minMoney+600);
                    else if(progress < minMoney+750 && progress>=minMoney+650)
                        moneySeekBar.setProgress(minMoney+700);
                    else if(progress < minMoney+850 && progress>=minMoney+750)
                        moneySeekBar.setProgress(minMoney+800);
                    else if(progress < minMoney+950 && progress>=minMoney+850)
                        moneySeekBar.setProgress(minMoney+900);
                    else if(progress >=minMoney+950)
                        moneySeekBar.setProgress(minMoney+1000);
                }

                // Read after snapping; the label text and its position both use this final value.
                int i = moneySeekBar.getProgress();
                if(moneySeekBar.getProgress()>=1000)
                    moneyTv.setText(""+moneySeekBar.getProgress());
                else
                    moneyTv.setText(""+moneySeekBar.getProgress());

                // Restores the resting text sizes and re-measures before re-centring, as in the
                // day bar.
                moneyTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.public_textsize_value_20));
                moneyMark.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.public_textsize_value_12));
                moneyTextWidth = (int) (moneyTv.getPaint().measureText(moneyTv.getText().toString()) + moneyMark.getPaint().measureText(moneyMark.getText().toString()));

                int leftMargin = (int)(1.0f*i*(moneySeekBar.getWidth() - moneyThumbWidth) / moneySeekBar.getMax());
                moneyLayoutParams.leftMargin = leftMargin  + moneyThumbWidth/2 - moneyTextWidth/2;
                moneyTv.setLayoutParams(moneyLayoutParams);

                updateFeeDisplay();
                refreshCouponSelection();

            }
        });
    }

    /**
     * Auto-picks the best fixed-amount coupon for the current amount. At 1000 or more, coupons
     * targeted FQ are skipped; below 1000, every targeted coupon except SWHJ is skipped;
     * untargeted coupons are kept in both cases. Amount-0 coupons are excluded from the pick.
     */
    void refreshCouponSelection()
    {
        if(coupons==null)
            return;

        List<CouponsInfo> validCoupons = new ArrayList<>();
        for(CouponsInfo couponsInfo : coupons)
        {
            if(couponsInfo.getTarget()!=null)
            {
                if((moneySeekBar.getProgress()>=1000?couponsInfo.getTarget() == Target.FQ: couponsInfo.getTarget()!=Target.SWHJ))
                    continue;
            }

            if(couponsInfo.getAmount()==0)
                continue;


            validCoupons.add(couponsInfo);
        }

        // Picks the largest amount using a strict greater-than, so ties keep the earliest coupon:
        // for amounts 5, 10, 10 the first 10 wins.
        if(validCoupons.size()>0) {
            CouponsInfo maxCoupons = validCoupons.get(0);
            for (CouponsInfo couponsInfo : validCoupons) {
                if (couponsInfo.getAmount() > maxCoupons.getAmount())
                    maxCoupons = couponsInfo;
            }


                couponDiscount = maxCoupons.getAmount();
                selectedCouponRefId = maxCoupons.getRefId();
                discountTv.setText("十万火急" +couponDiscount + "元优惠券");
        }
        else {
            selectedCouponRefId = null;
            couponDiscount = 0;
            discountTv.setText("请选择优惠券");
        }

        // Recomputes the total with the new couponDiscount.
        updateFeeDisplay();
    }

    /**
     * Currency amount subtracted in updateFeeDisplay. It is 0 when no coupon or a percentage
     * coupon is selected.
     */
    int couponDiscount = 0;
    /**
     * Coupon reference sent with the loan request; null means none.
     */
    String selectedCouponRefId;

    /**
     * Builds the picker list: a leading cancel entry, then each coupon that passes the same target
     * filter as refreshCouponSelection. Unlike the auto-pick, percentage coupons are included,
     * labelled with their percent and a suffix. The callback receives the chosen position as a
     * string index into this list.
     */
    void showCouponDialog()
    {
        final List<ListInfo> items = new ArrayList<>();

        if(coupons!=null && coupons.size()>0) {

            ListInfo listInfo = new ListInfo();
            listInfo.setLeft("无");
            listInfo.setRight("取消优惠券");
            items.add(listInfo);

            for (CouponsInfo couponsInfo : coupons) {
                if (couponsInfo.getTarget() != null) {
                    if ((moneySeekBar.getProgress() >= 1000 ? couponsInfo.getTarget() == Target.FQ : couponsInfo.getTarget() != Target.SWHJ))
                        continue;
                }

                ListInfo info = new ListInfo();
                if (couponsInfo.getAmount() != 0) {
                    info.setAmount(couponsInfo.getAmount());
                    info.setLeft(couponsInfo.getAmount() + "元优惠券");
                } else {
                    info.setPercent(couponsInfo.getPercent());
                    info.setLeft(couponsInfo.getPercent() + "折");
                }
                info.setRefId(couponsInfo.getRefId());
                info.setRight("到期日:" + AppUtils.formatDate(couponsInfo.getEndDate()));


                items.add(info);
            }
        }

        // More than one entry means at least one coupon passed the filter; otherwise only the
        // cancel entry exists, and the other branch treats any selection as "no coupon".
        if(items.size()>1) {
            DialogUtils.showListDialog(context, "优惠券", items, true,false, new SelectCallback() {
                @Override
                public void onSelect(String str) {
                    if (!TextUtils.isEmpty(str)) {

                        // The position indexes the final items list captured by this callback, so
                        // the list must not be rebuilt between showing and selecting.
                        int position = Integer.parseInt(str);
                        String left = items.get(position).getLeft();

                        // The entry kind is recognised from its label text, so the cancel label
                        // and the percentage suffix must not appear in fixed-amount labels.
                        if (left.contains("无")) {
                            selectedCouponRefId = null;
                            couponDiscount = 0;
                            discountTv.setText("请选择优惠券");
                        } else {
                            if (!left.contains("折")) {
                                couponDiscount = items.get(position).getAmount();
                                discountTv.setText("十万火急" +couponDiscount + "元优惠券");
                                selectedCouponRefId = items.get(position).getRefId();

                            } else {
                                // Percentage coupons carry no fixed discount, so couponDiscount is
                                // zeroed. The label keeps the percent by dropping the last
                                // character of the left text and re-appending the suffix.
                                couponDiscount = 0;

                                String discount = left.substring(0, left.length() - 1);
                                discountTv.setText(discount + "折");
                                selectedCouponRefId = items.get(position).getRefId();
                            }

                        }

                        updateFeeDisplay();
                    }
                }
            });
        }
        else {

            // Reached with an empty list when coupons is null or empty; adding the cancel entry
            // keeps the dialog from being empty.
            if(items.size()==0) {
                ListInfo listInfo = new ListInfo();
                listInfo.setLeft("无");
                listInfo.setRight("取消优惠券");
                items.add(listInfo);
            }

            DialogUtils.showListDialog(context, "优惠券", items, true, false, new SelectCallback() {
                @Override
                public void onSelect(String str) {
                    if (!TextUtils.isEmpty(str)) {

                            selectedCouponRefId = null;
                            couponDiscount = 0;
                            discountTv.setText("请选择优惠券");


                        updateFeeDisplay();
                    }
                }
            });
        }
    }

    /**
     * Becomes true when a fix arrives, when the provider is disabled, or when the wait loop ends.
     * Once true, requestLocationThenSubmit submits without waiting again.
     */
    boolean locationReady = false;

    // marks the location as ready after ten seconds
    Thread locationTimeoutThread = new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                Thread.sleep(10000);
                locationReady = true;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    });

    /**
     * Submits at once if a location is already marked ready. Otherwise it registers for updates,
     * falling back to the last known location or zeros when registration throws. It then waits on
     * a background thread for up to ten one-second polls of lastLocation before submitting on the
     * main thread. For example, a fix after 3 s ends the loop on the fourth check.
     */
    void requestLocationThenSubmit()
    {
        if(locationReady) {
            submitLoan();
        }
        else {

            // requestLocationUpdates also throws SecurityException when no provider is available,
            // so this catch covers both a missing permission and a missing provider.
            try {
                requestLocationUpdates(context);
            }
            catch (SecurityException sx)
            {
                int fine = ActivityCompat.checkSelfPermission(context,
                        ACCESS_FINE_LOCATION);
                int coarse = ActivityCompat.checkSelfPermission(context,
                        ACCESS_COARSE_LOCATION);
                // Without either location permission nothing more can be read, so it stops here
                // without starting the wait.
                if ((fine != PackageManager.PERMISSION_GRANTED)
                        && (coarse != PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(context, "请打开位置权限", Toast.LENGTH_SHORT).show();
                    return;
                }

                // locationProvider is empty when the exception came from the no-provider case, and
                // then no last-known lookup is attempted.
                lastLocation = TextUtils.isEmpty(locationProvider) ? null : locationManager.getLastKnownLocation(locationProvider);
                locationParams = new HashMap<>();

                if (lastLocation != null) {
                    locationParams.put("accuracy", (double) lastLocation.getAccuracy());
                    locationParams.put("latitude", lastLocation.getLatitude());
                    locationParams.put("longitude", lastLocation.getLongitude());
                    locationParams.put("speed", (double) lastLocation.getSpeed());
                    PrefsUtils.putFloat(context, "longitudeSign", (float)lastLocation.getLongitude());
                    PrefsUtils.putFloat(context, "latitudeSign", (float)lastLocation.getLatitude());
                } else {
                    locationParams.put("accuracy", 0d);
                    locationParams.put("latitude", 0d);
                    locationParams.put("longitude", 0d);
                    locationParams.put("speed", 0d);
                    PrefsUtils.putFloat(context, "longitudeSign", 0f);
                    PrefsUtils.putFloat(context, "latitudeSign", 0f);
                }
            }



            // A no-argument Handler binds to the looper of the thread creating it, so
            // handleMessage runs on the main thread, where dismissing the dialog and submitLoan's
            // view work are allowed.
            Handler handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    DialogUtils.dismissLoading();
                    submitLoan();
                }
            };

            DialogUtils.showLoading(context,"定位中,请稍后...");
            // wait up to ten seconds for a location fix
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try{
                        int waiting = 0;
                        // lastLocation is written by the listener on the main thread and only read
                        // here; the loop stops early once it becomes non-null.
                        while (lastLocation==null && waiting<10) {
                            waiting++;
                            Thread.sleep(1000);
                        }

                        // Set even when no fix arrived within ten seconds, so submitLoan proceeds
                        // with whatever last-known location it can read, or zeros.
                        locationReady = true;
                        handler.sendEmptyMessage(1);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                }
            }).start();


            showToast("定位中,请稍后...");
        }
    }


    /**
     * Matched against requestCode in onRequestPermissionsResult to resume the location flow.
     */
    private final int locationRequestCode = 11;

    /**
     * Checks only the coarse permission. When it is missing, the request is asynchronous and the
     * flow continues in onRequestPermissionsResult instead of here.
     */
    void checkLocationPermission()
    {
        PermissionHelper helper = new PermissionHelper(context);
        boolean locationPermitted = helper.hasPermission(ACCESS_COARSE_LOCATION);

        if (!locationPermitted) {

            helper.requestPermission(ACCESS_COARSE_LOCATION, locationRequestCode, "位置");

            showToast("请开启位置权限");
        } else {
            requestLocationThenSubmit();
        }
    }

    /**
     * Uploads the device position and finishes the screen on a SUCCESS status. It re-reads the
     * last known location rather than trusting earlier values, sends zeros when none exists, and
     * stores longitude and latitude as floats in preferences.
     */
    void submitLoan()
    {
        if (!AppUtils.isNetworkAvailable(context)) {
            DialogUtils.showMessageDialog(context, "网络不可用", "确定", "", 0, 0, false, null, null);
        } else {
            int fine = ActivityCompat.checkSelfPermission(this,
                    ACCESS_FINE_LOCATION);
            int coarse = ActivityCompat.checkSelfPermission(this,
                    ACCESS_COARSE_LOCATION);
            // Either permission is enough here, whereas checkLocationPermission asks only for
            // coarse.
            if ((fine == PackageManager.PERMISSION_GRANTED)
                    || (coarse == PackageManager.PERMISSION_GRANTED)) {
                // Overwrites whatever the listener stored with a fresh last-known read; an empty
                // provider yields null and therefore zero coordinates.
                lastLocation = TextUtils.isEmpty(locationProvider) ? null : locationManager.getLastKnownLocation(locationProvider);
                locationParams = new HashMap<>();

                if (lastLocation != null) {
                    locationParams.put("accuracy", (double) lastLocation.getAccuracy());
                    locationParams.put("latitude", lastLocation.getLatitude());
                    locationParams.put("longitude", lastLocation.getLongitude());
                    locationParams.put("speed", (double) lastLocation.getSpeed());
                    PrefsUtils.putFloat(context, "longitudeSign", (float)lastLocation.getLongitude());
                    PrefsUtils.putFloat(context, "latitudeSign", (float)lastLocation.getLatitude());
                } else {
                    locationParams.put("accuracy", 0d);
                    locationParams.put("latitude", 0d);
                    locationParams.put("longitude", 0d);
                    locationParams.put("speed", 0d);
                    PrefsUtils.putFloat(context, "longitudeSign", 0f);
                    PrefsUtils.putFloat(context, "latitudeSign", 0f);
                }
                DialogUtils.showLoading(context, "提交中...");
                // The API client is built from the configured host format and the "cbtk"
                // preference, defaulting to an empty string.
                ApiService apiService = AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost), PrefsUtils.getString(context, "cbtk",""));
                // The upload path depends on the application-wide primaryEndpoint flag; both
                // variants take the same parameter map.
                Call<BasicResponse> call = EvleMexApplication.primaryEndpoint?apiService.uploadLocation(locationParams):apiService.uploadLocationFallback(locationParams);
                call.enqueue(new CookieCallBack<BasicResponse>(context) {
                    @Override
                    public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                        // Loading is dismissed before delegating to the shared cookie callback, so
                        // the dialog never outlives the response.
                        DialogUtils.dismissLoading();
                        super.onResponse(call, response);

                        BasicResponse basicResponse = response.body();
                        if (basicResponse != null) {

                           // Only the exact "SUCCESS" status closes the screen; any other status
                           // shows the server message, or a generic failure text when the message
                           // is empty.
                           if(basicResponse.getStatus().equals("SUCCESS"))
                            {
                                finish();
                            }
                            else
                            {
                                if(!TextUtils.isEmpty(basicResponse.getMsg()))
                                    showToast(basicResponse.getMsg());
                                else
                                    showToast("提交失败");
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BasicResponse> call, Throwable t) {
                        // On transport failure, only the dialog is dismissed here; the shared
                        // callback handles the error itself.
                        DialogUtils.dismissLoading();
                        super.onFailure(call, t);
                    }
                });


            } else {
                Toast.makeText(this, "请打开位置权限", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private LocationManager locationManager;
    private String locationProvider;
    private Location lastLocation;
private Map<String, Double> locationParams;

    /**
     * Only the location request is handled. Since a single permission was requested, only the
     * first grant result is checked; a grant resumes the flow and a denial shows the helper's
     * explanation dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case locationRequestCode:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {


                    requestLocationThenSubmit();
                } else {

                    PermissionHelper helper = new PermissionHelper(context);
                    helper.showDeniedDialog("位置");

                }
                break;
        }
    }

    /**
     * Lazily obtains the LocationManager and asks for updates at least 2000 ms and 10 m apart. An
     * empty provider is reported as SecurityException so callers handle it on the same path as a
     * missing permission. onDestroy removes the listener.
     */
    private void requestLocationUpdates(Context context) throws SecurityException
    {

        // 获取到LocationManager对象
        if (locationManager == null) {
            // 获取系统LocationManager服务
            locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
        }

        locationProvider = findBestProvider(locationManager);
        if (TextUtils.isEmpty(locationProvider)) {
            throw new SecurityException("provider is null");
        }
        locationManager.requestLocationUpdates(locationProvider, 2000, 10,
                    locationListener);
    }

    /**
     * Asks for a coarse, low-power provider that may incur cost and needs no altitude or bearing;
     * the true flag limits results to enabled providers, and the result can be null.
     */
    private String findBestProvider(LocationManager locationProvider) {
        Criteria criteria = new Criteria();
        // 粗略精度
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        // 是否需要高度
        criteria.setAltitudeRequired(false);
        // 是否需要方向
        criteria.setBearingRequired(false);
        // 是否需要花钱,例如流量
        criteria.setCostAllowed(true);
        // 耗电量
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return locationProvider.getBestProvider(criteria, true);
    }

    /**
     * Keeps lastLocation and locationParams in step with incoming fixes, which also ends the
     * polling loop in requestLocationThenSubmit.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            locationReady=true;
            lastLocation = location;
            updateLocationParams();
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {
            // When the provider turns off, the location is cleared and marked ready.
            // updateLocationParams then tries to register again, and any failure leaves zeroed
            // parameters.
            try {
                locationReady=true;
                lastLocation=null;
                updateLocationParams();
            }
            catch (Exception ex)
            {
                locationParams = new HashMap<>();
                locationParams.put("accuracy", 0d);
                locationParams.put("latitude", 0d);
                locationParams.put("longitude", 0d);
                locationParams.put("speed", 0d);
            }

        }

        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {

        }
    };

    /**
     * Rebuilds the upload map from lastLocation and mirrors the coordinates into preferences. With
     * no location, it re-registers for updates, and if that throws it stores zeros in both places.
     */
    private void updateLocationParams() {
        if (lastLocation != null) {
            locationParams = new HashMap<>();
            locationParams.put("accuracy",(double) lastLocation.getAccuracy());
            locationParams.put("latitude", lastLocation.getLatitude());
            locationParams.put("longitude", lastLocation.getLongitude());
            locationParams.put("speed", (double) lastLocation.getSpeed());

            PrefsUtils.putFloat(context, "longitudeSign", (float)lastLocation.getLongitude());
            PrefsUtils.putFloat(context, "latitudeSign", (float)lastLocation.getLatitude());
        } else {

            try {
                requestLocationUpdates(context);
            }
            catch (SecurityException sx)
            {
                locationParams = new HashMap<>();
                locationParams.put("accuracy", 0d);
                locationParams.put("latitude", 0d);
                locationParams.put("longitude", 0d);
                locationParams.put("speed", 0d);
                PrefsUtils.putFloat(context, "longitudeSign", 0f);
                PrefsUtils.putFloat(context, "latitudeSign", 0f);
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Unregisters the listener before teardown so it stops receiving fixes after the activity is
     * gone.
     */
    @Override
    public void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    TextView feeTv;
    TextView accountFeeTv;
    TextView rateTv;
    TextView repayMoneyTv;
    private LoanConfigResponse loanConfigResponse;

    /**
     * Fetches the loan config and, when a body arrives, sets up both bars, their labels and
     * listeners, and then the fees and coupon. Label positions are computed twice: once
     * immediately, when widths may still be 0, and again in one-shot global-layout listeners after
     * measurement.
     */
    void loadLoanConfig()
    {
        DialogUtils.showLoading(context, "加载中...");

        AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost), PrefsUtils.getString(this, "cbtk","")).getLoanConfig().enqueue(new CookieCallBack<LoanConfigResponse>(this) {
            @Override
            public void onResponse(Call<LoanConfigResponse> call, Response<LoanConfigResponse> response) {
                super.onResponse(call, response);

                DialogUtils.dismissLoading();
                loanConfigResponse = response.body();

                if(loanConfigResponse!=null)
                {
                    coupons = loanConfigResponse.getCoupons();
                    moneyOptions = loanConfigResponse.getLoanConfig().getAmounts();
                    int moneyOptionsLength = moneyOptions.length;

                    // The money bar's max is the credit limit, while the secondary progress set
                    // next is the largest configured amount; the seek bar listener forbids going
                    // past it.
                    int max = loanConfigResponse.getCreditLimitTop();

                    moneySeekBar.setMax(max);
                    moneySeekBar.setSecondaryProgress(moneyOptions[moneyOptionsLength-1]);
                    moneySeekBar.setProgress(moneyOptions[moneyOptionsLength-1]);

                    moneyTv.setText(""+moneyOptions[moneyOptionsLength-1]);
                    // The first configured amount is treated as the minimum for the snapping
                    // thresholds.
                    minMoney=moneyOptions[0];
                    moneyMinTv.setText(""+minMoney);
                    moneyLeftMark.setText("元");
                    moneyMaxTv.setText(""+max);

                    // Removes itself on the first callback so the positioning runs once, after the
                    // bar has a real width.
                    moneyLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {

                            moneyLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            if(moneyLayoutWidth==0)
                                moneyLayoutWidth = moneyLayout.getWidth();

                            moneyMarginView.setVisibility(View.GONE);
                            moneyTextWidth = (int) (moneyTv.getPaint().measureText(moneyTv.getText().toString()) + moneyMark.getPaint().measureText(moneyMark.getText().toString()));

                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)moneyTv.getLayoutParams();
                            float leftmargin =  1.0f* moneySeekBar.getProgress() *(moneySeekBar.getWidth()-moneyThumbWidth)/moneySeekBar.getMax();
                            layoutParams.leftMargin = (int)leftmargin + moneyThumbWidth/2 - moneyTextWidth/2;
                            moneyTv.setLayoutParams(layoutParams);

                            LinearLayout centerlayout =(LinearLayout)findViewById(R.id.moneyCenterLayout);
                            RelativeLayout.LayoutParams centerLayoutParams = (RelativeLayout.LayoutParams)centerlayout.getLayoutParams();
                            // Centres the middle marker: (width-thumb)/3 - thumb, plus half the
                            // thumb-size difference, plus half of the small thumb's width minus
                            // the label text width. With width 640, thumb 40, small thumb 30 and
                            // 40px of text, that is 200-40+5-5 = 160. The first two divisions are
                            // integer divisions.
                            float centerleftmargin = (moneySeekBar.getWidth()-moneyThumbWidth)/3-moneyThumbWidth + (moneyThumbWidth - smallThumbWidth)/2 +
                                    (smallThumbWidth - moneyMinTv.getPaint().measureText(moneyMinTv.getText().toString()) -moneyLeftMark.getPaint().measureText(moneyLeftMark.getText().toString()))/2;
                            centerLayoutParams.leftMargin = (int)centerleftmargin;
                            centerlayout.setLayoutParams(centerLayoutParams);
                        }
                    });

                    if(moneyLayoutWidth==0)
                        moneyLayoutWidth = moneyLayout.getWidth();

                    moneyMarginView.setVisibility(View.GONE);

                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)moneyTv.getLayoutParams();
                    moneyTextWidth = (int) (moneyTv.getPaint().measureText(moneyTv.getText().toString()) + moneyMark.getPaint().measureText(moneyMark.getText().toString()));
                    float leftmargin =  1.0f* moneySeekBar.getProgress() *(moneySeekBar.getWidth()-moneyThumbWidth)/moneySeekBar.getMax();
                    layoutParams.leftMargin = (int)leftmargin + moneyThumbWidth/2 - moneyTextWidth/2;
                    moneyTv.setLayoutParams(layoutParams);

                    // Installed after the initial setProgress, so that setup does not trigger the
                    // cap and snapping logic.
                    setupMoneySeekBar();

                    LinearLayout centerlayout =(LinearLayout)findViewById(R.id.moneyCenterLayout);
                    RelativeLayout.LayoutParams centerLayoutParams = (RelativeLayout.LayoutParams)centerlayout.getLayoutParams();
                    float centerleftmargin = (moneySeekBar.getWidth()-moneyThumbWidth)/3-moneyThumbWidth + (moneyThumbWidth - smallThumbWidth)/2 +
                            (smallThumbWidth - moneyMinTv.getPaint().measureText(moneyMinTv.getText().toString()) -moneyLeftMark.getPaint().measureText(moneyLeftMark.getText().toString()))/2;
                    centerLayoutParams.leftMargin = (int)centerleftmargin;
                    centerlayout.setLayoutParams(centerLayoutParams);

                    dayOptions =  loanConfigResponse.getLoanConfig().getDays();
                    int dayOptionsLength = dayOptions.length;

                    // Treated as the minimum term for the two-choice day threshold.
                    minDays = dayOptions[0];

                    LinearLayout.LayoutParams maxParams = (LinearLayout.LayoutParams)dayMaxTv.getLayoutParams();
                    // Weights the maximum label by lastDay/minDays - 1; for 7 and 14 days the
                    // weight is 1.0, and for 7 and 21 it is 2.0.
                    maxParams.weight = 1.0f*(dayOptions[dayOptionsLength-1])/(minDays) - 1;
                    dayMaxTv.setLayoutParams(maxParams);

                    // Scaling by 100 means 14 days gives a max of 1400, and progress/100 yields
                    // the day count used in fee keys and the request.
                    daySeekBar.setMax(dayOptions[dayOptionsLength-1]*100);
                    daySeekBar.setProgress(dayOptions[dayOptionsLength-1]*100);
                    dayMinTv.setText(""+dayOptions[0]);
                    dayMaxTv.setText(""+dayOptions[dayOptionsLength-1]);
                    dayTv.setText(""+dayOptions[dayOptionsLength-1]);
                    dayLeftMark.setText("天");

                    dayLayoutParams  = (LinearLayout.LayoutParams) dayTv.getLayoutParams();

                    dayLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            dayLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            dayTextWidth = (int) (dayTv.getPaint().measureText(dayTv.getText().toString()) + dayMark.getPaint().measureText(dayMark.getText().toString()));
                            dayMarginView.setVisibility(View.GONE);
                            dayBarWidth = dayLayout.getWidth();
                            int leftMargin = (int)(1.0f*daySeekBar.getProgress() *(daySeekBar.getWidth() - moneyThumbWidth) / daySeekBar.getMax());
                            dayLayoutParams.leftMargin = leftMargin  + moneyThumbWidth/2 - dayTextWidth/2;
                            dayTv.setLayoutParams(dayLayoutParams);

                            LinearLayout centerlayout =(LinearLayout)findViewById(R.id.dayCenterLayout);
                            RelativeLayout.LayoutParams centerLayoutParams = (RelativeLayout.LayoutParams)centerlayout.getLayoutParams();
                            // The day bar's centre marker uses half the track width instead of a
                            // third; the other terms match the money calculation.
                            float centerleftmargin = (daySeekBar.getWidth()-moneyThumbWidth)/2-moneyThumbWidth+ (moneyThumbWidth - smallThumbWidth)/2 +
                                    (smallThumbWidth - dayMinTv.getPaint().measureText(dayMinTv.getText().toString()) -dayLeftMark.getPaint().measureText(dayLeftMark.getText().toString()))/2;
                            centerLayoutParams.leftMargin = (int)centerleftmargin;
                            centerlayout.setLayoutParams(centerLayoutParams);


                        }
                    });

                    dayTextWidth = (int) (dayTv.getPaint().measureText(dayTv.getText().toString()) + dayMark.getPaint().measureText(dayMark.getText().toString()));

                    dayBarWidth = dayLayout.getWidth();
                    dayMarginView.setVisibility(View.GONE);
                    int leftMargin = (int)(1.0f*daySeekBar.getProgress() *(daySeekBar.getWidth() - moneyThumbWidth) / daySeekBar.getMax());
                    dayLayoutParams.leftMargin = leftMargin  + moneyThumbWidth/2 - dayTextWidth/2;
                    dayTv.setLayoutParams(dayLayoutParams);

                    LinearLayout dayCenterLayout =(LinearLayout)findViewById(R.id.dayCenterLayout);
                    RelativeLayout.LayoutParams dayCenterLayoutParams = (RelativeLayout.LayoutParams)dayCenterLayout.getLayoutParams();
                    float dayCenterLeftMargin = (daySeekBar.getWidth()-moneyThumbWidth)/2-moneyThumbWidth+ (moneyThumbWidth - smallThumbWidth)/2 +
                            (smallThumbWidth - dayMinTv.getPaint().measureText(dayMinTv.getText().toString()) -dayLeftMark.getPaint().measureText(dayLeftMark.getText().toString()))/2;
                    dayCenterLayoutParams.leftMargin = (int)dayCenterLeftMargin;
                    dayCenterLayout.setLayoutParams(dayCenterLayoutParams);

                    // Like the money listener, this is installed only after the initial progress
                    // is set.
                    setupDaySeekBar();

                    // Fees are shown before the coupon refresh, which recalculates them again with
                    // the auto-picked discount.
                    updateFeeDisplay();
                    refreshCouponSelection();

                }
            }

            @Override
            public void onFailure(Call<LoanConfigResponse> call, Throwable t) {
                // On failure loanConfigResponse stays null, so the commit button stays inert and
                // the fee display is never filled.
                super.onFailure(call,t);

                DialogUtils.dismissLoading();
            }
        });

   }

    /**
     * Sends the amount (money progress), the days (day progress/100), the selected coupon and an
     * empty meta list. The button is disabled while the call is in flight and re-enabled on
     * response or failure. A response with a body marks the loan submitted and either opens
     * AuthNecessaryActivity or starts the location flow.
     */
    void submitLoanRequest()
    {
        if (!AppUtils.isNetworkAvailable(this)) {
            DialogUtils.showMessageDialog(this, "网络不可用", "确定", "", 0, 0, false, null, null);
            // Re-enabled here so the user can retry once the network returns.
            commitButton.setEnabled(true);
        } else {
            commitButton.setEnabled(false);
            DialogUtils.showLoading(this, "提交中...");
            ApiService apiService = AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost), PrefsUtils.getString(this, "cbtk",""));
            EmergencyInfo emergencyInfo = new EmergencyInfo();
            int amount = moneySeekBar.getProgress();
            int days = daySeekBar.getProgress() / 100;
            emergencyInfo.setAmount(amount);
            emergencyInfo.setDays(days);
            emergencyInfo.setCoupon(selectedCouponRefId);
            emergencyInfo.setMeta(new ArrayList<>());
            apiService.applyEmergencyLoan(emergencyInfo).enqueue(new CookieCallBack<LoanResponse>(this) {
                @Override
                public void onResponse(Call<LoanResponse> call, Response<LoanResponse> response) {
                    super.onResponse(call, response);
                    commitButton.setEnabled(true);
                    DialogUtils.dismissLoading();

                    if (response.body() != null) {
                        loanSubmitted = true;
                        // A null flag is handled like true, matching the commit click handler, so
                        // only an explicit false leads to the location upload.
                        if (loanConfigResponse.getNeedAuthStepSWHJ() != null) {
                            if (loanConfigResponse.getNeedAuthStepSWHJ()) {
                                startActivity(new Intent(ChooseMoneyActivity.this.context, AuthNecessaryActivity.class));
                                finish();
                            } else {
                                checkLocationPermission();
                            }
                        } else {
                            startActivity(new Intent(ChooseMoneyActivity.this.context, AuthNecessaryActivity.class));
                            finish();
                        }
                    }
                }

                @Override
                public void onFailure(Call<LoanResponse> call, Throwable t) {
                    super.onFailure(call, t);
                    commitButton.setEnabled(true);
                    DialogUtils.dismissLoading();
                }
            });
        }
    }

    /**
     * Looks up the fee row with the key "amount_days"; amount 1000 and day progress 1400 give
     * "1000_14". The coupon line shows the rate plus couponDiscount, prefixed with a minus when
     * positive. The total is totalFee + amount - couponDiscount, for example 120 + 1000 - 10 =
     * 1110. Does nothing before the config loads.
     */
    void updateFeeDisplay()
    {            if(loanConfigResponse!=null) {
        FeeTableInfo feeTableInfo = loanConfigResponse.getLoanConfig().getLoanFees().get(moneySeekBar.getProgress() + "_" + daySeekBar.getProgress() / 100);
        fastReviewFeeTv.setText("快速信审费：" + feeTableInfo.getPremiumProcessFee() + "元");
        feeTv.setText("利息：" + feeTableInfo.getInterest() + "元");
        accountFeeTv.setText("账户管理费：" + feeTableInfo.getServiceFee() + "元");

        if(feeTableInfo.getRate()+ couponDiscount >0)
            rateTv.setText("优惠券：-" + (feeTableInfo.getRate()+ couponDiscount) + "元");
        else
            rateTv.setText("优惠券：" + (feeTableInfo.getRate()+ couponDiscount) + "元");

        repayMoneyTv.setText(feeTableInfo.getTotalFee() + feeTableInfo.getAmount() - couponDiscount + "元");
    }

}

    /**
     * Both stay 0 until the config loads, and the seek bar listeners skip their snapping while
     * they are 0.
     */
    int minMoney ;
    int minDays;

    /**
     * The up arrow closes the screen; other items go to the base handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
