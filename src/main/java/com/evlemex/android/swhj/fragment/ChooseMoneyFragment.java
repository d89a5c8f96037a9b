/*
 * Lets the user pick one of two loan amounts and one of two terms, shows the fee breakdown for
 * that pair, applies a coupon, submits a loan application and, when the server reports no extra
 * authentication step, captures and uploads the device location. Loan data comes from the hosting
 * ChooseActivity in onActivityCreated; bindLoanInfo fills the labels and the four selection flags,
 * which refreshDiscount and updateFeeDisplay read to pick a coupon and a fee table row. Each user
 * choice is appended to uiActions, which submitLoan sends as the application's metadata. After a
 * successful application, ensureLocationPermission, requestLocation and submitLocation run in that
 * order. They share location, locationProvider, locationInfo and locationDone with the location
 * listener, a background wait thread and the network callbacks.
 */
package com.evlemex.android.swhj.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlemex.android.swhj.AuthNecessaryActivity;
import com.evlemex.android.swhj.EvleMexApplication;
import com.evlemex.android.swhj.ChooseActivity;
import com.evlemex.android.swhj.R;
import com.evlemex.android.swhj.callback.SelectCallback;
import com.evlemex.android.swhj.dto.BasicResponse;
import com.evlemex.android.swhj.dto.CouponsInfo;
import com.evlemex.android.swhj.dto.EmergencyInfo;
import com.evlemex.android.swhj.dto.FeeTableInfo;
import com.evlemex.android.swhj.dto.ListInfo;
import com.evlemex.android.swhj.dto.LoanResponse;
import com.evlemex.android.swhj.dto.SwhjLoanInfoResponse;
import com.evlemex.android.swhj.dto.Target;
import com.evlemex.android.swhj.dto.UIAction;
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

/**
 * Screen state lives in instance fields rather than arguments, so the click handler, the fee and
 * coupon refreshers and the network callbacks all read the same selection flags, coupon fields and
 * location fields.
 */
public class ChooseMoneyFragment extends BasicFragment implements View.OnClickListener{


    /**
     * animationFiveView acts as the submit button, and animationOneView and animationFourView mark
     * the top and bottom edges used to size bgView; the remaining views are only looked up.
     */
    View animationOneView,animationTwoView,
            animationThreeView,animationFourView,animationFiveView,animationOutView,bgView;
    /**
     * Kept across onCreateView calls so a recreated view reuses the layout already inflated,
     * together with the listeners bound to it.
     */
    View rootView;
    /**
     * Server-supplied coupon list; it is filtered against the current amount selection each time
     * it is read, never modified.
     */
    List<CouponsInfo> coupons;

    //金额
    private TextView tvThousand, tvFiveHundred;
    //期限
    private TextView tvSeven,tvFourty;
    //优惠券及费用
    private TextView tvDiscount,tvFee,tvAccountFee,tvRate,tvRepayMoney, tvFastReviewFee;

    /**
     * Outer key is the term in days as a string and inner key the amount as a string; the code
     * reads only the keys "7" and "14" and the keys "500" and "1000".
     */
    Map<String, Map<String, FeeTableInfo>> feeTable;
    SwhjLoanInfoResponse loanInfoResponse;

    /**
     * Passed to PermissionHelper.requestPermission and matched again in onRequestPermissionsResult
     * to route the answer back to the location flow.
     */
    private final int locationRequestCode = 11;


    /**
     * Log of user choices, each tagged "loanQuickCtrl", sent as the application's meta; it is
     * cleared only when the flow moves on to AuthNecessaryActivity.
     */
    public ArrayList<UIAction> uiActions = new ArrayList<>();
    @Override
    public void onPause() {
        super.onPause();
    }



    /**
     * Obtained lazily by startLocationUpdates; it stays null if the location path never ran, which
     * is why onDestroy checks it.
     */
    LocationManager locationManager;

    /**
     * Result of the last chooseLocationProvider call; null or empty when no enabled provider fits
     * the criteria, and then no last-known fix is read.
     */
    String locationProvider;

    /**
     * Latest fix. The listener writes it and the wait thread in requestLocation polls it, so a fix
     * arriving mid-wait ends the wait early.
     */
    private Location location;

    /**
     * Body of the location upload, with keys accuracy, latitude, longitude and speed; every
     * fallback path fills all four with zero.
     */
    private Map<String, Double> locationInfo;

    /**
     * Receives the fixes requested by startLocationUpdates and feeds them into locationInfo and
     * the stored preference coordinates.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location newLocation) {
            // Marks the location step finished, so a later requestLocation call submits at once
            // instead of waiting again.
            locationDone = true;
            location = newLocation;
            updateLocationInfo();
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        // Clears the fix, so updateLocationInfo restarts updates on whichever provider is still
        // enabled; if none is, that method's own catch stores zeros.
        @Override
        public void onProviderDisabled(String s) {
            try {
                locationDone = true;
                location = null;
                updateLocationInfo();
            } catch (Exception ignored) {

                // Fallback for any other failure: it stores a zero map but, unlike
                // updateLocationInfo, leaves the stored preference coordinates untouched.
                locationInfo = new HashMap<>();
                locationInfo.put("accuracy", 0d);
                locationInfo.put("latitude", 0d);
                locationInfo.put("longitude", 0d);
                locationInfo.put("speed", 0d);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView==null){
            // Inflated with no parent, so layout parameters of the root element are not applied
            // against a container.
            rootView = inflater.inflate(R.layout.choose_money_layout,null);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        animationOneView = rootView.findViewById(R.id.animationOne);
        animationTwoView = rootView.findViewById(R.id.animationTwo);
        animationThreeView = rootView.findViewById(R.id.animationThree);
        animationFourView = rootView.findViewById(R.id.animationFour);
        animationFiveView = rootView.findViewById(R.id.animationFive);
        animationOutView = rootView.findViewById(R.id.animationOut);
        bgView = rootView.findViewById(R.id.bgView);

        tvDiscount = (TextView) rootView.findViewById(R.id.tvDiscount);
        tvThousand = (TextView) rootView.findViewById(R.id.tvThousand);
        tvFiveHundred = (TextView) rootView.findViewById(R.id.tvFiveHundred);
        tvSeven = (TextView) rootView.findViewById(R.id.tvSeven);
        tvFourty = (TextView) rootView.findViewById(R.id.tvFourty);


        tvFastReviewFee = (TextView) rootView.findViewById(R.id.fastReviewFee);
        tvFee = (TextView) rootView.findViewById(R.id.fee);
        tvAccountFee = (TextView) rootView.findViewById(R.id.accountFee);
        tvRate = (TextView) rootView.findViewById(R.id.rate);
        tvRepayMoney = (TextView) rootView.findViewById(R.id.repayMoney);

        // setFlags replaces every paint flag, anti-aliasing included, so the next line turns
        // anti-aliasing back on after the underline is set.
        tvRepayMoney.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvRepayMoney.getPaint().setAntiAlias(true);

        // Submit button; onClick dispatches it, the four option labels and the coupon row by view
        // id.
        animationFiveView.setOnClickListener(this);
        tvThousand.setOnClickListener(this);
        tvFiveHundred.setOnClickListener(this);
        tvSeven.setOnClickListener(this);
        tvFourty.setOnClickListener(this);

        rootView.findViewById(R.id.discountLayout).setOnClickListener(this);

        // Sizes the background only after the first layout pass, when on-screen positions are
        // known.
        animationOneView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout() {
                // Removed first so the listener runs once; setLayoutParams below triggers another
                // layout pass that would otherwise call it again.
                animationOneView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                RelativeLayout.LayoutParams ps = (RelativeLayout.LayoutParams) bgView.getLayoutParams();
                int[] locFour = new int[2];
                animationFourView.getLocationOnScreen(locFour);
                int[] loc = new int[2];
                animationOneView.getLocationOnScreen(loc);
                // Height spans from the top of animationOneView to the bottom of
                // animationFourView, plus a margin. Example: top 200, animationFourView at 800
                // with height 100, margin 40 gives 800 + 100 - 200 + 40 = 740 pixels.
                ps.height= locFour[1]+ animationFourView.getHeight()-loc[1]+ getResources()
                        .getDimensionPixelSize(R.dimen.public_space_value_40);
                bgView.setLayoutParams(ps);
                bgView.setVisibility(View.VISIBLE);
            }});
        // The cast requires the host to be ChooseActivity; any other host throws
        // ClassCastException here.
        loanInfoResponse =((ChooseActivity)getActivity()).loanInfoResponse;
        bindLoanInfo();
    }

    /**
     * Fills the labels and the default fee breakdown from the server data, then sets the default
     * selection. If the response or its swhj part is null it returns with the layout's defaults
     * and leaves coupons and feeTable null, so later fee and coupon refreshes do nothing.
     */
    void bindLoanInfo(){
        if(loanInfoResponse==null||loanInfoResponse.getSwhj()==null)
            return;

        coupons = loanInfoResponse.getSwhj().getCoupons();

        // Index 0 of days and amounts is the short or small option and index 1 the long or large
        // one, so each array needs at least two entries.
        tvSeven.setText(loanInfoResponse.getSwhj().getDays()[0] + " 天");
        tvFourty.setText(loanInfoResponse.getSwhj().getDays()[1] + " 天");
        tvFiveHundred.setText(loanInfoResponse.getSwhj().getAmounts()[0] + " 元");
        tvThousand.setText(loanInfoResponse.getSwhj().getAmounts()[1] + " 元");


        feeTable = loanInfoResponse.getSwhj().getFeeTable();

        // The default row is always the "7"/"500" entry, whatever values the days and amounts
        // arrays hold.
        FeeTableInfo feeTableInfo = feeTable.get("7").get("500");

        tvFastReviewFee.setText("快速信审费："  + feeTableInfo.getPremiumProcessFee() + "元");
        tvFee.setText("利息：" + feeTableInfo.getInterest() + "元");
        tvAccountFee.setText("账户管理费："  + feeTableInfo.getServiceFee() + "元");

        // A positive rate is shown with a minus sign as a deduction; zero or a negative rate is
        // printed as it is.
        if(feeTableInfo.getRate()>0){
            tvRate.setText("优惠券：" + "-" + feeTableInfo.getRate() + "元");
        }else{
            tvRate.setText("优惠券：" + feeTableInfo.getRate() + "元");
        }
        // Total to repay, with no coupon deducted yet. Example: amount 500 and total fee 60 show
        // "560元". refreshDiscount below overwrites it through updateFeeDisplay when coupons is not
        // null.
        tvRepayMoney.setText((loanInfoResponse.getSwhj().getAmounts()[0] + feeTableInfo.getTotalFee()) + "元");

        // The flags are set to small and short, which matches the row just shown.
        longTermSelected = false;
        largeAmountSelected = false;
        shortTermSelected = true;
        smallAmountSelected = true;
        refreshDiscount();
    }
    /**
     * Callers rely on the SecurityException: it is thrown when no provider is available, and
     * requestLocationUpdates also throws it when location permission is missing. Both cases lead
     * to the callers' fallbacks.
     */
    private void startLocationUpdates(Context ctx) throws SecurityException {
        if (locationManager == null)
            locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

        locationProvider = chooseLocationProvider(locationManager);
        if (!TextUtils.isEmpty(locationProvider)){
            // Updates are requested at most every 2000 ms and only after 10 m of movement.
            locationManager.requestLocationUpdates(locationProvider, 2000, 10, locationListener);
        } else {
            throw new SecurityException("provider is null");
        }
    }

    /**
     * Asks for a coarse, low-power provider that may cost money; with enabledOnly set to true,
     * getBestProvider returns null when no enabled provider matches.
     */
    private String chooseLocationProvider(LocationManager locationManager) {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return locationManager.getBestProvider(criteria, true);
    }

    /**
     * With a fix, it stores the four values and saves longitude and latitude as floats in
     * preferences. With no fix, it restarts updates and, if that throws, stores zeros in both
     * places.
     */
    private void updateLocationInfo(){
        if (location != null) {
            locationInfo = new HashMap<>();
            locationInfo.put("accuracy", (double) location.getAccuracy());
            locationInfo.put("latitude", location.getLatitude());
            locationInfo.put("longitude", location.getLongitude());
            locationInfo.put("speed", (double) location.getSpeed());
            PrefsUtils.putFloat(getContext(), "longitudeSign", (float)location.getLongitude());
            PrefsUtils.putFloat(getContext(), "latitudeSign", (float)location.getLatitude());
        } else {
            try {
                startLocationUpdates(getActivity());
            } catch (SecurityException ignored) {
                locationInfo = new HashMap<>();
                locationInfo.put("accuracy", 0d);
                locationInfo.put("latitude", 0d);
                locationInfo.put("longitude", 0d);
                locationInfo.put("speed", 0d);
                PrefsUtils.putFloat(getActivity(), "longitudeSign", 0.0F);
                PrefsUtils.putFloat(getActivity(), "latitudeSign", 0.0F);
            }
        }
    }

    /**
     * Only the location request code is handled: a grant continues with requestLocation, and an
     * empty result or a denial shows the denied-permission dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case locationRequestCode: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocation();
                }else{
                    new PermissionHelper(getActivity()).showDeniedDialog("位置");
                }
                return;
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        // Stops the listener so fixes stop arriving for a destroyed fragment; the check covers the
        // case where updates were never started.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    /**
     * Set by the listener or by the wait thread; once true, requestLocation skips straight to
     * submitLocation.
     */
    boolean locationDone = false;

    /**
     * Starts location updates, or reads the last known fix when starting fails, then waits on a
     * background thread for up to about ten seconds before submitting. If both location
     * permissions are missing it shows a toast and returns without waiting.
     */
    void requestLocation() {
        if(locationDone){
            submitLocation();
        }else{
            try{
                startLocationUpdates(getActivity());
            }catch (SecurityException ignored){
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)!=
                        PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(), "请打开位置权限", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Reached when starting updates failed but a permission is granted, typically
                // because no provider is enabled; with an empty provider no fix is read and zeros
                // are stored.
                location = TextUtils.isEmpty(locationProvider) ? null : locationManager.getLastKnownLocation(locationProvider);
                locationInfo = new HashMap<>();
                if (location != null) {
                    locationInfo.put("accuracy", (double) location.getAccuracy());
                    locationInfo.put("latitude", location.getLatitude());
                    locationInfo.put("longitude", location.getLongitude());
                    locationInfo.put("speed", (double) location.getSpeed());
                    PrefsUtils.putFloat(getContext(), "longitudeSign", (float)location.getLongitude());
                    PrefsUtils.putFloat(getContext(), "latitudeSign", (float)location.getLatitude());
                } else {
                    locationInfo.put("accuracy", 0d);
                    locationInfo.put("latitude", 0d);
                    locationInfo.put("longitude", 0d);
                    locationInfo.put("speed", 0d);
                    PrefsUtils.putFloat(getActivity(), "longitudeSign", 0.0F);
                    PrefsUtils.putFloat(getActivity(), "latitudeSign", 0.0F);
                }
            }
            // Created without a Looper argument on the main thread, so handleMessage runs on the
            // UI thread, where the dialog and the submission are allowed to run.
            final Handler handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    DialogUtils.dismissLoading();
                    // The screen may have closed during the wait.
                    if (getActivity() != null) {
                        submitLocation();
                    }
                }
            };
            DialogUtils.showLoading(getActivity(),"定位中,请稍后...");
            //最多等待10秒获取定位，然后提交
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls once per second and stops as soon as the listener stores a fix.
                    // Example: a fix arriving after 3.2 s ends the loop after the fourth sleep,
                    // about 4 s in.
                    int j = 0;
                    try {
                        while(location==null&&j<10){
                            Thread.sleep(1000);
                            j++;
                        }
                        // Set even when no fix arrived, so a later request submits directly with
                        // whatever submitLocation then reads.
                        locationDone = true;
                        handler.sendEmptyMessage(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            showToast("定位中,请稍后...");
        }
    }

    /**
     * Reference of the chosen coupon sent with the application; null means no coupon.
     */
    String couponRefId;
    /**
     * Fixed discount subtracted in updateFeeDisplay; it stays 0 for percentage coupons and for no
     * coupon.
     */
    int couponAmount = 0;


    /**
     * Each pair of flags is kept complementary by bindLoanInfo and onClick, so exactly one amount
     * and one term are selected.
     */
    boolean smallAmountSelected = true;
    boolean largeAmountSelected = false;
    boolean shortTermSelected = true;
    boolean longTermSelected = false;
    /**
     * Set once an application gets a response body; a later tap on submit then goes straight to
     * the location step instead of applying again.
     */
    boolean loanSubmitted = false;

    @Override
    public void onClick(View v) {
        // Each option click is ignored when that option is already selected, so repeated taps add
        // no duplicate actions.
        switch (v.getId()){
            case R.id.tvFiveHundred:
                if(!smallAmountSelected){
                    uiActions.add(AppUtils.createAction("loanQuickCtrl",loanInfoResponse.getSwhj().getAmounts()[0] + "","选择金额"));
                    smallAmountSelected = true;
                    largeAmountSelected = false;

                    tvFiveHundred.setBackgroundResource(R.drawable.btn_r25_c);
                    tvThousand.setBackgroundResource(R.drawable.btn_r25_n);

                    // Changing the amount re-picks the coupon, because eligibility depends on the
                    // amount; the term clicks below only refresh the fees.
                    refreshDiscount();
                }

                break;
            case R.id.tvThousand:
                if(!largeAmountSelected){

                    uiActions.add(AppUtils.createAction("loanQuickCtrl",loanInfoResponse.getSwhj().getAmounts()[1] + "","选择金额"));
                    tvFiveHundred.setBackgroundResource(R.drawable.btn_r25_n);
                    tvThousand.setBackgroundResource(R.drawable.btn_r25_c);

                    largeAmountSelected = true;
                    smallAmountSelected = false;
                    refreshDiscount();
                }
                break;
            case R.id.tvSeven:
                if(!shortTermSelected){

                    uiActions.add(AppUtils.createAction("loanQuickCtrl",loanInfoResponse.getSwhj().getDays()[0] + "","选择天数"));

                    shortTermSelected = true;
                    longTermSelected = false;

                    tvSeven.setBackgroundResource(R.drawable.btn_r25_c);
                    tvFourty.setBackgroundResource(R.drawable.btn_r25_n);

                    updateFeeDisplay();
                }
                break;
            case R.id.tvFourty:
                if(!longTermSelected){
                    uiActions.add(AppUtils.createAction("loanQuickCtrl",loanInfoResponse.getSwhj().getDays()[1] + "","选择天数"));
                    longTermSelected = true;
                    shortTermSelected = false;

                    tvSeven.setBackgroundResource(R.drawable.btn_r25_n);
                    tvFourty.setBackgroundResource(R.drawable.btn_r25_c);

                    updateFeeDisplay();
                }
                break;
            case R.id.discountLayout:
                // The coupon picker lists a "none" entry first, then the coupons eligible for the
                // current amount, percentage coupons included.
                final List<ListInfo> options = new ArrayList<>();
                if (coupons != null && coupons.size() > 0) {
                    ListInfo listInfo;

                    listInfo = new ListInfo();
                    listInfo.setLeft("无");
                    listInfo.setRight("取消优惠券");
                    options.add(listInfo);


                    for (CouponsInfo ci : coupons) {
                        // A coupon is skipped when it has a target and, for the large amount, the
                        // target is FQ, or, for the small amount, the target is anything but SWHJ.
                        // Coupons with no target are always listed.
                        if (ci.getTarget() != null&&(largeAmountSelected ? ci.getTarget().equals(Target.FQ) :
                                !ci.getTarget().equals(Target.SWHJ))) {
                            continue;
                        }

                        listInfo = new ListInfo();
                        // An amount of 0 marks a percentage coupon, labelled with its percent and
                        // the "折" suffix.
                        if(ci.getAmount()!=0){
                            listInfo.setAmount(ci.getAmount());
                            listInfo.setLeft(ci.getAmount() + "元优惠券");
                        }else{
                            listInfo.setPercent(ci.getPercent());
                            listInfo.setLeft(ci.getPercent() + "折");
                        }
                        listInfo.setRefId(ci.getRefId());
                        listInfo.setRight("到期日:"+AppUtils.formatDate(ci.getEndDate()));
                        options.add(listInfo);
                    }


                }
                // More than one option means at least one eligible coupon besides the "none"
                // entry.
                if (options.size() > 1) {
                    DialogUtils.showListDialog(getActivity(), "优惠券", options, true,
                            false,
                            new SelectCallback() {
                                @Override
                                public void onSelect(final String selectResult) {
                                    // An empty result means the dialog closed without a choice,
                                    // and the current coupon stays.
                                    if (TextUtils.isEmpty(selectResult))
                                        return;
                                    // The result is an index into options, where 0 is the "none"
                                    // entry.
                                    int index = Integer.parseInt(selectResult);
                                    String str = options.get(index).getLeft();

                                    // The kind of choice is read back from the label text: "无"
                                    // means clear, "折" means a percentage coupon, and anything
                                    // else is a fixed amount.
                                    if(!str.contains("无")){
                                        if(!str.contains("折")){
                                            couponAmount = options.get(index).getAmount();
                                            tvDiscount.setText(couponAmount + "元优惠券");

                                            couponRefId = options.get(index).getRefId();

                                            uiActions.add(AppUtils.createAction("loanQuickCtrl",couponAmount + "元","选择优惠券"));

                                        }else{
                                            // A percentage coupon leaves couponAmount at 0, so the
                                            // fee lines show no deduction. Its label loses the
                                            // trailing "折" and gets it back. Example: "9折" becomes
                                            // "9" and then displays as "9折".
                                            couponAmount = 0;
                                            String rs = str.substring(0,str.length() - 1);
                                            tvDiscount.setText(rs + "折");

                                            couponRefId = options.get(index).getRefId();

                                            uiActions.add(AppUtils.createAction("loanQuickCtrl",rs + "折","选择优惠券"));

                                        }

                                    }else{
                                        couponRefId = null;
                                        couponAmount = 0;
                                        tvDiscount.setText("请选择优惠券");

                                        uiActions.add(AppUtils.createAction("loanQuickCtrl",couponAmount + "元","选择优惠券"));

                                    }
                                    updateFeeDisplay();
                                }
                            });
                }else {
                    // Only the "none" entry is left here, either because there are no coupons or
                    // because every coupon was filtered out; picking it clears the coupon, and
                    // closing the dialog just records the current amount.
                    ListInfo listInfo = null;
                    if (options.size()==0) {
                        listInfo = new ListInfo();
                        listInfo.setLeft("无");
                        listInfo.setRight("取消优惠券");
                        options.add(listInfo);
                    }

                    DialogUtils.showListDialog(getActivity(), "优惠券", options, true,
                            false,
                            new SelectCallback() {
                                @Override
                                public void onSelect(final String selectResult) {
                                    if (TextUtils.isEmpty(selectResult)){
                                        uiActions.add(AppUtils.createAction("loanQuickCtrl",couponAmount + "元","选择优惠券"));

                                    }else {

                                        couponRefId = null;
                                        couponAmount = 0;
                                        tvDiscount.setText("请选择优惠券");

                                        uiActions.add(AppUtils.createAction("loanQuickCtrl",couponAmount + "元","选择优惠券"));

                                        updateFeeDisplay();
                                    }
                                }
                            });
                }
                break;
            // Submit. With the auth-step flag null or true it always applies; with false it
            // applies once and afterwards goes to the location step. The button is disabled to
            // block double taps, and submitLoan enables it again.
            case R.id.animationFive:

                if(loanInfoResponse.getNeedAuthStepSWHJ()==null||loanInfoResponse.getNeedAuthStepSWHJ()){
                    animationFiveView.setEnabled(false);
                    submitLoan();
                }else{
                    if(loanSubmitted){
                        ensureLocationPermission();
                    }else{
                        animationFiveView.setEnabled(false);
                        submitLoan();
                    }
                }
                break;
        }
    }

    /**
     * Auto-selects the eligible fixed-amount coupon with the largest amount and refreshes the
     * fees; it does nothing at all when coupons is null.
     */
    void refreshDiscount(){
        if(coupons!=null){
            List<CouponsInfo> coupons2 = new ArrayList<>();
            for(CouponsInfo info : coupons){
                // Grouped as (target filter) || amount == 0: a coupon is skipped if its target
                // excludes it, or if it is a percentage coupon whatever its target.
                if(info.getTarget() != null && (largeAmountSelected ? info.getTarget().equals(
                        Target.FQ) : !info.getTarget().equals(Target.SWHJ))||info.getAmount()==0){continue;}

                coupons2.add(info);
            }
            if(coupons2.size()>0){
                CouponsInfo info = coupons2.get(0);
                // The strict comparison keeps the earliest of equal amounts. Example: amounts 5,
                // 10, 10 select the first 10.
                for(CouponsInfo c2 : coupons2){
                    if(c2.getAmount()>info.getAmount()){
                        info = c2;
                    }
                }
                couponAmount = info.getAmount();
                couponRefId = info.getRefId();
                tvDiscount.setText(couponAmount + "元优惠券");
            }else{
                couponRefId = null;
                couponAmount = 0;
                tvDiscount.setText("请选择优惠券");
            }
            updateFeeDisplay();
        }
    }

    /**
     * Sends the chosen amount, term, coupon and action log as one application. With no network it
     * shows an alert and enables the button again.
     */
    void submitLoan(){
        // Recorded before the network check, so the submit action stays in the log even when this
        // attempt stops early.
        uiActions.add(AppUtils.createAction("loanQuickCtrl","","提交申请"));

        if (!AppUtils.isNetworkAvailable(getActivity())) {
            DialogUtils.showAlertDialog(getActivity(), "网络不可用", "确定", "", 0,
                    0, false, null, null);
            animationFiveView.setEnabled(true);
        } else {
            DialogUtils.showLoading(getActivity(), "提交中...");
            // The client is built from the configured host and the token stored under "cbtk".
            ApiService api = AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost),
                    PrefsUtils.getString(getActivity().getApplicationContext(), "cbtk", ""));
            EmergencyInfo loanInfo = new EmergencyInfo();
            // The defaults 1000 and 14 apply only when neither flag of a pair is set.
            int amount = 1000;
            if(smallAmountSelected){
                amount = loanInfoResponse.getSwhj().getAmounts()[0];
            }else if(largeAmountSelected){
                amount = loanInfoResponse.getSwhj().getAmounts()[1];
            }
            int day = 14;
            if(shortTermSelected){
                day = loanInfoResponse.getSwhj().getDays()[0];
            }else if(longTermSelected){
                day = loanInfoResponse.getSwhj().getDays()[1];
            }
            loanInfo.setAmount(amount);
            loanInfo.setDays(day);
            loanInfo.setCoupon(couponRefId);
            loanInfo.setMeta(uiActions);
            api.applyLoan(loanInfo).enqueue(new CookieCallBack<LoanResponse>(getActivity()) {
                @Override
                public void onResponse(Call<LoanResponse> call, Response<LoanResponse> response) {
                    super.onResponse(call, response);
                    animationFiveView.setEnabled(true);
                    DialogUtils.dismissLoading();
                    LoanResponse lr = response.body();
                    // A null body leaves loanSubmitted false, so the next tap applies again.
                    if(lr!=null){
                        loanSubmitted = true;
                        // A null or true auth-step flag opens AuthNecessaryActivity, clears the
                        // log and closes this screen; false continues with the location upload.
                        if(loanInfoResponse.getNeedAuthStepSWHJ()!=null){
                            if(loanInfoResponse.getNeedAuthStepSWHJ()){
                                startActivity(new Intent(getActivity(), AuthNecessaryActivity.class));
                                uiActions.clear();
                                getActivity().finish();
                            }else{
                                ensureLocationPermission();
                            }
                        }else{
                            startActivity(new Intent(getActivity(), AuthNecessaryActivity.class));
                            uiActions.clear();
                            getActivity().finish();
                        }

                    }

                }

                @Override
                public void onFailure(Call<LoanResponse> call, Throwable t) {
                    super.onFailure(call, t);
                    animationFiveView.setEnabled(true);
                    DialogUtils.dismissLoading();
                }
            });
        }
    }

    /**
     * Asks for coarse location when it is missing, and the answer resumes the flow in
     * onRequestPermissionsResult; with permission already granted it goes straight to
     * requestLocation.
     */
    void ensureLocationPermission(){
        PermissionHelper helper = new PermissionHelper(getActivity());
        if (!helper.hasPermission(Manifest.permission
                .ACCESS_COARSE_LOCATION)) {
            helper.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION,
                    locationRequestCode, "位置");
            showToast("请开启位置权限");
        } else {
            requestLocation();
        }
    }
    /**
     * Builds the location map from the last known fix and uploads it; a "SUCCESS" status closes
     * the screen, and any other status shows the server message or a generic failure toast.
     */
    void submitLocation(){


        if (!AppUtils.isNetworkAvailable(getActivity())) {
            DialogUtils.showAlertDialog(getActivity(), "网络不可用", "确定", "", 0,
                    0, false, null, null);
        } else {
            // Stops only when both fine and coarse permission are missing; either one is enough to
            // read the last fix.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)!=
                    PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getActivity(), "请打开位置权限", Toast.LENGTH_SHORT).show();
                return;
            }
            // Re-reads the last known fix and replaces whatever the listener stored.
            // startLocationUpdates runs on every path that leads here; it leaves locationProvider
            // empty when no provider is enabled, and then there is no fix.
            location = TextUtils.isEmpty(locationProvider) ? null : locationManager.getLastKnownLocation(locationProvider);
            locationInfo = new HashMap<>();
            if (location != null) {
                locationInfo.put("accuracy", (double) location.getAccuracy());
                locationInfo.put("latitude", location.getLatitude());
                locationInfo.put("longitude", location.getLongitude());
                locationInfo.put("speed", (double) location.getSpeed());
                PrefsUtils.putFloat(getContext(), "longitudeSign", (float)location.getLongitude());
                PrefsUtils.putFloat(getContext(), "latitudeSign", (float)location.getLatitude());
            } else {
                locationInfo.put("accuracy", 0d);
                locationInfo.put("latitude", 0d);
                locationInfo.put("longitude", 0d);
                locationInfo.put("speed", 0d);
                PrefsUtils.putFloat(getActivity(), "longitudeSign", 0.0F);
                PrefsUtils.putFloat(getActivity(), "latitudeSign", 0.0F);
            }

            DialogUtils.showLoading(getActivity(), "提交中...");
            ApiService api = AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost), PrefsUtils.getString(getActivity(),
                    "cbtk", ""));
            Call<BasicResponse> call = null;
            // The application-wide flag picks the endpoint, and both endpoints receive the same
            // map.
            if(EvleMexApplication.useAltLocationApi){
                call = api.uploadLocationAlt(locationInfo);
            }else{
                call = api.uploadLocation(locationInfo);
            }
            call.enqueue(new CookieCallBack<BasicResponse>(getActivity()) {
                @Override
                public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                    DialogUtils.dismissLoading();
                    super.onResponse(call, response);
                    BasicResponse vi = response.body();
                    if (vi != null) {

                        if (vi.getStatus().equals("SUCCESS")) {
                            getActivity().finish();
                        }else{
                            if(!TextUtils.isEmpty(vi.getMsg())){
                                showToast(vi.getMsg());
                            }else{
                                showToast("提交失败");
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<BasicResponse> call, Throwable t) {
                    DialogUtils.dismissLoading();
                    super.onFailure(call, t);
                }
            });
        }
    }
    /**
     * Picks the fee row from the flags: key "7" for the short term and "14" for the long one,
     * "500" for the small amount and "1000" for the large one. It returns at once when feeTable is
     * null.
     */
    void updateFeeDisplay(){
        if(feeTable!=null){
            // The single & on booleans evaluates both sides but gives the same result as &&.
            if(smallAmountSelected&shortTermSelected){
                FeeTableInfo feeTableInfo = feeTable.get("7").get("500");

                tvFastReviewFee.setText("快速信审费："  + feeTableInfo.getPremiumProcessFee() + "元");
                tvFee.setText("利息：" + feeTableInfo.getInterest() + "元");
                tvAccountFee.setText("账户管理费："  + feeTableInfo.getServiceFee() + "元");

                // The coupon line adds the row's rate and couponAmount. Example: rate 0 and coupon
                // 20 show "-20元".
                if((feeTableInfo.getRate()+couponAmount)>0){
                    tvRate.setText("优惠券：" + "-" + (feeTableInfo.getRate()+couponAmount) + "元");
                }else{
                    tvRate.setText("优惠券：" + (feeTableInfo.getRate()+couponAmount) + "元");
                }
                // Repayment is the amount plus the total fee minus the coupon. Example: 500 + 60 -
                // 20 shows "540元".
                tvRepayMoney.setText((loanInfoResponse.getSwhj().getAmounts()[0] + feeTableInfo.getTotalFee() - couponAmount) + "元");
            }else if(smallAmountSelected&longTermSelected){
                // Small amount, long term: the "14" row, repaid against amounts[0].
                FeeTableInfo feeTableInfo = feeTable.get("14").get("500");

                tvFastReviewFee.setText("快速信审费："  + feeTableInfo.getPremiumProcessFee() + "元");
                tvFee.setText("利息：" + feeTableInfo.getInterest() + "元");
                tvAccountFee.setText("账户管理费："  + feeTableInfo.getServiceFee() + "元");

                if((feeTableInfo.getRate()+couponAmount)>0){
                    tvRate.setText("优惠券：" + "-" + (feeTableInfo.getRate()+couponAmount) + "元");
                }else{
                    tvRate.setText("优惠券：" + (feeTableInfo.getRate()+couponAmount) + "元");
                }
                tvRepayMoney.setText((loanInfoResponse.getSwhj().getAmounts()[0] + feeTableInfo.getTotalFee() - couponAmount) + "元");

            }else if(largeAmountSelected&shortTermSelected){
                // Large amount, short term: the "7"/"1000" row, with repayment based on
                // amounts[1].
                FeeTableInfo feeTableInfo = feeTable.get("7").get("1000");

                tvFastReviewFee.setText("快速信审费："  + feeTableInfo.getPremiumProcessFee() + "元");
                tvFee.setText("利息：" + feeTableInfo.getInterest() + "元");
                tvAccountFee.setText("账户管理费："  + feeTableInfo.getServiceFee() + "元");

                if((feeTableInfo.getRate()+couponAmount)>0){
                    tvRate.setText("优惠券：" + "-"  + (feeTableInfo.getRate()+couponAmount) + "元");
                }else{
                    tvRate.setText("优惠券：" + (feeTableInfo.getRate()+couponAmount) + "元");
                }
                tvRepayMoney.setText((loanInfoResponse.getSwhj().getAmounts()[1] + feeTableInfo.getTotalFee() - couponAmount) + "元");

            }else if(largeAmountSelected&longTermSelected){
                // Large amount, long term: the "14"/"1000" row. Example: 1000 + 120 - 20 shows
                // "1100元".
                FeeTableInfo feeTableInfo = feeTable.get("14").get("1000");

                tvFastReviewFee.setText("快速信审费："  + feeTableInfo.getPremiumProcessFee() + "元");
                tvFee.setText("利息：" + feeTableInfo.getInterest() + "元");
                tvAccountFee.setText("账户管理费："  + feeTableInfo.getServiceFee() + "元");

                if((feeTableInfo.getRate()+couponAmount)>0){
                    tvRate.setText("优惠券：" + "-"  + (feeTableInfo.getRate()+couponAmount) + "元");
                }else{
                    tvRate.setText("优惠券：" + (feeTableInfo.getRate()+couponAmount) + "元");
                }
                tvRepayMoney.setText((loanInfoResponse.getSwhj().getAmounts()[1] + feeTableInfo.getTotalFee() - couponAmount) + "元");

            }

        }
    }
}
