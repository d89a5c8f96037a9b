/*
 * Shows the terms of an instalment loan taken from the hosting ChooseActivity, lets the user pick
 * a coupon and agree to the terms, then sends the loan application through BankCardService. If the
 * loan info says the application can be quick-submitted, a successful submit leads to a location
 * step. requestLocationPermission asks for coarse location, ensureLocation starts updates and
 * waits up to about ten seconds on a background thread, and submitWithLocation posts accuracy,
 * latitude, longitude and speed, using zeros when there is no fix. Otherwise the user is sent to
 * AuthNecessaryDarkcardActivity. The actions list gathers user-action records that go out as
 * metadata with the application.
 */
package com.evlemex.android.swhj.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlemex.android.swhj.AuthNecessaryDarkcardActivity;
import com.evlemex.android.swhj.ChooseActivity;
import com.evlemex.android.swhj.R;
import com.evlemex.android.swhj.callback.ChoiceCallback;
import com.evlemex.android.swhj.dto.BasicResponse;
import com.evlemex.android.swhj.dto.BcDetailInfo;
import com.evlemex.android.swhj.dto.BcLoanInfoResponse;
import com.evlemex.android.swhj.dto.CouponsInfo;
import com.evlemex.android.swhj.dto.FqDialogItemInfo;
import com.evlemex.android.swhj.dto.FqInfo;
import com.evlemex.android.swhj.dto.ListInfo;
import com.evlemex.android.swhj.dto.LoanResponse;
import com.evlemex.android.swhj.dto.SwhjLoanInfoResponse;
import com.evlemex.android.swhj.dto.Target;
import com.evlemex.android.swhj.dto.UIAction;
import com.evlemex.android.swhj.task.BankCardService;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.ApiUtils;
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
 * Handles clicks for the sign text, the next button, the fee-detail row and the coupon row through
 * one onClick switch on view id.
 */
public class BcFragment extends BasicFragment implements View.OnClickListener {
    /**
     * Inflated once and reused, so a recreated view keeps the same widgets and listeners.
     */
    View rootView;

    TextView repayCountText;
    TextView repayDayText;
    TextView totalFeeText;
    TextView needRepayText;
    TextView signText;

    ImageView feeAboutIcon;
    CheckBox signCheckBox;
    Button nextButton;
    RelativeLayout discountLayout;
    /**
     * Its bc map holds the loan figures as Integer values under keys such as amount, repayMonths,
     * repayPerMonth and daysPerMonth. Its swhj part supplies the coupon list.
     */
    SwhjLoanInfoResponse loanInfo;
    TextView discountText;
    LinearLayout feeDetailLayout;
    /**
     * Supplies the next repayment date and the quick-submit flag that decides what happens after a
     * successful loan submit.
     */
    BcLoanInfoResponse bcLoanInfo;
    LocationManager locationManager;
    private Location lastLocation;
    /**
     * Always filled with the four keys accuracy, latitude, longitude and speed before it is sent.
     * Zeros stand for no usable fix.
     */
    private Map<String, Double> locationParams;
    String provider;
    /**
     * Records of user choices and submits. They are attached to the loan request as meta and
     * cleared only when leaving for the auth screen.
     */
    public ArrayList<UIAction> actions = new ArrayList<>();
    /**
     * Must match the case in onRequestPermissionsResult, or the permission result is ignored.
     */
    private final int permissionRequestCode = 11;
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Setting lastLocation ends the polling loop in ensureLocation early, and
            // locationReady makes later calls submit without waiting.
            locationReady = true;
            lastLocation = location;
            fillLocationParams();

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {


        }

        @Override
        public void onProviderDisabled(String provider) {
            // With lastLocation null, fillLocationParams tries to restart updates on another
            // provider and falls back to zeros if none is enabled. This catch covers any other
            // exception with the same zero values.
            try {
                locationReady = true;
                lastLocation = null;
                fillLocationParams();
            } catch (Exception e) {
                locationParams = new HashMap<>();

                locationParams.put("accuracy", (double) 0);
                locationParams.put("latitude", (double) 0);
                locationParams.put("longitude", (double) 0);
                locationParams.put("speed", (double) 0);
            }


        }

    };
    /**
     * Becomes true after a fix, after the provider is disabled, or when the wait in ensureLocation
     * ends. From then on ensureLocation submits at once.
     */
    boolean locationReady = false;

    int couponAmount = 0;

    /**
     * Set after a successful loan response. A later tap on next in quick-submit mode goes straight
     * to the location step instead of applying again.
     */
    boolean submitted=false;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout's root layout params are not applied from the
        // container.
        if (rootView == null) {
            rootView = inflater.inflate(
                    R.layout.bc_layout, null);

        }
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here rather than in onCreateView, after rootView is guaranteed to
        // exist.
        fqAmountText = (TextView) rootView.findViewById(R.id.tvFqAmount);
        fqMonthText =  rootView.findViewById(R.id.tvFqMonth);
        repayCountText = rootView.findViewById(R.id.repayCount);
        repayDayText =  rootView.findViewById(R.id.repayDay);
        totalFeeText = rootView.findViewById(R.id.totalFee);
        needRepayText = rootView.findViewById(R.id.needRepay);
        signText =  rootView.findViewById(R.id.tvSign);
        feeAboutIcon = rootView.findViewById(R.id.feeAbout);
        signCheckBox =  rootView.findViewById(R.id.signCheckBox);
        nextButton = rootView.findViewById(R.id.btnNext);
        discountLayout = rootView.findViewById(R.id.discountLayout);
        discountText = rootView.findViewById(R.id.tvDiscount);
        feeDetailLayout = rootView.findViewById(R.id.feeDetail);
        // The checkbox only changes the button background. Whether the user agreed is checked
        // again in onClick from isChecked.
        signCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    nextButton.setBackgroundResource(R.drawable.btn_next_r25);
                } else {
                    nextButton.setBackgroundResource(R.drawable.btn_next_r25_disable);
                }
            }
        });
        signText.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        feeDetailLayout.setOnClickListener(this);
        discountLayout.setOnClickListener(this);


        // The host must be a ChooseActivity whose swhjLoanInfo and bcLoanInfo are already set. Any
        // other host throws ClassCastException, and a null field throws NullPointerException
        // below.
        loanInfo = ((ChooseActivity)getActivity()).swhjLoanInfo;
        bcLoanInfo=((ChooseActivity)getActivity()).bcLoanInfo;


        // repayPerMonth 900 is shown as "900元".
        repayCountText.setText(String.valueOf(loanInfo.getBc().get("repayPerMonth")) + "元");
        repayDayText.setText(ApiUtils.formatRepayDate(bcLoanInfo.getNextRepaymentDate()));
        // Each value is cast to Integer, so a non-Integer entry throws ClassCastException. For
        // example, 100 + 50 + 30 shows "180元". The fee-detail dialog computes the same total.
        totalFeeText.setText(String.valueOf((Integer) loanInfo.getBc().get("premiumProcessFee") + (Integer) loanInfo.getBc().get("interest") + (Integer)loanInfo.getBc().get("serviceFee")) + "元");
        // Total repayment is months times monthly amount. For example, 6 × 900 shows "5400元".
        needRepayText.setText((Integer) loanInfo.getBc().get("repayMonths") * (Integer) loanInfo.getBc().get("repayPerMonth") + "元");
        fqMonthText.setText( String.valueOf(loanInfo.getBc().get("repayMonths")) + " 个月");
        fqAmountText.setText( String.valueOf(loanInfo.getBc().get("amount")) + " 元");
    }
    TextView fqAmountText;
    TextView fqMonthText;
    /**
     * Loads the repayment schedule from the server and shows it in a plan dialog together with the
     * server's description. It shows a message dialog instead when there is no network.
     */
    void showRepaymentPlan() {
        if (!ApiUtils.isNetworkAvailable(getActivity())) {
            DialogUtils.showMessageDialog(getActivity(), "网络不可用", "确定", "", 0,
                    0, false, null, null);
        } else {
            DialogUtils.showLoading(getActivity(), "加载中...");
            // The base URL comes from AppConfig, and the token is the "cbtk" preference, empty if
            // it was never stored.
            BankCardService bankCardService = ApiUtils.createBankCardService(String.format(AppConfig.urlFormat, AppConfig.apiHost),
                    PrefsUtils.getString(getActivity().getApplicationContext(), "cbtk", ""));
            bankCardService.getBcDetail().enqueue(new CookieCallBack<BcDetailInfo>(getActivity()) {
                @Override
                public void onResponse(Call<BcDetailInfo> call, Response<BcDetailInfo> response) {
                    super.onResponse(call, response);
                    BcDetailInfo body = response.body();
                    // A null body, for example on an error status, skips the dialog and only
                    // removes the loading indicator.
                    if (body != null) {
                        List<BcDetailInfo.PlansBean> plans1 = body.getPlans();
                        List<FqDialogItemInfo> plans = new ArrayList<>();
                        // Each plan becomes one row: the period number on the left, the due date
                        // in the middle and the amount on the right.
                        for (BcDetailInfo.PlansBean planInfo : plans1) {
                            FqDialogItemInfo fqInfo = new FqDialogItemInfo();
                            fqInfo.setLeft((planInfo.getPeriods()) + "");
                            fqInfo.setMiddle(planInfo.getRepaymentDate());
                            fqInfo.setRight(planInfo.getRepaymentAmount() + "");
                            plans.add(fqInfo);
                        }

                        DialogUtils.showPlanDialog(getActivity(), "黑卡分期产品说明", plans, body.getDescription());
                    }
                    DialogUtils.dismissLoading();
                }

                @Override
                public void onFailure(Call<BcDetailInfo> call, Throwable t) {
                    super.onFailure(call, t);
                    DialogUtils.dismissLoading();
                }
            });
        }
    }


    @Override
    public void onDestroy() {
        // Stops updates so the listener no longer writes into this fragment after it is destroyed.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }

        super.onDestroy();
    }

    /**
     * Reports "no enabled provider" as a SecurityException, so callers handle it the same way as
     * missing permission. Updates arrive at most every 2000 ms and only after at least 10 m of
     * movement.
     */
    private void startLocationUpdates(Context context) throws SecurityException {
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        provider = chooseProvider(locationManager);
        if (TextUtils.isEmpty(provider)) {
            throw new SecurityException("provider is null");
        }

        locationManager.requestLocationUpdates(provider, 2000, 10, locationListener);

    }

    /**
     * Prefers a coarse, low-power provider. Because enabledOnly is true, it returns null when no
     * matching provider is switched on.
     */
    private String chooseProvider(LocationManager locationManager) {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        return locationManager.getBestProvider(criteria, true);
    }

    /**
     * Copies the current fix into locationParams. Without a fix it restarts updates, and if that
     * fails it stores zeros.
     */
    private void fillLocationParams() {

        if (lastLocation != null) {
            locationParams = new HashMap<>();
            locationParams.put("accuracy", (double) lastLocation.getAccuracy());
            locationParams.put("latitude", lastLocation.getLatitude());
            locationParams.put("longitude", lastLocation.getLongitude());
            locationParams.put("speed", (double) lastLocation.getSpeed());
        } else {
            try {
                startLocationUpdates(getActivity());

            } catch (SecurityException e) {
                locationParams = new HashMap<>();

                locationParams.put("accuracy", (double) 0);
                locationParams.put("latitude", (double) 0);
                locationParams.put("longitude", (double) 0);
                locationParams.put("speed", (double) 0);

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 11 is handled. Other codes fall through with no effect.
        switch (requestCode) {
            case permissionRequestCode:

            {


                // A grant continues straight into ensureLocation. A denial or empty result, such
                // as a cancelled request, shows the denied dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    ensureLocation();
                } else {
                    PermissionHelper permissionHelper = new PermissionHelper(
                            getActivity());
                    permissionHelper.showDeniedDialog("位置");
                }


                break;
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the id of the clicked view. Ids not listed here do nothing.
        switch (view.getId()) {
            case R.id.discountLayout:
                showCouponDialog();
                break;
            case R.id.tvSign:
                showRepaymentPlan();
                break;
            case R.id.feeDetail:
                // Builds four rows: the three fees and their sum. A null bc map shows nothing.
                Map bc = loanInfo.getBc();
                if (bc!=null) {
                    List<ListInfo> plans = new ArrayList<>();
                    ListInfo listInfo = new ListInfo();
                    listInfo.setLeft("快速信审费");
                    listInfo.setRight(bc.get("premiumProcessFee") + "元");

                    plans.add(listInfo);
                    listInfo = new ListInfo();
                    listInfo.setLeft("账户管理费");
                    listInfo.setRight(bc.get("serviceFee") + "元");

                    plans.add(listInfo);
                    listInfo = new ListInfo();
                    listInfo.setLeft("利息");
                    listInfo.setRight(bc.get("interest") + "元");

                    plans.add(listInfo);

                    listInfo = new ListInfo();
                    listInfo.setLeft("总计");
                    // The total is summed from the Integer values, so it matches the totalFee text
                    // set in onActivityCreated.
                    listInfo.setRight((Integer)bc.get("interest")+(Integer)bc.get("serviceFee")+(Integer)bc.get("premiumProcessFee") + "元");

                    plans.add(listInfo);
                    DialogUtils.showListDialog(getActivity(),"黑卡分期息费", plans,true,null);
                }
                break;
            case R.id.btnNext:
                // The user must tick the agreement box before anything is submitted.
                if (!signCheckBox.isChecked()) {
                    showMessage("请同意5000分期产品说明");
                } else {
                    // In quick-submit mode the first tap applies for the loan. After a successful
                    // apply, further taps only retry the location step, for example after a
                    // permission denial or a failed location submit.
                    if (bcLoanInfo.isCanBeQuickSubmit()) {
                        if (!submitted){
                            // The button stays disabled while the request is in flight. The
                            // network check and both callbacks in submitLoan enable it again.
                            nextButton.setEnabled(false);

                            submitLoan();
                        }
                        else {

                            requestLocationPermission();

                        }
                    } else {
                        nextButton.setEnabled(false);

                        submitLoan();
                    }
                }

                break;
        }
    }
    /**
     * Reference of the chosen coupon sent with the application. null means no coupon.
     */
    String refId;

    /**
     * Lists the FQ coupons with a leading "无" row for removing the choice, and updates refId,
     * couponAmount and the discount text from the user's pick.
     */
    void showCouponDialog() {
        final List<ListInfo> couponList = new ArrayList<>();

        List<CouponsInfo> coupons = loanInfo.getSwhj().getCoupons();
        // The "无" row is added first whenever any coupon exists, so it is always at index 0 of the
        // choices.
        if (coupons != null) {
            if (coupons.size()>0) {
                ListInfo listInfo=new ListInfo();
                listInfo.setLeft("无");
                listInfo.setRight("取消优惠券");
                couponList.add(listInfo);
            }

            for (CouponsInfo info : coupons) {
                if (info.getTarget() != null) {
                    // Only coupons targeted at FQ are offered. Coupons with other or null targets
                    // are skipped.
                    if (info.getTarget() == Target.FQ) {
                        ListInfo couponInfo = new ListInfo();

                        // An amount of 0 marks a percent coupon, which is labelled with its
                        // percent followed by "折".
                        if (info.getAmount() != 0) {
                            couponInfo.setAmount(info.getAmount());
                            couponInfo.setLeft(info.getAmount() + "元优惠券");
                        } else {
                            couponInfo.setPercent(info.getPercent());
                            couponInfo.setLeft(info.getPercent() + "折");
                        }
                        couponInfo.setRefId(info.getRefId());
                        couponInfo.setRight("到期日:" + ApiUtils.formatDate(info.getEndDate()));
                        couponList.add(couponInfo);
                    }
                }
            }
        }
        // A size above 1 means at least one FQ coupon besides the "无" row. If coupons exist but
        // none are FQ, the size is 1 and the "无" alert is shown.
        if (couponList.size() > 1) {
            DialogUtils.showChoiceDialog(getActivity(), "优惠券", couponList, true, false, new ChoiceCallback() {
                @Override
                public void onChoose(String index) {
                    // The callback passes the chosen position as a string. An empty string means
                    // nothing was chosen and leaves the state unchanged.
                    if (!TextUtils.isEmpty(index)) {
                        int i = Integer.parseInt(index);
                        String left = couponList.get(i).getLeft();
                        // The kind of the row is detected from its label text: "无" for removal,
                        // "折" for percent, and anything else for amount.
                        if (left.contains("无")) {
                            refId = null;
                            couponAmount = 0;
                            discountText.setText("请选择优惠券");
                        } else {
                            if (left.contains("折")) {
                                couponAmount = 0;
                                // Drops the trailing "折" character. For example, the label "8折"
                                // gives "8", which is shown again as "8折" and recorded in actions.
                                String substring = left.substring(0, left.length() - 1);
                                discountText.setText(substring + "折");
                                refId = couponList.get(i).getRefId();
                                actions.add(ApiUtils.createAction("loanBCCtrl",
                                        substring + "折", "选择优惠券"));
                            } else {
                                // Amount coupons keep their amount in couponAmount. Percent
                                // coupons reset it to 0.
                                couponAmount = couponList.get(i).getAmount();
                                discountText.setText(couponAmount + "元优惠券");
                                refId = couponList.get(i).getRefId();
                                actions.add(ApiUtils.createAction("loanBCCtrl",
                                        couponAmount + "元", "选择优惠券"));
                            }
                        }
                    }
                }
            });
        } else {
            DialogUtils.showAlertDialog(getActivity(), "", "无", "确定", "", 0,
                    0, false, null, null);
        }
    }

    /**
     * Sends the loan application with the amount, coupon, total days and collected actions. On
     * success it either leaves for the auth screen or starts the location step.
     */
    void submitLoan() {
        // The submit record is added before the network check, so every tap, including retries,
        // adds one more entry.
        actions.add(ApiUtils.createAction("loanBCCtrl",
                "", "提交申请"));

        if (!ApiUtils.isNetworkAvailable(getActivity())) {
            DialogUtils.showMessageDialog(getActivity(), "网络不可用", "确定", "", 0,
                    0, false, null, null);
            nextButton.setEnabled(true);
        } else {
            DialogUtils.showLoading(getActivity(), "提交中...");
            BankCardService bankCardService = ApiUtils.createBankCardService(String.format(AppConfig.urlFormat, AppConfig.apiHost),
                    PrefsUtils.getString(getActivity().getApplicationContext(), "cbtk", ""));
            FqInfo info = new FqInfo();
            // Days are daysPerMonth times repayMonths. For example, 30 × 6 gives 180.
            info.setAmount((Integer)loanInfo.getBc().get("amount"));
            info.setCoupon(refId);

            int dayPerMonth=(Integer)loanInfo.getBc().get("daysPerMonth");
            info.setDays(dayPerMonth*(Integer)loanInfo.getBc().get("repayMonths"));
            info.setMeta(actions);
            bankCardService.applyLoan(info).enqueue(new CookieCallBack<LoanResponse>(getActivity()) {
                @Override
                public void onResponse(Call<LoanResponse> call, Response<LoanResponse> response) {
                    super.onResponse(call, response);
                    LoanResponse body = response.body();
                    // The button is enabled again on any response, so a failed submit can be
                    // retried.
                    nextButton.setEnabled(true);
                    DialogUtils.dismissLoading();
                    // Only a 200 status with a body counts as success. Any other response just
                    // ends the loading state.
                    if (response.code() == 200) {
                        if (body != null) {

                            submitted=true;
                            // Without quick submit, the user goes to the auth screen marked with
                            // bc=true, the actions are cleared and the host activity closes.
                            if (!bcLoanInfo.isCanBeQuickSubmit()){

                                Intent intent = new Intent(getActivity(),
                                    AuthNecessaryDarkcardActivity.class);
                            intent.putExtra("bc",true);
                            startActivity(intent);
                                BcFragment.this.actions.clear();

                                getActivity().finish();
                            }else {

                                requestLocationPermission();

                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<LoanResponse> call, Throwable t) {
                    super.onFailure(call, t);
                    nextButton.setEnabled(true);
                    DialogUtils.dismissLoading();
                }
            });
        }
    }

    /**
     * Submits the location once it is ready. Otherwise it starts updates, waits up to about ten
     * seconds on a background thread, and then submits whatever is known.
     */
    void ensureLocation() {


        // A fix already received, a disabled provider or a finished earlier wait lets the submit
        // happen immediately.
        if (locationReady) {


            submitWithLocation();
        } else {
            try {
                startLocationUpdates(getActivity());


            } catch (SecurityException e) {
                // Without either location permission it only shows a toast and returns before the
                // wait starts.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(), "请打开位置权限", Toast.LENGTH_SHORT).show();
                    return;
                }

                // With no chosen provider there is nothing to query, so the params fall back to
                // zeros.
                lastLocation = TextUtils.isEmpty(provider) ? null : locationManager.getLastKnownLocation(provider);

                locationParams = new HashMap<>();

                if (lastLocation != null) {
                    locationParams.put("accuracy", (double) lastLocation.getAccuracy());
                    locationParams.put("latitude", lastLocation.getLatitude());
                    locationParams.put("longitude", lastLocation.getLongitude());
                    locationParams.put("speed", (double) lastLocation.getSpeed());
                } else {

                    locationParams.put("accuracy", (double) 0);
                    locationParams.put("latitude", (double) 0);
                    locationParams.put("longitude", (double) 0);
                    locationParams.put("speed", (double) 0);
                }


            }

            // Created on the calling UI thread, so handleMessage and submitWithLocation run there
            // and can touch views and dialogs.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    DialogUtils.dismissLoading();
                    // The screen may have closed during the wait.
                    if (getActivity() != null) {
                        submitWithLocation();
                    }


                }
            };
            DialogUtils.showLoading(getActivity(), "定位中,请稍后...");
            // Wait up to ten seconds for a location fix, then submit
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int i = 0;
                        // Polls once a second and stops early when the listener delivers a fix.
                        // With no fix it gives up after 10 checks, roughly ten seconds.
                        while (lastLocation == null && i < 10) {
                            i += 1;
                            Thread.sleep(1000);
                        }
                        // Marks location as settled, so the next call to ensureLocation submits
                        // without waiting again.
                        locationReady = true;

                        handler.sendEmptyMessage(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            showMessage("定位中,请稍后...");
        }
    }

    /**
     * Checks only the coarse permission. If it is missing, it asks for it and returns, and a grant
     * comes back through onRequestPermissionsResult into ensureLocation.
     */
    void requestLocationPermission() {
        PermissionHelper permissionHelper = new PermissionHelper(
                getActivity());
        boolean isAllGranted = permissionHelper.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (!isAllGranted) {
            permissionHelper.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION,
                    permissionRequestCode, "位置");
            showMessage("请开启位置权限");
            return;
        }
        ensureLocation();
    }

    /**
     * Posts the latest known location and closes the host activity when the server accepts it or
     * returns a parseable error.
     */
    void submitWithLocation() {

        if (!ApiUtils.isNetworkAvailable(getActivity())) {
            DialogUtils.showMessageDialog(getActivity(), "网络不可用", "确定", "", 0,
                    0, false, null, null);
        } else {
            // Either fine or coarse permission is enough. With neither, only a toast is shown and
            // nothing is sent.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getActivity(), "请打开位置权限", Toast.LENGTH_SHORT).show();

                return;


            }

            // Reads the provider's last known location at submit time instead of relying only on
            // the listener's value. With no provider it sends zeros.
            lastLocation = TextUtils.isEmpty(provider) ? null : locationManager.getLastKnownLocation(provider);

            locationParams = new HashMap<>();
            if (lastLocation != null) {
                locationParams.put("accuracy", (double) lastLocation.getAccuracy());
                locationParams.put("latitude", lastLocation.getLatitude());
                locationParams.put("longitude", lastLocation.getLongitude());
                locationParams.put("speed", (double) lastLocation.getSpeed());
            } else {

                locationParams.put("accuracy", (double) 0);
                locationParams.put("latitude", (double) 0);
                locationParams.put("longitude", (double) 0);
                locationParams.put("speed", (double) 0);
            }


            DialogUtils.showLoading(getActivity(), "提交中...");
            BankCardService bankCardService = ApiUtils.createBankCardService(String.format(AppConfig.urlFormat, AppConfig.apiHost),
                    PrefsUtils.getString(getActivity(), "cbtk", ""));

            bankCardService.submitLocation(locationParams).enqueue(new CookieCallBack<BasicResponse>(
                    getActivity()) {
                @Override
                public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {

                    DialogUtils.dismissLoading();


                    // When the error body parses into a response, the activity is closed without
                    // showing the error.
                    if (response.errorBody() != null) {
                        if (response.errorBody().byteStream() != null) {
                            BasicResponse errorMsg = ApiUtils.parseError(
                                    response.errorBody().byteStream());
                            if (errorMsg != null) {

                                getActivity().finish();
                                return;
                            }
                        }
                    }
                    BasicResponse body = response.body();
                    if (body != null) {
                        // Status "SUCCESS" closes the activity. Any other status shows the
                        // server's message, or "提交失败" when that message is empty.
                        if (body.getStatus().equals("SUCCESS")) {
                            getActivity().finish();
                        } else {
                            String msg = "提交失败";
                            if (!TextUtils.isEmpty(body.getMsg())) {
                                msg = body.getMsg();

                                showMessage(msg);
                                return;
                            }

                            showMessage(msg);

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
}
