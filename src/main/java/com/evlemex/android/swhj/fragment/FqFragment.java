/*
 * Runs the confirmation screen for a small installment loan. It fills a fee summary from the host
 * activity's loan data, lets the user pick a coupon and submits the application. Depending on a
 * server-provided auth flag, it then either opens an authentication screen or collects and uploads
 * the device location before closing. The next button calls submitLoan, whose success callback
 * picks the next step. The location path runs checkPermissionAndLocate, then locate (directly or
 * from the permission callback), then uploadLocation; the listener, a polling thread and
 * uploadLocation all write the shared lastLocation, locationParams and locationReady fields.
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

import com.evlemex.android.swhj.AuthNecessaryActivity;
import com.evlemex.android.swhj.ChooseActivity;
import com.evlemex.android.swhj.R;
import com.evlemex.android.swhj.callback.SelectCallback;
import com.evlemex.android.swhj.dto.BasicResponse;
import com.evlemex.android.swhj.dto.CouponsInfo;
import com.evlemex.android.swhj.dto.FqDetailInfo;
import com.evlemex.android.swhj.dto.FqDialogItemInfo;
import com.evlemex.android.swhj.dto.FqInfo;
import com.evlemex.android.swhj.dto.FqItemInfo;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class FqFragment extends BasicFragment implements View.OnClickListener{


    /**
     * Kept across view recreations so onCreateView inflates the layout only once and later calls
     * return the same view tree.
     */
    View rootView;
    Button nextButton;
    CheckBox signCheckBox;
    /**
     * Taken from the host ChooseActivity; its getFq() map supplies every amount shown here and
     * sent in the loan request.
     */
    SwhjLoanInfoResponse loanInfo;
    TextView fqAmountText;
    TextView fqMonthText;
    TextView repayCountText;
    TextView repayDayText;
    TextView discountText;
    TextView totalFeeText;
    TextView needRepayText;
    TextView signText;
    ImageView feeAboutIcon;
    LinearLayout feeDetailLayout;
    RelativeLayout discountLayout;
    /**
     * Reference id of the chosen coupon, sent with the loan; null when no coupon is chosen or "无"
     * was picked.
     */
    String couponRefId;
    /**
     * Log of user steps (coupon choices, submit presses) sent as loan metadata; it is cleared only
     * when the flow moves to the auth screen, so repeated submits resend earlier entries.
     */
    public ArrayList<UIAction> actions = new ArrayList<>();
    LocationManager locationManager ;
    String locationProvider;
    /**
     * Request code matched in onRequestPermissionsResult to route the coarse location permission
     * result back into locate().
     */
    private final int locationRequestCode = 11;
    /**
     * Parameters for the location upload (accuracy, latitude, longitude, speed); every path that
     * builds it sets all four keys, with 0.0 for each when no location is known.
     */
    private Map<String, Double> locationParams;
    /**
     * Once true, locate() skips starting updates and uploads at once; it is set by a fix, by a
     * disabled provider, or by the end of the polling wait, even if no fix arrived.
     */
    boolean locationReady =false;
    private Location lastLocation;
    /**
     * Amount of a fixed-value coupon; 0 for no coupon or for a discount-rate coupon.
     */
    int discountAmount = 0;
    /**
     * Set after a successful loan response so a later next-button press, when auth is not
     * required, retries only the location step instead of resubmitting.
     */
    boolean loanSubmitted =false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The null check reuses the earlier view tree; it is inflated without a parent, so the
        // container's layout params are not applied.
        if(rootView==null){
            rootView = inflater.inflate(R.layout.fq_layout,null);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The view lookups below rely on rootView, which onCreateView has already set.
        super.onActivityCreated(savedInstanceState);

        fqAmountText = (TextView) rootView.findViewById(R.id.tvFqAmount);
        fqMonthText = (TextView)rootView.findViewById(R.id.tvFqMonth);
        repayCountText= (TextView)rootView.findViewById(R.id.repayCount);
        repayDayText = (TextView)rootView.findViewById(R.id.repayDay);
        totalFeeText = (TextView)rootView.findViewById(R.id.totalFee);
        needRepayText = (TextView)rootView.findViewById(R.id.needRepay);
        signText = (TextView)rootView.findViewById(R.id.tvSign);
        feeAboutIcon = (ImageView)rootView.findViewById(R.id.feeAbout);
        signCheckBox = (CheckBox)rootView.findViewById(R.id.signCheckBox);
        nextButton = (Button)rootView.findViewById(R.id.btnNext);
        discountLayout = (RelativeLayout)rootView.findViewById(R.id.discountLayout);
        discountText = (TextView)rootView.findViewById(R.id.tvDiscount);
        feeDetailLayout = (LinearLayout)rootView.findViewById(R.id.feeDetail);
        // The checkbox only changes the button's look; the actual agreement check happens in
        // onClick for btnNext.
        signCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    nextButton.setBackgroundResource(R.drawable.btn_next_r25);
                }else{
                    nextButton.setBackgroundResource(R.drawable.btn_next_r25_disable);
                }
            }
        });

        signText.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        feeDetailLayout.setOnClickListener(this);
        discountLayout.setOnClickListener(this);

        // Assumes the host is a ChooseActivity and its loanInfo is set; the casts below also
        // require the fq map values to be Integer, or they throw.
        loanInfo = ((ChooseActivity)getActivity()).loanInfo;
        repayCountText.setText(loanInfo.getFq().get("repayPerMonth") +"元");
        repayDayText.setText(AppUtils.formatRepaymentDate(loanInfo.getNextFQRepaymentDate()));
        // The three Integer casts are added as numbers before the string is appended, because
        // evaluation runs left to right; e.g. premiumProcessFee 30, interest 20, serviceFee 50
        // gives "100元", not "302050元".
        totalFeeText.setText((Integer)loanInfo.getFq().get("premiumProcessFee")+(Integer)loanInfo.getFq().get("interest")+(Integer)loanInfo.getFq().get("serviceFee")+"元");
        // Total repayment is the monthly amount times the number of months; e.g. 350 per month
        // over 3 months shows "1050元".
        needRepayText.setText(String.valueOf((Integer)loanInfo.getFq().get("repayPerMonth")*(Integer)loanInfo.getFq().get("repayMonths"))+"元");
        fqMonthText.setText(loanInfo.getFq().get("repayMonths") +" 个月");
        fqAmountText.setText(loanInfo.getFq().get("amount") +" 元");
    }

    /**
     * 展示小分期详情
     */
     void showFqDetail(){
         // Checks the network first so no loading dialog is left open when offline.
         if(!AppUtils.isNetworkAvailable(getActivity())){//检查网络
             DialogUtils.showMessageDialog(getActivity(),"网络不可用","确定","",0,0,false,null,null);
             return ;
         }

        DialogUtils.showLoading(getActivity(),"加载中...");

        // Each request builds a fresh ApiService from the configured host and the "cbtk"
        // preference value.
        final ApiService apiService = AppUtils.createApiService(String.format(AppConfig.urlFormat,AppConfig.apiHost),PrefsUtils.getString(getActivity().getApplicationContext(), "cbtk", ""));

        apiService.getFqDetail().enqueue(new CookieCallBack<FqDetailInfo>(getActivity()) {
            @Override
            public void onResponse(Call<FqDetailInfo> call, Response<FqDetailInfo> response) {
                super.onResponse(call,response);
                FqDetailInfo info = response.body();
                // A null body (e.g. an error status) skips the dialog, but the loading dialog is
                // still dismissed below.
                if(info!=null){
                    Map<String, FqItemInfo> list = info.getData();
                    // Turns each map entry into one dialog row (number, time, money) in the map's
                    // iteration order.
                    Iterator iterator = list.keySet().iterator();
                    List<FqDialogItemInfo> fqDialogItemInfoList = new ArrayList<FqDialogItemInfo>();
                    while (iterator.hasNext()){
                        FqDialogItemInfo item = new FqDialogItemInfo();
                        FqItemInfo fqItemInfo = list.get(iterator.next());
                        item.setLeft(""+fqItemInfo.getNum());
                        item.setMiddle(fqItemInfo.getTime());
                        item.setRight(""+fqItemInfo.getMoney());

                        fqDialogItemInfoList.add(item);
                    }
                    DialogUtils.showFqDetailDialog(getActivity(),"小分期产品说明",fqDialogItemInfoList,info.getDescription());
                }
                DialogUtils.dismissLoading();
            }

            @Override
            public void onFailure(Call<FqDetailInfo> call, Throwable t) {
                super.onFailure(call, t);
                DialogUtils.dismissLoading();
            }
        });
    }

    /**
     * 開始定位
     * @throws SecurityException 無權限
     */
    private void startLocationUpdates(Context context) throws SecurityException {
        // Creates the manager lazily so repeated calls reuse it; onDestroy removes the listener
        // from this same instance.
        if(locationManager == null){
            locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        }
        locationProvider = chooseProvider(locationManager);
        // chooseProvider returns null or empty when no enabled provider matches; this is raised as
        // a SecurityException so callers handle it along with the permission failure that
        // requestLocationUpdates can throw.
        if(TextUtils.isEmpty(locationProvider)){
            throw  new SecurityException("provider is null");
        }
        // Asks for fixes no more often than every 2000 ms and only after at least 10 m of
        // movement; they arrive in locationListener.
        locationManager.requestLocationUpdates(locationProvider,2000,10,locationListener);
    }

    private String chooseProvider(LocationManager locationManager){
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);//粗略精度
        criteria.setAltitudeRequired(false);//不要求海拔
        criteria.setBearingRequired(false);//不要求方位
        criteria.setCostAllowed(true);//允許產生資費
        criteria.setPowerRequirement(Criteria.POWER_LOW);//低功耗
        // The true argument limits the choice to providers that are currently enabled, so the
        // result can be null when location is switched off.
        return locationManager.getBestProvider(criteria,true);
    }


    /**
     * 刷新位置參數
     */
    private void refreshLocationParams(){
        // With a fix, copies its four values; without one, it restarts updates and falls back to
        // zeros only if that throws.
        if(lastLocation!=null){
            locationParams = new HashMap<String, Double>();
            locationParams.put("accuracy",(double)lastLocation.getAccuracy());
            locationParams.put("latitude",lastLocation.getLatitude());
            locationParams.put("longitude",lastLocation.getLongitude());
            locationParams.put("speed",(double)lastLocation.getSpeed());
        }else{
            try{
                startLocationUpdates(getActivity());
            }catch (SecurityException se){
                //到这里说明手机可能存在其他问题
                locationParams = new HashMap<String, Double>();
                locationParams.put("accuracy",0.0);
                locationParams.put("latitude",0.0);
                locationParams.put("longitude",0.0);
                locationParams.put("speed",0.0);
            }
        }
    }

    /**
     * 位置監聽
     */
    private final LocationListener locationListener = new LocationListener() {
        // Each fix marks location ready, stores the fix and rebuilds locationParams, so a polling
        // wait in locate() ends early.
        @Override
        public void onLocationChanged(Location location) {
            locationReady = true;
            lastLocation = location;
            refreshLocationParams();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {
            // A disabled provider still counts as ready so the flow can go on;
            // refreshLocationParams then tries to restart updates, and zeros are used if anything
            // throws.
            try{
                locationReady =true;
                lastLocation = null;
                refreshLocationParams();
            }catch (Exception e){
                locationParams = new HashMap<String, Double>();
                locationParams.put("accuracy",0.0);
                locationParams.put("latitude",0.0);
                locationParams.put("longitude",0.0);
                locationParams.put("speed",0.0);
            }
        }
    };

    /**
     *  权限回调处理
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case locationRequestCode:
                // An empty grantResults (e.g. an interrupted request) counts as denied.
                if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){//允许
                    locate();
                }else{//禁止
                    PermissionHelper permissionHelper = new PermissionHelper(getActivity());
                    permissionHelper.showDeniedDialog("位置");
                }
                break;
            default:
                break;
        }


    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Routes taps from the four views given this fragment as their listener in
        // onActivityCreated.
        switch (v.getId()){
            case R.id.tvSign:
                showFqDetail();
                break;
            case R.id.feeDetail:
                Map<String,Object> feeDetailInfo = loanInfo.getFq();
                // The dialog rows repeat the same three fees plus their numeric sum, computed as
                // on the summary line.
                if(feeDetailInfo!=null){
                    List<ListInfo> list = new ArrayList<ListInfo>();

                    ListInfo item = new ListInfo();
                    item.setLeft("快速信审费");
                    item.setRight(feeDetailInfo.get("premiumProcessFee")+"元");
                    list.add(item);

                    item = new ListInfo();
                    item.setLeft("账户管理费");
                    item.setRight(feeDetailInfo.get("serviceFee")+"元");
                    list.add(item);

                    item = new ListInfo();
                    item.setLeft("利息");
                    item.setRight(feeDetailInfo.get("interest")+"元");
                    list.add(item);

                    item = new ListInfo();
                    item.setLeft("总计");
                    item.setRight((Integer)feeDetailInfo.get("premiumProcessFee")+(Integer)feeDetailInfo.get("interest")+(Integer)feeDetailInfo.get("serviceFee")+"元");
                    list.add(item);
                    DialogUtils.showListDialog(getActivity(),"小分期息费",list,true,null);
                }
                break;
            case R.id.discountLayout:
                showCouponDialog();
                break;
            case R.id.btnNext:
                // The agreement checkbox must be ticked before anything is submitted.
                if(!signCheckBox.isChecked()){
                    showToast("请同意小分期产品说明");
                    return;
                }
                // A null or true auth flag always submits the loan. When the flag is false, the
                // first press submits and the success callback goes on to locating, while a press
                // after a successful submit only retries the location step.
                if((loanInfo.getNeedAuthStepFQ()==null) || loanInfo.getNeedAuthStepFQ()) {
                    // The button stays disabled while the request is in flight; submitLoan
                    // re-enables it on every outcome.
                    nextButton.setEnabled(false);
                    submitLoan();
                }else{
                    if(!loanSubmitted){
                        nextButton.setEnabled(false);
                        submitLoan();
                    }else
                        checkPermissionAndLocate();
                }

                break;
        }
    }

    /**
     * 显示优惠券选择对话框
     */
    void showCouponDialog(){
        // Row 0 is always the "无" entry for clearing the coupon, followed by one row for each
        // coupon aimed at the installment product.
        final List<ListInfo> items = new ArrayList<ListInfo>();
        List<CouponsInfo> discounts = loanInfo.getSwhj().getCoupons();
        if(discounts!=null && discounts.size()>0){
            ListInfo listInfo = new ListInfo();
            listInfo.setLeft("无");
            listInfo.setRight("取消优惠券");
            items.add(listInfo);

            for(CouponsInfo info:discounts){
                if(info.getTarget()!=null && info.getTarget()==Target.FQ){
                    listInfo = new ListInfo();
                    // A non-zero amount marks a fixed-value coupon; otherwise the coupon is shown
                    // as a discount rate with the "折" suffix.
                    if(info.getAmount()!=0){
                        listInfo.setAmount(info.getAmount());
                        listInfo.setLeft(info.getAmount()+"元优惠券");
                    }else{
                        listInfo.setPercent((info.getPercent()));
                        listInfo.setLeft(info.getPercent()+"折");
                    }
                    listInfo.setRefId(info.getRefId());
                    listInfo.setRight("到期日:"+AppUtils.formatExpiryDate(info.getEndDate()));
                    items.add(listInfo);
                }
            }
        }
        // More than one row means at least one installment coupon exists besides "无"; with no
        // coupons the list is empty and a plain "无" message is shown instead.
        if(items.size()>1) {
            DialogUtils.showSelectDialog(getActivity(), "优惠券", items, true, false, new SelectCallback() {
                @Override
                public void onSelect(String selectIndex) {
                    // The callback gives the chosen row index as a string; empty means nothing was
                    // picked and the current choice is kept.
                    if (!TextUtils.isEmpty(selectIndex)) {
                        int selected = Integer.parseInt(selectIndex);
                        String discoutStr = items.get(selected).getLeft();
                        // The row type is told apart by its label text: "无" clears the coupon, a
                        // label ending in "折" is a rate coupon, and anything else is a fixed
                        // amount.
                        if (discoutStr.contains("无")) {
                            couponRefId = null;
                            discountAmount = 0;
                            discountText.setText(("请选择优惠券"));
                        } else {
                            if (!discoutStr.contains("折")) {
                                discountAmount = items.get(selected).getAmount();
                                discountText.setText((discountAmount + "元优惠券"));
                                couponRefId = items.get(selected).getRefId();

                                actions.add(AppUtils.createAction("loanFQCtrl", discountAmount + "元", "选择优惠券"));
                            } else {
                                discountAmount = 0;
                                // Drops the trailing "折" from the label to get the rate text for
                                // the display and the action log.
                                discoutStr = discoutStr.substring(0, discoutStr.length() - 1);
                                discountText.setText((discoutStr + "折"));
                                couponRefId = items.get(selected).getRefId();

                                actions.add(AppUtils.createAction("loanFQCtrl", discoutStr + "折", "选择优惠券"));
                            }
                        }
                    }
                }
            });
        }else{
            DialogUtils.showTitledMessageDialog(getActivity(),"","无","确定","",0,0,false,null,null);
        }
        }

    /**
     * 提交借款
     */
    void submitLoan(){
        // The submit step is logged before the network check, so an offline attempt still adds an
        // entry.
        actions.add(AppUtils.createAction("loanFQCtrl", "", "提交申请"));
        if(!AppUtils.isNetworkAvailable(getActivity())){//检查网络
            DialogUtils.showMessageDialog(getActivity(),"网络不可用","确定","",0,0,false,null,null);
            // Re-enables the button that onClick disabled, since no request will run.
            nextButton.setEnabled(true);
            return ;
        }

        DialogUtils.showLoading(getActivity(),"提交中...");

        final ApiService apiService = AppUtils.createApiService(String.format(AppConfig.urlFormat,AppConfig.apiHost),PrefsUtils.getString(getActivity().getApplicationContext(), "cbtk", ""));
        FqInfo info = new FqInfo();
        info.setAmount((Integer)loanInfo.getFq().get("amount"));
        info.setCoupon(couponRefId);
        // Loan length in days is days per month times months; e.g. 30 × 3 gives 90.
        int daysPerMonth = (Integer)loanInfo.getFq().get("daysPerMonth");
        info.setDays(daysPerMonth*((Integer)loanInfo.getFq().get("repayMonths")));
        info.setMeta(actions);

        apiService.applyFqLoan(info).enqueue(new CookieCallBack<LoanResponse>(getActivity()) {
            @Override
            public void onResponse(Call<LoanResponse> call, Response<LoanResponse> response) {

                super.onResponse(call, response);
                LoanResponse info = response.body();
                // Runs on any response so the button can be pressed again; a null body leaves the
                // screen as it is.
                nextButton.setEnabled(true);
                DialogUtils.dismissLoading();
                if(info!=null){
                    loanSubmitted =true;
                    // A null or true auth flag sends the user to AuthNecessaryActivity with "fq"
                    // set and closes this screen; false starts the location step instead.
                    if(loanInfo.getNeedAuthStepFQ()!=null) {
                        if(loanInfo.getNeedAuthStepFQ()){
                            Intent intent = new Intent(getActivity(), AuthNecessaryActivity.class);
                            intent.putExtra("fq",true);
                            startActivity(intent);
                            actions.clear();
                            getActivity().finish();
                        }else{
                            checkPermissionAndLocate();
                        }
                    }else {
                        Intent intent = new Intent(getActivity(), AuthNecessaryActivity.class);
                        intent.putExtra("fq",true);
                        startActivity(intent);
                        actions.clear();
                        getActivity().finish();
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

    /**
     * 主动触发定位
     */
    void locate(){
        // Once ready, uploads at once; otherwise starts updates and waits on a background thread
        // for a fix.
        if(locationReady){
            uploadLocation();
        }else{
            try{
                startLocationUpdates(getActivity());
            }catch (SecurityException se){
                // Reached when no provider is enabled or location updates were refused; the flow
                // stops only if neither fine nor coarse permission is held.
                if(ActivityCompat.checkSelfPermission(getActivity(),
                        android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        &&
                        ActivityCompat.checkSelfPermission(getActivity(),
                                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(getActivity(),"请打开位置权限",Toast.LENGTH_SHORT).show();
                    return;
                }
                // With permission held, falls back to the provider's last known fix, which may
                // also end the polling loop below at once.
                lastLocation = TextUtils.isEmpty(locationProvider) ? null : locationManager.getLastKnownLocation(locationProvider);
                locationParams = new HashMap<String, Double>();
                if(lastLocation!=null){
                    locationParams.put("accuracy",(double)lastLocation.getAccuracy());
                    locationParams.put("latitude",lastLocation.getLatitude());
                    locationParams.put("longitude",lastLocation.getLongitude());
                    locationParams.put("speed",(double)lastLocation.getSpeed());
                }else{
                    //到这里说明手机可能存在其他问题
                    locationParams.put("accuracy",0.0);
                    locationParams.put("latitude",0.0);
                    locationParams.put("longitude",0.0);
                    locationParams.put("speed",0.0);
                }

            }
            // The Handler binds to the calling thread's looper (the UI thread here), so the upload
            // runs on the main thread after the background wait ends.
            final Handler handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    DialogUtils.dismissLoading();
                    // The screen may have closed during the wait.
                    if (getActivity() != null) {
                        uploadLocation();
                    }
                }
            };
            DialogUtils.showLoading(getActivity(),"定位中,请稍后...");
           // Polls lastLocation once a second for at most 10 tries (about 10 s), then marks
           // location ready and signals the handler whether or not a fix arrived.
           new Thread(new Runnable() {
               @Override
               public void run() {
                   try{
                       int count = 0;
                       while (lastLocation==null && count <10){
                           count++;
                           Thread.sleep(1000);
                       }
                       locationReady =true;
                       handler.sendEmptyMessage(1);
                   }catch (InterruptedException e){
                       e.printStackTrace();
                   }
               }
           }).start();
            showToast("定位中,请稍后...");
        }

    }

    /**
     * 检查权限,并触发定位
     */
    void checkPermissionAndLocate(){
        PermissionHelper helper = new PermissionHelper(getActivity());
        // Only coarse permission is checked; without it the system request is shown, and the
        // result comes back through onRequestPermissionsResult, which calls locate() on grant.
        boolean haveLocationPermission = helper.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        if(!haveLocationPermission){//位置权限
            helper.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION,locationRequestCode,"位置");
            showToast("请开启位置权限");
        }else{
            locate();
        }
    }

    /**
     * 上传位置信息
     */
    void uploadLocation() {
        // Checks the network before the permission check and loading dialog so no spinner is left
        // open when offline.
        if(!AppUtils.isNetworkAvailable(getActivity())){//檢查網络
            DialogUtils.showMessageDialog(getActivity(),"网络不可用","确定","",0,0,false,null,null);
            return ;
        }

        if(ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                &&
                ActivityCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED){
            Toast.makeText(getActivity(),"请打开位置权限",Toast.LENGTH_SHORT).show();
            return;
        }
        // Re-reads the provider's last known fix, replacing whatever the listener stored; with no
        // provider or no fix, zeros are sent.
        lastLocation = TextUtils.isEmpty(locationProvider) ? null : locationManager.getLastKnownLocation(locationProvider);
        locationParams = new HashMap<String, Double>();
        if(lastLocation!=null){
            locationParams.put("accuracy",(double)lastLocation.getAccuracy());
            locationParams.put("latitude",lastLocation.getLatitude());
            locationParams.put("longitude",lastLocation.getLongitude());
            locationParams.put("speed",(double)lastLocation.getSpeed());
        }else{
            //到这里说明手机可能存在其他问题
            locationParams.put("accuracy",0.0);
            locationParams.put("latitude",0.0);
            locationParams.put("longitude",0.0);
            locationParams.put("speed",0.0);
        }

        DialogUtils.showLoading(getActivity(),"提交中...");
        ApiService apiService = AppUtils.createApiService(String.format(AppConfig.urlFormat,AppConfig.apiHost), PrefsUtils.getString(getActivity(),"cbtk",""));
        apiService.uploadLocation(locationParams).enqueue(new CookieCallBack<BasicResponse>(getActivity()) {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                DialogUtils.dismissLoading();
                // A parseable error body closes the screen at once, without showing the server
                // message.
                if(response.errorBody()!=null && response.errorBody().byteStream()!=null) {
                    BasicResponse errorResponse =
                            AppUtils.parseErrorResponse(response.errorBody().byteStream());
                    if(errorResponse!=null){
                        getActivity().finish();
                        return ;
                    }
                }
                BasicResponse basicResponse = response.body();
                if(basicResponse!=null){
                    // Only a "SUCCESS" status closes the screen; any other status shows the
                    // server's message, or a generic failure text when none is given.
                    if(basicResponse.getStatus().equals("SUCCESS")) {//提交成功
                        getActivity().finish();
                    }else{
                        if(!TextUtils.isEmpty(basicResponse.getMsg())){
                            showToast(basicResponse.getMsg());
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

    @Override
    public void onDestroy() {
        if(locationManager != null){
            // Unregisters the listener so no further fixes are delivered to this fragment after it
            // is destroyed.
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }
    }
