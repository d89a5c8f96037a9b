/*
 * Binds or confirms a debit card by collecting a bank name from a picker, a province-city pair, a
 * card number shown in groups of four, and a reserve phone. On start, loadBindingInfo fetches any
 * existing card, fills the fields plus the saved* copies and sets isBound. Text watchers are
 * attached only after that prefill, or right away when there is no network. The commit handler
 * checks the phone, then the card, and chooses between submitBindCard (the bindCard endpoint) and
 * submitBindWithReplace (the confirmBindCard endpoint), based on pageForm and whether the typed
 * card equals boundCardNumber. Invalid input slides an error row open, shakes the field and
 * vibrates, and a card scan via CardIOActivity can fill the card field. A counter thread started
 * in onStop makes onResume clear the card field after about 300 seconds away.
 */
package com.evlemex.android.swhj;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlemex.android.swhj.callback.ActionCallback;
import com.evlemex.android.swhj.callback.SelectCallback;
import com.evlemex.android.swhj.dto.BasicResponse;
import com.evlemex.android.swhj.dto.BindCardRequest;
import com.evlemex.android.swhj.dto.BindingInfo;
import com.evlemex.android.swhj.dto.ExpandAnimation;
import com.evlemex.android.swhj.dto.UIAction;
import com.evlemex.android.swhj.task.ApiService;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PermissionHelper;
import com.evlemex.android.swhj.utils.PrefsUtils;
import com.evlemex.android.swhj.view.ExtendClearEditText;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The activity is itself the TextWatcher for the city, bank and phone fields. The card field gets
 * its own CardNumberWatcher instead.
 */
public class PersonBindCardActivity extends UmengActivity implements TextWatcher {


    /**
     * Passed to startActivityForResult for the CardIOActivity scan and matched again in
     * onActivityResult.
     */
    int scanRequestCode = 91;
    private ArrayList<UIAction> animationQueue = new ArrayList<>();
    /**
     * A compile-time constant, because it is used as a case label in onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 12;
    /**
     * Comes from the server's getBind() and is set to true after a tab1 bindCard success. When
     * true, the commit path shows the replace dialog or goes straight to confirmBindCard, and the
     * value is sent through setBind.
     */
    boolean isBound = false;
    //标题 工具栏
    private Toolbar toolbar;
    private TextView titleView;

    TextView cityView;
    TextView bankNameView;
    View phoneErrorView;
    View cardErrorView;
    LinearLayout bottomWarningView;
    private ExtendClearEditText cardEdit;
    private ExtendClearEditText phoneEdit;
    private LinearLayout cityLayout;
    private LinearLayout bankLayout;
    /**
     * "tab1" selects the bill flow, and any other value selects the loan-application flow. It is
     * set to "" when the extra is absent, so the later equals calls never run on null.
     */
    String pageForm;
    private Button commitButton;
    /**
     * The server's card number, or null until a card is loaded. It is compared against the field
     * text with spaces removed, and equals(null) is false, so with no bound card the typed number
     * never counts as a match.
     */
    String boundCardNumber;
    /**
     * Snapshot of the server values. It is written back into the fields when the user resubmits
     * the same bound card.
     */
    private String savedBankName,savedProvince, savedCity,savedPhone;
    /**
     * These are the values sent in requests. They come from the picker split or the server, never
     * from re-parsing cityView at submit time.
     */
    String city, province;
    private Animation shakeAnimation;
    private CycleInterpolator shakeInterpolator;
    private Vibrator vibrator;


    /**
     * Written by the background counter thread and read on the main thread in onResume.
     */
    Thread timerThread;
    long idleSeconds = 0;

    @Override
    void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.person_bindcard_layout);
        // A missing extra becomes an empty string, which the code treats as the loan flow.
        if (getIntent().hasExtra("pageForm")) {
            pageForm = getIntent().getStringExtra("pageForm");
        }else{
            pageForm = "";
        }
        phoneErrorView = findViewById(R.id.phoneError);
        cardErrorView = findViewById(R.id.cardError);
        //设置标题/工具栏
        toolbar = ((Toolbar) findViewById(R.id.toolbar));
        titleView = (TextView) findViewById(R.id.title);
        toolbar.setTitle("");
        titleView.setText("银行/工资卡");
        // The toolbar becomes the action bar with an up arrow, and onOptionsItemSelected maps that
        // arrow to finish().
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView rightTv = (TextView) findViewById(R.id.rightTv);
        rightTv.setText(getResources().getString(R.string.hotline));
        rightTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activityContext, HotLineActivity.class));
            }
        });

        cityView = (TextView) findViewById(R.id.city);
        bankNameView = (TextView) findViewById(R.id.bankName);
        cardEdit = (ExtendClearEditText) findViewById(R.id.cardEdt);
        phoneEdit = (ExtendClearEditText) findViewById(R.id.phoneEdt);

        commitButton = (Button) findViewById(R.id.btnCommit);
        bottomWarningView = (LinearLayout) findViewById(R.id.bottomWaring);

        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once this is true, this click submits nothing. The second block at the end is
                // skipped too.
                boolean needHandleError = false;
                // The phone is validated first in both flows, so a bad phone hides any card error
                // in the same click.
                if(!AppUtils.isPhoneValid(phoneEdit.getText().toString())){//手机号错误
                    needHandleError = true;
                    // Red text is applied only when the field lacks focus, because the focus
                    // listener resets the colour to grey when focus is gained.
                    if (!phoneEdit.hasFocus()) {
                        phoneEdit.setTextColor(Color.parseColor("#ff240e"));
                    }
                    // Lazy setup. shakeInputs needs both shakeAnimation and the vibrator that
                    // initAnimation creates.
                    if (shakeAnimation == null) {
                        initAnimation(activityContext);
                    }
                    shakeInputs(phoneEdit);
                    showErrorView(phoneErrorView);
                }
                if (!needHandleError) {
                    if (pageForm.equals("tab1")) {//账单中
                        // In the bill flow, the bound-card comparison runs only when all four
                        // fields are filled. Otherwise control falls through to the block at 183,
                        // which shows the missing-info toast.
                        if (!TextUtils.isEmpty(cardEdit.getText().toString()) && !TextUtils.isEmpty(cityView.getText().toString()) && !TextUtils.isEmpty(phoneEdit.getText().toString()) && !TextUtils.isEmpty(bankNameView.getText().toString())) {
                            // Spaces are stripped because CardNumberWatcher inserts them. For
                            // example, "6222 0212 3456" is compared as "622202123456".
                            if (cardEdit.getText().toString().replaceAll(" ","").equals(boundCardNumber)) {//与当前银行卡一致
                                // Same card and already bound: the saved server values replace
                                // whatever is in the fields, then the confirm endpoint is called.
                                // The return keeps the replace dialog below from also running.
                                if(isBound){
                                    if(!TextUtils.isEmpty(savedBankName)&&!TextUtils.isEmpty(savedCity)&&!TextUtils.isEmpty(savedProvince)&&!TextUtils.isEmpty(savedPhone)){
                                        bankNameView.setText(savedBankName);
                                        city = savedCity;
                                        province = savedProvince;
                                        phoneEdit.setText(savedPhone);
                                    }
                                    //直接打款
                                    submitBindWithReplace();
                                    return;
                                }else{
                                    submitBindCard();
                                    return;
                                }
                            } else { //与当前银行卡不一致
                                // A different card is validated here. If it is valid, it falls
                                // through to 183, where isBound decides whether the replace dialog
                                // appears first.
                                if (!AppUtils.isBankCardValid(cardEdit.getText().toString().replaceAll(" ", ""))) {
                                    needHandleError = true;
                                    if (!cardEdit.hasFocus()) {
                                        cardEdit.setTextColor(Color.parseColor("#ff240e"));
                                    }

                                    if (shakeAnimation == null) {
                                        initAnimation(activityContext);
                                    }
                                    shakeInputs(cardEdit);
                                    showErrorView(cardErrorView);
                                }
                            }
                        }
                    } else {//借款申请中
                        // In the loan flow the card is always validated, whatever the bound card
                        // is.
                        if (!AppUtils.isBankCardValid(cardEdit.getText().toString().replaceAll(" ","")) ) {
                            needHandleError = true;
                            if (!cardEdit.hasFocus()) {
                                cardEdit.setTextColor(Color.parseColor("#ff240e"));
                            }

                            if (shakeAnimation == null) {
                                initAnimation(activityContext);
                            }
                            shakeInputs(cardEdit);
                            showErrorView(cardErrorView);
                        }
                    }
                }

                if (!needHandleError) {
                    // Final gate: all four fields must be non-empty. When a card is already bound,
                    // submitBindCard runs only from the dialog's confirm action. Cancel passes a
                    // null callback and does nothing.
                    if (!TextUtils.isEmpty(cardEdit.getText().toString()) && !TextUtils.isEmpty(cityView.getText().toString()) && !TextUtils.isEmpty(phoneEdit.getText().toString()) && !TextUtils.isEmpty(bankNameView.getText().toString())) {
                        if(isBound){
                            DialogUtils.showConfirmDialog(activityContext, "", "当前已有绑定的银行卡,是否解绑并替换当前银行卡"
                                    , "替换"
                                    , "取消", 0, 0, false, new ActionCallback() {
                                        @Override
                                        public void onAction() {
                                            submitBindCard();
                                        }
                                    }, null);
                        }else{
                            submitBindCard();
                        }
                    } else {
                        showToast("您有信息未填写");
                    }
                }
            }
        });

        cityLayout = (LinearLayout) findViewById(R.id.openCity);
        bankLayout = (LinearLayout) findViewById(R.id.openBank);

        bankLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fallback used when loadBankList has not filled the shared list yet. It is the
                // same array that loadBankList uses on failure.
                if (AppConfig.bankNames == null) {
                    AppConfig.bankNames = new String[]{"工商银行", "农业银行","中国银行","建设银行","交通银行","中信银行","光大银行",
                            "华夏银行","民生银行","广发银行","招商银行","兴业银行","浦发银行","平安银行","汇丰银行","邮政储蓄","中国农业发展银行","深发展","花旗银行","广州农商银行","江苏银行"
                    ,"北京银行","广州银行","南粤银行","汇丰银行","昆仑银行","永亨银行","其它"};
                }
                DialogUtils.showSelectDialog(activityContext, "银行", AppConfig.bankNames, new SelectCallback() {
                    @Override
                    public void onSelected(String s) {
                        // Once the activity's watcher is attached, this setText fires
                        // afterTextChanged and refreshes the button background.
                        bankNameView.setText(s);
                    }
                });
            }
        });


        cityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showProvinceCityDialog(activityContext, "选择省市", true, getResources().getStringArray(R.array.province_item), new SelectCallback() {
                    @Override
                    public void onSelected(String s) {
                        // The dialog returns "province-city". For example, "A-B" gives province A
                        // and city B. With no '-', only province changes and city keeps its
                        // previous value, while cityView still shows the whole string.
                        String[] pcs = s.split("-");
                        province = pcs[0];
                        if (pcs.length > 1)
                            city = pcs[1];
                        cityView.setText(s);
                    }
                });
            }
        });

        // Tapping a field that already has focus does not fire a focus change, so the click
        // handler also collapses the error row.
        phoneEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The height check avoids replaying the collapse on a row that is already closed,
                // since hideErrorView always animates from full height down to 0.
                if (phoneErrorView.getVisibility() == View.VISIBLE && phoneErrorView.getHeight() > 0) {
                    hideErrorView(phoneErrorView);
                }
            }
        });

        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On gaining focus: show the clear icon only if there is text, restore grey text
                // and close the error row.
                if (hasFocus) {
                    if (phoneEdit.getText().length() > 0) {
                        phoneEdit.setClearIconVisible(true);
                    }
                    phoneEdit.setTextColor(Color.parseColor("#333333"));
                    if (phoneErrorView.getVisibility() == View.VISIBLE && phoneErrorView.getHeight() > 0) {
                        hideErrorView(phoneErrorView);
                    }
                } else {
                    phoneEdit.setClearIconVisible(false);
                    // Validation on blur. A failure turns the text red, opens the row and shakes
                    // the field, mirroring the commit handler.
                    if (!AppUtils.isPhoneValid(phoneEdit.getText().toString())) {
                        phoneEdit.setTextColor(Color.parseColor("#ff240e"));
                        showErrorView(phoneErrorView);

                        if (shakeAnimation == null) {
                            initAnimation(activityContext);
                        }
                        shakeInputs(phoneEdit);
                    } else {
                        if (phoneErrorView.getVisibility() == View.VISIBLE && phoneErrorView.getHeight() > 0) {
                            hideErrorView(phoneErrorView);
                        }
                    }
                }
            }
        });

        cardEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cardErrorView.getVisibility() == View.VISIBLE && cardErrorView.getHeight() > 0) {
                    hideErrorView(cardErrorView);
                }
            }
        });

        cardEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Same focus behaviour as the phone field. The card text is validated with
                    // grouping spaces removed.
                    if (cardEdit.getText().length() > 0) {
                        cardEdit.setClearIconVisible(true);
                    }
                    cardEdit.setTextColor(Color.parseColor("#333333"));
                    if (cardErrorView.getVisibility() == View.VISIBLE && cardErrorView.getHeight() > 0) {
                        hideErrorView(cardErrorView);
                    }
                } else {
                    cardEdit.setClearIconVisible(false);
                    if (!AppUtils.isBankCardValid(cardEdit.getText().toString().replaceAll(" ","")) ) {
                        cardEdit.setTextColor(Color.parseColor("#ff240e"));
                        showErrorView(cardErrorView);

                        if (shakeAnimation == null) {
                            initAnimation(activityContext);
                        }
                        shakeInputs(cardEdit);
                    } else {
                        if (cardErrorView.getVisibility() == View.VISIBLE && cardErrorView.getHeight() > 0) {
                            hideErrorView(cardErrorView);
                        }
                    }
                }
            }
        });

        // Runs last, after every listener is in place, because its callback writes into these
        // views.
        loadBindingInfo();
    }

    /**
     * Without network, it only shows a dialog and attaches the watchers to empty fields. Otherwise
     * it shows a loader and calls getBindingInfo with the cookie stored under "cbtk". The response
     * and failure callbacks each dismiss the loader and attach the watchers.
     */
    void loadBindingInfo() {
        if (!AppUtils.isNetworkAvailable(activityContext)) {
            DialogUtils.showMessageDialog(activityContext, "网络不可用", "确定", "", 0, 0, false, null, null);
            cityView.addTextChangedListener(PersonBindCardActivity.this);
            bankNameView.addTextChangedListener(PersonBindCardActivity.this);
            phoneEdit.addTextChangedListener(PersonBindCardActivity.this);
            cardEdit.addTextChangedListener(new CardNumberWatcher(cardEdit));
        } else {
            DialogUtils.showLoading(activityContext, "获取中...");
            String cookie = PrefsUtils.getString(activityContext, "cbtk", "");
            ApiService apiService = AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost), cookie);
            apiService.getBindingInfo()
                    .enqueue(new CookieCallBack<BindingInfo>(activityContext) {
                        @Override
                        public void onResponse(Call<BindingInfo> call, Response<BindingInfo> response) {
                            super.onResponse(call, response);
                            BindingInfo bindingInfo = response.body();
                            // A null body is treated like "no card". getExits marks that a card
                            // record exists, while getBind separately decides isBound.
                            if (bindingInfo != null && bindingInfo.getExits()) {
                                bankNameView.setText(bindingInfo.getDebitCard().getBankName());
                                cardEdit.setText(bindingInfo.getDebitCard().getNumber());
                                boundCardNumber = bindingInfo.getDebitCard().getNumber();
                                // Built in the same "province-city" form as the picker, so both
                                // sources look alike in cityView.
                                cityView.setText(bindingInfo.getDebitCard().getProvince() + "-" + bindingInfo.getDebitCard().getCity());
                                province = bindingInfo.getDebitCard().getProvince();
                                city = bindingInfo.getDebitCard().getCity();
                                phoneEdit.setText(bindingInfo.getDebitCard().getReservePhone());
                                savedBankName = bindingInfo.getDebitCard().getBankName();
                                savedProvince = province;
                                savedCity = city;
                                savedPhone = bindingInfo.getDebitCard().getReservePhone();
                                isBound = bindingInfo.getBind();
                                // Bill flow: the enabled background appears only if all four
                                // fields were filled, and the label changes only when the card is
                                // bound. Loan flow: the enabled background is set unconditionally.
                                if (pageForm.equals("tab1")) {
                                    if(!TextUtils.isEmpty(cardEdit.getText().toString()) && !TextUtils.isEmpty(cityView.getText().toString()) && !TextUtils.isEmpty(phoneEdit.getText().toString()) && !TextUtils.isEmpty(bankNameView.getText().toString()))
                                    {//有值 可点击
                                        if(isBound){
                                            commitButton.setText("确认打款");
                                        }
                                        commitButton.setBackgroundResource(R.drawable.btn_next_r30_able);
                                    }
                                } else {//借款申请中
                                    commitButton.setBackgroundResource(R.drawable.btn_next_r30_able);
                                }
                            } else {
                                // With no stored card, the phone is prefilled from the value saved
                                // under "username".
                                phoneEdit.setText(PrefsUtils.getString(activityContext,"username",""));
                            }
                            DialogUtils.dismissLoading();
                            // Attached after the setText calls above, so the prefill does not run
                            // the watchers. This is why the button state is set by hand just
                            // above.
                            cityView.addTextChangedListener(PersonBindCardActivity.this);
                            bankNameView.addTextChangedListener(PersonBindCardActivity.this);
                            phoneEdit.addTextChangedListener(PersonBindCardActivity.this);
                            cardEdit.addTextChangedListener(new CardNumberWatcher(cardEdit));
                        }

                        @Override
                        public void onFailure(Call<BindingInfo> call, Throwable t) {
                            // A failed request is handled like a response with no card.
                            phoneEdit.setText(PrefsUtils.getString(activityContext,"username",""));
                            DialogUtils.dismissLoading();
                            cityView.addTextChangedListener(PersonBindCardActivity.this);
                            bankNameView.addTextChangedListener(PersonBindCardActivity.this);
                            phoneEdit.addTextChangedListener(PersonBindCardActivity.this);
                            cardEdit.addTextChangedListener(new CardNumberWatcher(cardEdit));
                            super.onFailure(call, t);
                        }
                    });
        }
    }

    /**
     * Fetches bank names into the static AppConfig.bankNames shared across the app. A null body or
     * a failure installs the built-in list instead, so after a completed call the list is never
     * null.
     */
    void loadBankList() {
        if (!AppUtils.isNetworkAvailable(activityContext)) {
            DialogUtils.showMessageDialog(activityContext, "网络不可用", "确定", "", 0, 0, false, null, null);
        } else {
            DialogUtils.showLoading(activityContext, "获取中...");
            String cookie = PrefsUtils.getString(activityContext, "cbtk", "");
            ApiService apiService = AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost), cookie);
            apiService.getBankList()
                    .enqueue(new CookieCallBack<String[]>(activityContext) {
                        @Override
                        public void onResponse(Call<String[]> call, Response<String[]> response) {
                            super.onResponse(call, response);
                            String[] banks = response.body();
                            if (banks != null) {
                                AppConfig.bankNames = banks;
                            } else {
                                AppConfig.bankNames = new String[]{"工商银行", "农业银行","中国银行","建设银行","交通银行","中信银行","光大银行",
                                        "华夏银行","民生银行","广发银行","招商银行","兴业银行","浦发银行","平安银行","汇丰银行","邮政储蓄","中国农业发展银行","深发展","花旗银行","广州农商银行","江苏银行"
                                        ,"北京银行","广州银行","南粤银行","汇丰银行","昆仑银行","永亨银行","其它"};
                            }
                            DialogUtils.dismissLoading();
                        }

                        @Override
                        public void onFailure(Call<String[]> call, Throwable t) {
                            DialogUtils.dismissLoading();
                            AppConfig.bankNames = new String[]{"工商银行", "农业银行","中国银行","建设银行","交通银行","中信银行","光大银行",
                                    "华夏银行","民生银行","广发银行","招商银行","兴业银行","浦发银行","平安银行","汇丰银行","邮政储蓄","中国农业发展银行","深发展","花旗银行","广州农商银行","江苏银行"
                                    ,"北京银行","广州银行","南粤银行","汇丰银行","昆仑银行","永亨银行","其它"};
                            super.onFailure(call, t);
                        }


                    });
        }
    }


    /**
     * Fetches only while no list is cached, so once AppConfig.bankNames is set no further request
     * is made.
     */
    @Override
    void ensureBankList() {
        if (AppConfig.bankNames == null) {
            loadBankList();
        }
    }

    @Override
    void onPostInit() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only cardNumber from the scan result is applied to the form. The expiry, CVV length and
     * postal code are gathered into a local string only.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == scanRequestCode) {
            if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

                // Never log a raw card number.
                String resultDisplayStr = "Card Number: " + scanResult.getRedactedCardNumber() + "\n";

                if (scanResult.isExpiryValid()) {
                    resultDisplayStr += "Expiration Date: " + scanResult.expiryMonth + "/" + scanResult.expiryYear + "\n";
                }

                if (scanResult.cvv != null) {
                    // Never log or display a CVV
                    resultDisplayStr += "CVV has " + scanResult.cvv.length() + " digits.\n";
                }

                if (scanResult.postalCode != null) {
                    resultDisplayStr += "Postal Code: " + scanResult.postalCode + "\n";
                }
                // This setText runs CardNumberWatcher, which regroups the digits. A 16-digit
                // number becomes 19 characters.
                cardEdit.setText(scanResult.cardNumber);
            }
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Shared by the city, bank and phone fields. It only swaps the button background, and the
     * commit handler re-checks the fields itself.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        if (!TextUtils.isEmpty(cardEdit.getText().toString()) && !TextUtils.isEmpty(cityView.getText().toString()) && !TextUtils.isEmpty(phoneEdit.getText().toString()) && !TextUtils.isEmpty(bankNameView.getText().toString())) {
            commitButton.setBackgroundResource(R.drawable.btn_next_r30_able);
        } else {
            commitButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
        }
    }


    /**
     * Groups the card digits in fours. beforeTextChanged records the old length and space count,
     * onTextChanged copies the new text and decides whether to reformat, and afterTextChanged
     * strips spaces, regroups, rewrites the text and places the cursor. The rewrite re-enters this
     * watcher. On that nested pass needsFormat is still true, so onTextChanged clears it and no
     * second reformat happens.
     */
    public class CardNumberWatcher implements TextWatcher {
        private StringBuffer digitsBuffer = new StringBuffer();
        private EditText editText;
        private boolean needsFormat = false;
        int newLength;
        private int oldLength;
        int cursorPos;
        String formatted = "";
        int spaceCount = 0;

        public CardNumberWatcher(EditText editText) {
            this.editText = editText;
            // Limits typed input to digits. Spaces appear only through the programmatic setText in
            // afterTextChanged.
            this.editText.setKeyListener(new DigitsKeyListener());
        }


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Reset per edit. spaceCount holds the spaces present before this change, for the
            // cursor adjustment later.
            formatted = "";
            oldLength = s.length();
            if (digitsBuffer.length() > 0) {
                digitsBuffer.delete(0, digitsBuffer.length());
            }

            spaceCount = 0;
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == ' ') spaceCount++;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            newLength = s.length();
            // The buffer was emptied in beforeTextChanged, so it now holds exactly the new text,
            // spaces included.
            digitsBuffer.append(s.toString());

            // Reformat only when the length changed, the text exceeds 3 characters, and this is
            // not the nested pass. Typing "12345" over "1234" qualifies. Replacing one digit with
            // another (same length) does not.
            if (newLength != oldLength && newLength > 3 && !needsFormat) {
                needsFormat = true;
            } else {
                needsFormat = false;
            }
        }

        /**
         * Emits each full block of four followed by a space once the index reaches the next
         * multiple of 4, then the remainder at the last index. For example, "123456789" gives
         * "1234 5678 9" and returns 2, "12345678" gives "1234 5678" and returns 1, and "" gives ""
         * and returns 0. The local count shadows the field, so the field keeps the pre-edit count.
         */
        public int insertSpaces(String input, EditText editText) {
            int spaceCount = 0;
            formatted = "";
            for (int index = 0; index < input.length(); ++index) {
                if (index % 4 == 0 && index != 0) {
                    formatted = formatted + input.substring(index - 4, index) + " ";
                    spaceCount++;
                }

                if (index == input.length() - 1) {
                    formatted = formatted + input.substring(index - index % 4);
                }
            }

            return spaceCount;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (needsFormat) {
                // Cursor position in the raw edited text, before regrouping shifts it.
                cursorPos = editText.getSelectionEnd();

                // The index advances only when a character is kept, so runs of consecutive spaces
                // are all removed.
                for (int index = 0; index < digitsBuffer.length(); ) {
                    if (digitsBuffer.charAt(index) != ' ') {
                        ++index;
                    } else {
                        digitsBuffer.deleteCharAt(index);
                    }
                }

                int newSpaceCount = insertSpaces(digitsBuffer.toString(), editText);

                // If the text grew and the cursor sits on a multiple of 5, it is stepped past the
                // inserted space. Example: typing the 5th digit gives cursor 5 and formatted "1234
                // 5" (6 > 4), so the cursor moves to 6.
                if (formatted.length() > oldLength && cursorPos % 5 == 0) {
                    cursorPos++;
                }

                // When the edit added spaces and the cursor is at or near the end, it moves by the
                // number of new spaces. In the example, 1 > 0 and 6 >= 5 push it to 7, which the
                // clamp below brings back to 6.
                if (newSpaceCount > spaceCount && cursorPos >= formatted.length() - 1) {
                    cursorPos += newSpaceCount - spaceCount;
                }

                // Keeps the cursor within 0..length, because setSelection throws on an
                // out-of-range index.
                if (cursorPos > formatted.length()) {
                    cursorPos = formatted.length();
                } else if (cursorPos < 0) {
                    cursorPos = 0;
                }

                editText.setText(formatted);
                Selection.setSelection(editText.getText(), cursorPos);

                needsFormat = false;
            }

            if (oldLength != cardEdit.getText().length()) {
            }

            // The enabled background needs digits in the card field, so a field of only spaces
            // counts as empty.
            if (!TextUtils.isEmpty(cardEdit.getText().toString().replaceAll(" ","")) && !TextUtils.isEmpty(cityView.getText().toString()) && !TextUtils.isEmpty(phoneEdit.getText().toString()) && !TextUtils.isEmpty(bankNameView.getText().toString())) {
                commitButton.setBackgroundResource(R.drawable.btn_next_r30_able);
            } else {
                commitButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
            }

            String cardNumber = cardEdit.getText().toString().replaceAll(" ","");
            // The bottom warning shows only while no digits are entered. In the bill flow, the
            // button label follows whether the digits equal the bound card.
            if (!TextUtils.isEmpty(cardNumber)) {
                bottomWarningView.setVisibility(View.GONE);
                if (pageForm.equals("tab1")) {
                    if (cardNumber.equals(boundCardNumber)) {
                        commitButton.setText("确认打款");
                    }else{
                        commitButton.setText("提交");
                    }
                }
            } else {
                bottomWarningView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each stop resets the counter and starts a fresh thread. Any previous thread is interrupted,
     * and its catch returns, so the old thread stops counting.
     */
    @Override
    protected void onStop() {
        super.onStop();
        idleSeconds = 0;
        if (timerThread == null) {
            timerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // With one increment per one-second sleep, the counter reaches 300 after about
                    // five minutes and the thread ends.
                    while (idleSeconds < 300) {
                        try {
                            idleSeconds++;
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // stopped by onResume/onStop/onDestroy
                            return;
                        }
                    }
                }
            });
            timerThread.start();
        } else {
            timerThread.interrupt();
            timerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (idleSeconds < 300) {
                        try {
                            idleSeconds++;
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // stopped by onResume/onStop/onDestroy
                            return;
                        }
                    }
                }
            });
            timerThread.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked before interrupting the counter. Clearing the field runs CardNumberWatcher,
        // which shows the bottom warning and the disabled background.
        if (idleSeconds >= 300) {
            cardEdit.setText("");
            idleSeconds = 0;
        }
        if (timerThread != null) {
            timerThread.interrupt();
        }
    }

    @Override
    protected void onDestroy() {
        // Interrupts the counter so its thread ends with the activity instead of sleeping on.
        if (timerThread != null) {
            timerThread.interrupt();
        }
        super.onDestroy();
    }


    /**
     * Sets up a 10-pixel horizontal shift played over 300 ms. CycleInterpolator(8) repeats it as 8
     * back-and-forth cycles. The vibrator is also fetched here, so callers run this before
     * shakeInputs.
     */
    public void initAnimation(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        shakeAnimation = new TranslateAnimation(0, 10, 0, 0);
        shakeAnimation.setDuration(300);
        shakeInterpolator = new CycleInterpolator(8);
        shakeAnimation.setInterpolator(shakeInterpolator);
    }


    public void shakeInputs(EditText... editTexts) {
        for (EditText editText : editTexts) {
            editText.startAnimation(shakeAnimation);
        }

        // Pattern {0, 500}: no delay, then vibrate 500 ms. A repeat index of -1 plays it once.
        vibrator.vibrate(new long[]{0, 500}, -1);
    }
    /**
     * Cached pixel height of the error row, where 0 means not yet read from resources.
     */
    private int errorHeight = 0;
    void showErrorView(final View itemView) {
        itemView.setVisibility(View.VISIBLE);
        if (errorHeight == 0) {
            errorHeight = getResources().getDimensionPixelSize(R.dimen.public_space_value_24);
        }

        // Expands from 0 only when the row is not already at full height, so repeated errors do
        // not replay the animation.
        if (itemView.getHeight() != errorHeight) {
            ExpandAnimation anim = new ExpandAnimation(0, errorHeight, itemView);
            anim.setDuration(500);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            itemView.startAnimation(anim);
        }
    }

    /**
     * Always animates from full height to 0, so callers check visibility and height before
     * calling.
     */
    void hideErrorView(final View itemView) {
        if (errorHeight == 0) {
            errorHeight = getResources().getDimensionPixelSize(R.dimen.public_space_value_24);
        }
        ExpandAnimation anim = new ExpandAnimation(errorHeight, 0, itemView);
        anim.setDuration(500);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        itemView.startAnimation(anim);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only the first grant result is checked. On a grant, the scanner opens requiring
            // expiry, with no CVV, no postal code, no manual entry and the logo hidden. On a
            // denial, the camera permission dialog is shown.
            case permissionRequestCode: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent scanIntent = new Intent(this, CardIOActivity.class);

                    scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
                    scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);
                    scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
                    scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);
                    scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);

                    startActivityForResult(scanIntent, scanRequestCode);
                } else {
                    // permission denied
                    new PermissionHelper(activityContext).showPermissionDeniedDialog("照相机");
                }
                return;
            }
        }
    }

    /**
     * Builds the request from the current fields, using the digits-only card number and the
     * province and city fields rather than cityView's text. On SUCCESS in the bill flow, a
     * "submitted" bindStatus finishes the activity. Any other status marks the card bound and
     * chains straight into submitBindWithReplace. In the loan flow, SUCCESS always finishes.
     */
    void submitBindCard() {
        if (!AppUtils.isNetworkAvailable(activityContext)) {
            DialogUtils.showMessageDialog(activityContext, "网络不可用", "确定", "", 0, 0, false, null, null);
        } else {
            DialogUtils.showLoading(activityContext, "提交中...");
            String cookie = PrefsUtils.getString(activityContext, "cbtk", "");
            ApiService apiService = AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost), cookie);
            BindCardRequest bindCardRequest = new BindCardRequest();
            bindCardRequest.setBankName(bankNameView.getText().toString());
            bindCardRequest.setCity(city);
            bindCardRequest.setNumber(cardEdit.getText().toString().replaceAll(" ",""));
            bindCardRequest.setProvince(province);
            bindCardRequest.setReservePhone(phoneEdit.getText().toString());
            apiService.bindCard(bindCardRequest)
                    .enqueue(new CookieCallBack<BasicResponse>(activityContext) {
                        @Override
                        public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                            super.onResponse(call, response);
                            DialogUtils.dismissLoading();
                            BasicResponse basicResponse = response.body();
                            if (basicResponse != null && basicResponse.getStatus().equals("SUCCESS")) {
                                // The payload is read as a raw Map. A null map in the bill flow
                                // takes the chained-confirm branch.
                                Map queryMap = (Map) basicResponse.getObject();
                                if (pageForm.equals("tab1")) {
                                    if (queryMap != null && "submitted".equals(queryMap.get("bindStatus"))) {
                                        if (!TextUtils.isEmpty(basicResponse.getMsg())) {
                                            showToast(basicResponse.getMsg());
                                        }else{
                                            showToast("提交成功!");
                                        }
                                        finish();
                                    } else {
                                        // Set before the chained call, so the confirm request
                                        // carries setBind(true) and a later click follows the
                                        // bound path.
                                        isBound = true;
                                        commitButton.setText("确认打款");
                                        submitBindWithReplace();
                                    }
                                } else {
                                    if (!TextUtils.isEmpty(basicResponse.getMsg())) {
                                        showToast(basicResponse.getMsg());
                                    }else{
                                        showToast("提交成功!");
                                    }
                                    finish();
                                }
                            } else {
                                // A failed status keeps the user on the form and shows the server
                                // message, or a default one.
                                if (basicResponse != null && !TextUtils.isEmpty(basicResponse.getMsg())) {
                                    showToast(basicResponse.getMsg());
                                } else {
                                    showToast("提交失败");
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
     * Sends the same fields as submitBindCard plus the isBound flag to confirmBindCard. Only
     * SUCCESS finishes the activity. A null body just dismisses the loader and leaves the form as
     * it is.
     */
    void submitBindWithReplace() {
        if (!AppUtils.isNetworkAvailable(activityContext)) {
            DialogUtils.showMessageDialog(activityContext, "网络不可用", "确定", "", 0, 0, false, null, null);
        } else {
            DialogUtils.showLoading(activityContext, "提交中...");
            String cookie = PrefsUtils.getString(activityContext, "cbtk", "");
            ApiService apiService = AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost), cookie);
            BindCardRequest bindCardRequest = new BindCardRequest();
            bindCardRequest.setBankName(bankNameView.getText().toString());
            bindCardRequest.setCity(city);
            bindCardRequest.setNumber(cardEdit.getText().toString().replaceAll(" ",""));
            bindCardRequest.setProvince(province);
            bindCardRequest.setReservePhone(phoneEdit.getText().toString());
            bindCardRequest.setBind(isBound);
            apiService.confirmBindCard(bindCardRequest)
                    .enqueue(new CookieCallBack<BasicResponse>(activityContext) {
                        @Override
                        public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                            super.onResponse(call, response);
                            BasicResponse basicResponse = response.body();
                            if (basicResponse != null) {
                                // On SUCCESS a toast appears only when the server sent a message.
                                // On failure a default text is used when none came.
                                if(basicResponse.getStatus().equals("SUCCESS")) {
                                    if (!TextUtils.isEmpty(basicResponse.getMsg())) {
                                        showToast(basicResponse.getMsg());
                                    }
                                    finish();
                                }else{
                                    if (!TextUtils.isEmpty(basicResponse.getMsg())) {
                                        showToast(basicResponse.getMsg());
                                    }else{
                                        showToast("确认打款失败");
                                    }
                                }
                            }
                            DialogUtils.dismissLoading();
                        }

                        @Override
                        public void onFailure(Call<BasicResponse> call, Throwable t) {
                            super.onFailure(call, t);
                            DialogUtils.dismissLoading();
                        }
                    });
        }
    }
}
