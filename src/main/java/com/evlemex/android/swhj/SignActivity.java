/*
 * Shows the signing screen for a loan. initView binds the views and listeners, then loadLoanInfo
 * fetches the loan brief, fills the fields, sets loanRefId and picks the contract kind from its
 * prefix. The fee dialogs and submitSign both send loanRefId to the server, so they depend on the
 * brief having loaded first. Each user step is appended to actions, tagged with the shared
 * AppConfig.ctrlName, and onDestroy uploads that list once the brief has loaded. On every resume
 * initRiskSdk sets up the a_2 SDK, and after a sign the server can ask uploadDeviceInfo to post
 * the a_2 token with network, device and saved location values.
 */
package com.evlemex.android.swhj;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bqs.risk.df.android.a_2;
import com.bqs.risk.df.android.b_2;
import com.bqs.risk.df.android.c;
import com.evlemex.android.swhj.callback.SelectCallback;
import com.evlemex.android.swhj.common.SignRecords;
import com.evlemex.android.swhj.dto.BasicResponse;
import com.evlemex.android.swhj.dto.ListInfo;
import com.evlemex.android.swhj.dto.LoanBriefInfo;
import com.evlemex.android.swhj.dto.SwhjFeeInfo;
import com.evlemex.android.swhj.dto.UIAction;
import com.evlemex.android.swhj.task.ApiService;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.ColorClickableSpan;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import library.log.Logger;
import retrofit2.Call;
import retrofit2.Response;

public class SignActivity extends UmengActivity implements c {

    private Toolbar toolbar;
    private TextView titleView;

    /**
     * Reference of the loan being signed. It is null until loadLoanInfo succeeds, and its prefix
     * decides isInstallment, the contract title and the ctrlName tag.
     */
    String loanRefId;

    CheckBox signCheckBox;
    TextView signTextView, nameView, amountView, totalFeeView, daysView, repayTypeView, payoffTimeView, payoffTimeView1, overdueStrategyView, overdueStrategyView1;
    Button commitButton;

    /**
     * User-step records collected over the screen's life and uploaded in one batch from onDestroy;
     * this class only ever appends to it.
     */
    ArrayList<UIAction> actions = new ArrayList<>();
    boolean isInstallment = false;//true:分期，false:十万火急

    /**
     * Set only when the brief loads with a body. onDestroy uploads actions only when this is true,
     * so steps taken on a screen whose load failed are never sent.
     */
    boolean loaded = false;


    @Override
    void initView(Bundle savedInstanceState) {
        setContentView(R.layout.sign_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.title);
        toolbar.setTitle("");
        titleView.setText("签约");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        signCheckBox = (CheckBox) findViewById(R.id.signCheckBox);
        signTextView = (TextView) findViewById(R.id.tvSign);
        commitButton = (Button) findViewById(R.id.btnCommit);

        nameView = (TextView) findViewById(R.id.name);
        amountView = (TextView) findViewById(R.id.amount);
        totalFeeView = (TextView) findViewById(R.id.totalFee);
        daysView = (TextView) findViewById(R.id.days);
        repayTypeView = (TextView) findViewById(R.id.repayType);
        payoffTimeView = (TextView) findViewById(R.id.payoffTime);
        overdueStrategyView = (TextView) findViewById(R.id.overdueStrategy);
        payoffTimeView1 = (TextView) findViewById(R.id.payoffTime1);
        overdueStrategyView1 = (TextView) findViewById(R.id.overdueStrategy1);

        findViewById(R.id.imgPolicy).setOnClickListener(new View.OnClickListener() {//逾期政策
            @Override
            public void onClick(View v) {
                showFeeDialog(false);
            }
        });

        findViewById(R.id.policyLayout).setOnClickListener(new View.OnClickListener() {//逾期政策
            @Override
            public void onClick(View v) {
                showFeeDialog(false);
            }
        });

        findViewById(R.id.totalFee).setOnClickListener(new View.OnClickListener() {//综合费用
            @Override
            public void onClick(View v) {
                showFeeDialog(true);
            }
        });

        findViewById(R.id.imgComprehensive).setOnClickListener(new View.OnClickListener() {//综合费用
            @Override
            public void onClick(View v) {
                showFeeDialog(true);
            }
        });

        // The checkbox state, not the button background, is what the commit click checks, so the
        // background only shows the state. Each toggle is logged with "1" for checked and "0" for
        // unchecked.
        signCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    commitButton.setBackgroundResource(R.drawable.btn_next_r30_able);
                } else {
                    commitButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
                }
                actions.add(AppUtils.buildAction(AppConfig.ctrlName, isChecked ? "1" : "0", "勾选我同意选项框"));
            }
        });

        // The sign request is sent only when the box is checked; otherwise a toast names the
        // contract kind chosen by isInstallment.
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (signCheckBox.isChecked()) {
                    actions.add(AppUtils.buildAction(AppConfig.ctrlName, "", "确认打款"));
                    submitSign();
                } else {
                    showToast("请同意" + (isInstallment ? "小分期合同" : "十万火急合同"));
                }
            }
        });

        // Opens the contract in WebViewActivity. The link is the API base built from urlFormat and
        // apiHost plus /rest/loan/viewcont/ and loanRefId, and SIGNTYPE is SWHJ or FQ to match
        // isInstallment.
        signTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost)
                        + "/rest/loan/viewcont/" + loanRefId);
                bundle.putString("web_activity_title", !isInstallment ? "十万火急合同" : "小分期合同");
                bundle.putString("SIGNTYPE", !isInstallment ? "SWHJ" : "FQ");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // The brief is requested while the screen is still being built, so the views stay empty
        // until the response arrives.
        loadLoanInfo();
    }

    @Override
    void initData() {

    }

    @Override
    void initListeners() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow is logged as a back step, just like the hardware back in
        // onBackPressed, before the screen finishes.
        switch (item.getItemId()) {
            case android.R.id.home:
                actions.add(AppUtils.buildAction(AppConfig.ctrlName, "", "back"));
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the brief with the token stored under "cbtk". A loading dialog covers the request
     * and is dismissed on both response and failure. Without network it only shows an alert and
     * returns, leaving loaded false.
     */
    void loadLoanInfo() {
        if (!AppUtils.isNetworkAvailable(context)) {
            DialogUtils.showAlert(context, "网络不可用", "确定", "", 0, 0, false, null, null);
            return;
        }

        DialogUtils.showLoading(context, "加载中...");

        ApiService api = AppUtils.createApi(String.format(AppConfig.urlFormat, AppConfig.apiHost), PrefsUtils.getString(context, "cbtk", ""));
        Call<LoanBriefInfo> call = api.getLoanBrief();

        call.enqueue(new CookieCallBack<LoanBriefInfo>(context) {
            @Override
            public void onResponse(Call<LoanBriefInfo> call, Response<LoanBriefInfo> response) {
                super.onResponse(call, response);
                LoanBriefInfo data = response.body();
                // A null body leaves every field and loaded untouched, but the loader below is
                // still dismissed.
                if (data != null) {
                    loaded = true;
                    nameView.setText(data.getName());
                    amountView.setText(data.getAmount());
                    totalFeeView.setText(data.getTotalFee());
                    daysView.setText(data.getDays());
                    repayTypeView.setText(data.getRepayType());
                    // The payoff time is split at the first full-width comma: "A，B" shows "A" in
                    // the first view and "B" in the second, which is made visible. With no comma,
                    // the second view is cleared.
                    if (!TextUtils.isEmpty(data.getPayoffTime())) {
                        int i = data.getPayoffTime().indexOf("，");
                        if (i == -1) {
                            payoffTimeView.setText(data.getPayoffTime());
                            payoffTimeView1.setText("");
                        } else {
                            payoffTimeView.setText(data.getPayoffTime().substring(0, i));

                            payoffTimeView1.setVisibility(View.VISIBLE);
                            payoffTimeView1.setText(data.getPayoffTime().substring(i + 1));
                        }
                    }

                    // Overdue strategy lines are separated by #: "X#Y" fills both views, "X"
                    // clears the second view, and any part after the second is not shown.
                    String[] strategy = data.getOverdueStrategy().split("#");
                    if (strategy.length > 0) {
                        overdueStrategyView.setText(strategy[0]);
                    }
                    if (strategy.length > 1) {
                        overdueStrategyView1.setText(strategy[1]);
                    } else {
                        overdueStrategyView1.setText("");
                    }

                    // The SWHJ prefix selects the non-installment contract, and any other
                    // reference is treated as installment. ctrlName is a static on AppConfig, so
                    // actions logged before this point carry whatever tag it held before.
                    loanRefId = (String) data.getLoanProfile().get("loanRefId");
                    if (loanRefId.startsWith("SWHJ")) {
                        isInstallment = false;
                        AppConfig.ctrlName = "loanSignCtrl";//十万火急
                    } else {
                        isInstallment = true;
                        AppConfig.ctrlName = "loanSignCtrlFQ";//小分期
                    }
                    // The agreement text is plain text, then the link words under a
                    // ColorClickableSpan, then the closing bracket. Appending the span keeps its
                    // colors on those words alone.
                    signTextView.setText("我同意《" + data.getName() + "-");
                    ColorClickableSpan clickableSpan = new ColorClickableSpan(getResources().getColor(R.color.textNormal),
                            getResources().getColor(R.color.colorPrimary),
                            getResources().getColor(R.color.white));
                    SpannableString spannableString = new SpannableString("借款协议");
                    spannableString.setSpan(clickableSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    signTextView.append(spannableString);
                    signTextView.append("》");

                    // This is logged only on a successful load, so an "init" record always comes
                    // with loaded being true.
                    actions.add(AppUtils.buildAction(AppConfig.ctrlName, "", "init"));
                }
                DialogUtils.dismissLoading();
            }

            @Override
            public void onFailure(Call<LoanBriefInfo> call, Throwable e) {
                super.onFailure(call, e);
                DialogUtils.dismissLoading();
            }
        });
    }

    /**
     * Requests fee data of type "details" (fee breakdown) or "delay" (overdue policy) for
     * loanRefId and shows it in a list dialog. The open step is logged with "1" before the network
     * check, so it is recorded even when no request starts. The dialog callback logs "0".
     */
    void showFeeDialog(final boolean details) {
        if (!details) {
            actions.add(AppUtils.buildAction(AppConfig.ctrlName, "1", "逾期政策弹框"));
        } else {
            actions.add(AppUtils.buildAction(AppConfig.ctrlName, "1", "综合费用弹框"));
        }

        if (!AppUtils.isNetworkAvailable(context)) {
            DialogUtils.showAlert(context, "网络不可用", "确定", "", 0, 0, false, null, null);
            return;
        }

        DialogUtils.showLoading(context, "加载中...");

        ApiService api = AppUtils.createApi(String.format(AppConfig.urlFormat, AppConfig.apiHost), PrefsUtils.getString(context, "cbtk", ""));
        String type = details ? "details" : "delay";
        Call<SwhjFeeInfo> call = api.getFeeInfo(loanRefId, type);

        call.enqueue(new CookieCallBack<SwhjFeeInfo>(context) {
            @Override
            public void onResponse(Call<SwhjFeeInfo> call, Response<SwhjFeeInfo> response) {
                super.onResponse(call, response);
                SwhjFeeInfo data = response.body();
                if (data != null) {
                    // The breakdown has five fixed rows, in this order: quick review fee, account
                    // fee, interest, coupon with a leading minus, and total. Each value is
                    // concatenated with "元" as returned, and no sums are computed here.
                    if (details) {
                        List<ListInfo> list = new ArrayList<>();
                        ListInfo listInfo = new ListInfo();
                        listInfo.setLeft("快速信审费");
                        listInfo.setRight(data.getPremiumProcessFee() + "元");
                        list.add(listInfo);

                        listInfo = new ListInfo();
                        listInfo.setLeft("账户管理费");
                        listInfo.setRight(data.getServiceFee() + "元");
                        list.add(listInfo);

                        listInfo = new ListInfo();
                        listInfo.setLeft("利息");
                        listInfo.setRight(data.getInterest() + "元");
                        list.add(listInfo);

                        listInfo = new ListInfo();
                        listInfo.setLeft("优惠券");
                        listInfo.setRight("-" + data.getDiscountFee() + "元");
                        list.add(listInfo);

                        listInfo = new ListInfo();
                        listInfo.setLeft("总计");
                        listInfo.setRight(data.getTotal() + "元");
                        list.add(listInfo);
                        DialogUtils.showListDialog(SignActivity.this.context, data.getTitle(), list, true, new SelectCallback() {
                            @Override
                            public void onResult(String result) {
                                actions.add(AppUtils.buildAction(AppConfig.ctrlName, "0", "综合费用弹框"));
                            }
                        });
                    } else {
                        // The policy dialog has two rows, each taken from the "key" and "value"
                        // entries of the in-tolerance and out-of-tolerance maps.
                        Map<String, String> inTolerate = data.getInTolerate();
                        Map<String, String> outTolerate = data.getOutTolerate();
                        List<ListInfo> list = new ArrayList<>();
                        ListInfo listInfo = new ListInfo();
                        listInfo.setLeft(inTolerate.get("key"));
                        listInfo.setRight(inTolerate.get("value"));
                        list.add(listInfo);

                        listInfo = new ListInfo();
                        listInfo.setLeft(outTolerate.get("key"));
                        listInfo.setRight(outTolerate.get("value"));
                        list.add(listInfo);

                        DialogUtils.showListDialog(SignActivity.this.context, data.getTitle(), list, false, new SelectCallback() {
                            @Override
                            public void onResult(String result) {
                                actions.add(AppUtils.buildAction(AppConfig.ctrlName, "0", "逾期政策弹框"));
                            }
                        });
                    }

                }
                DialogUtils.dismissLoading();
            }

            @Override
            public void onFailure(Call<SwhjFeeInfo> call, Throwable e) {
                super.onFailure(call, e);
                DialogUtils.dismissLoading();
            }
        });
    }

    /**
     * Sends the sign request for loanRefId. On HTTP 200 it may start uploadDeviceInfo, then shows
     * the server message or a default success text and finishes. Any other status shows
     * errorInfo's message or a fallback text.
     */
    void submitSign() {
        if (!AppUtils.isNetworkAvailable(context)) {
            DialogUtils.showAlert(context, "网络不可用", "确定", "", 0, 0, false, null, null);
            return;
        }

        DialogUtils.showLoading(context, "加载中...");

        ApiService api = AppUtils.createApi(String.format(AppConfig.urlFormat, AppConfig.apiHost), PrefsUtils.getString(context, "cbtk", ""));
        Call<BasicResponse> call = api.sign(loanRefId);

        call.enqueue(new CookieCallBack<BasicResponse>(context) {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                super.onResponse(call, response);

                // The loader is dismissed before the status check, so it closes on every response.
                DialogUtils.dismissLoading();

                if (response.code() == 200) {
                    BasicResponse data = response.body();
                    // The device upload is started asynchronously and the screen finishes right
                    // after, so its result is not waited for.
                    if (data.getNeedDeviceInfo()){
                        uploadDeviceInfo();
                    }
                    showToast(TextUtils.isEmpty(data.getMsg()) ? "签约成功!" : data.getMsg());
                    finish();
                } else {
                    showToast(TextUtils.isEmpty(errorInfo.getMsg()) ? "数据异常" : errorInfo.getMsg());
                }
            }

            @Override
            public void onFailure(Call<BasicResponse> call, Throwable e) {
                super.onFailure(call, e);
                DialogUtils.dismissLoading();
            }
        });
    }


    @Override
    protected void onDestroy() {
        // The upload runs once, at teardown, so it includes steps logged by the back press or
        // dialog close made just before finishing.
        if (actions.size() > 0 && loaded) {
            AppUtils.uploadActions(context, actions);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        actions.add(AppUtils.buildAction(AppConfig.ctrlName, "", "back"));
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, not only on creation.
        initRiskSdk();
    }

    /**
     * Calls a_2.a with this activity, then again with a b_2 set from the literal "bqs2" and four
     * false flags, then reads the token from a_2.j().
     */
    protected void initRiskSdk() {
        a_2.a(this);

        b_2 config = new b_2();
        config.a("bqs2");
        config.b(false);
        config.c(false);
        config.d(false);
        config.a(false);

        a_2.a(this, config);

        String token = a_2.j();
        // SignRecords.collectedTokens is reached statically, so it is shared across instances. A
        // token already in it skips the timer on later resumes.
        if (!SignRecords.collectedTokens.contains(token)) {
            SignRecords.collectedTokens.add(token);

            new CountDownTimer(500, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                }
            }.start();
        }
    }

    /**
     * Both a overrides of c only write their arguments to the log under tag.
     */
    @Override
    public void a(String tokenKey) {
        Logger.log(tag, "白骑士SDK采集设备信息成功 tokenkey=" + tokenKey);
    }

    @Override
    public void a(String resultCode, String resultDesc) {
        Logger.log(tag, "白骑士SDK采集设备信息失败 resultCode=" + resultCode + " resultDesc=" + resultDesc);
    }

    /**
     * Posts buildDeviceParams through an API built without the stored token. Both response and
     * failure are left to CookieCallBack's base handling.
     */
    void uploadDeviceInfo(){
        ApiService api = AppUtils.createApiWithoutToken(String.format(AppConfig.urlFormat, AppConfig.apiHost));

        Call<Object> call = api.postDeviceInfo(buildDeviceParams());

        call.enqueue(new CookieCallBack<Object>(context){
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                super.onResponse(call, response);
                Object data = response.body();
            }

            @Override
            public void onFailure(Call<Object> call, Throwable e) {
                super.onFailure(call, e);
            }
        });
    }

    /**
     * Location comes from the saved "longitudeSign" and "latitudeSign" floats and is 0 when none
     * was saved. The token is read again from a_2.j() at upload time.
     */
    Map<String, Object> buildDeviceParams(){
        Map<String, Object> taskMap = new HashMap<>();
        taskMap.put("token", a_2.j());
        taskMap.put("webType", getNetworkType());
        taskMap.put("deviceType", "android");
        taskMap.put("deviceInfo", Build.MODEL);
        taskMap.put("deviceId", AppUtils.getDeviceId(this));
        float longitude = PrefsUtils.getFloat(context, "longitudeSign", 0f);
        float latitude = PrefsUtils.getFloat(context, "latitudeSign", 0f);
        taskMap.put("longitude", longitude);
        taskMap.put("latitude", latitude);
        return taskMap;
    }

    /**
     * Maps AppUtils.getNetworkClass: 1 gives "wifi", 2 and 3 both give "3G||4G", and 0 or any
     * other value gives "unknown".
     */
    String getNetworkType(){
        String networkType;
        switch (AppUtils.getNetworkClass(this)){
            case 0:
                networkType = "unknown";
                break;
            case 1:
                networkType = "wifi";
                break;
            case 2:
                networkType = "3G||4G";
                break;
            case 3:
                networkType = "3G||4G";
                break;
            default:
                networkType = "unknown";
                break;
        }
        return networkType;
    }
}
