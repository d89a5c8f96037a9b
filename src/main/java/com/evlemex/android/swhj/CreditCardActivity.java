/*
 * Collects a credit card number and its billing and repayment days, checks them, and sends them to
 * a bank card service. initViews sets up the toolbar, the card field with its click, focus and
 * formatting listeners, the camera scan button and two day-picker rows. The commit button checks
 * the number; if it is invalid, the field shakes and an error strip expands, and otherwise
 * submitCard sends the data. A response with a reference id opens a confirmation dialog and then
 * an activation dialog, which returns to MainActivity. CardNumberWatcher splits typed digits into
 * groups of four with spaces, and every check removes those spaces first.
 */
package com.evlemex.android.swhj;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.f;
import com.evlemex.android.swhj.dialog.ActivationDialog;
import com.evlemex.android.swhj.listener.ChoiceCallback;
import com.evlemex.android.swhj.listener.OnConfirmListener;
import com.evlemex.android.swhj.dto.BankCardRes;
import com.evlemex.android.swhj.dto.ExpandAnimation;
import com.evlemex.android.swhj.dto.UIAction;
import com.evlemex.android.swhj.task.BankCardService;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.ApiUtils;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PermissionHelper;
import com.evlemex.android.swhj.utils.PrefsUtils;
import com.evlemex.android.swhj.view.ExtendClearEditText;
import com.kernal.bankcard.camera.ScanCamera;
import com.kernal.bankcard.utils.c;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Response;

public class CreditCardActivity extends UmengActivity implements TextWatcher {

    private Toolbar toolbar;
    private TextView titleView;

    private LinearLayout billDateLayout;

    int defaultValue = 91;

    TextView dueDateView;
    TextView billDateView;

    private ExtendClearEditText cardEditText;
    private Button commitButton;
    private ImageView cameraButton;
    private LinearLayout dueDateLayout;

    private ArrayList<UIAction> uiActions = new ArrayList<>();
    /**
     * Set in initViews from the intent extra of the same name, or to an empty string when that
     * extra is absent.
     */
    String pageForm;

    /**
     * Tip strip under the card field; showErrorView and hideErrorView animate its height between 0
     * and errorViewHeight.
     */
    View cardErrorView;

    //动画
    private Vibrator vibrator;
    /**
     * Created lazily by initAnimations; callers test it for null first because shakeFields needs
     * both it and the vibrator.
     */
    private Animation shakeAnimation;
    private CycleInterpolator shakeInterpolator;

    /**
     * Request code for the camera permission, kept apart from 100, which is used for the scanner
     * result in onActivityResult.
     */
    private final int cameraRequestCode = 12;
    /**
     * Cached pixel size of the error strip; 0 means the dimension has not been read yet.
     */
    private int errorViewHeight = 0;

    @Override
    void initViews(Bundle savedInstanceState) {

        setContentView(R.layout.creditcard_layout);
        com.kernal.bankcard.utils.a_2.a().b();

        if (getIntent().hasExtra("pageForm")) {
            pageForm = getIntent().getStringExtra("pageForm");
        } else {
            pageForm = "";
        }
        cardErrorView = findViewById(R.id.cardError);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.title);
        // The toolbar title is blanked so that only the custom titleView text shows.
        toolbar.setTitle("");
        titleView.setText("信用卡认证");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView rightView = (TextView) findViewById(R.id.rightTv);
        rightView.setText(getResources().getString(R.string.hotline));
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, HotLineActivity.class);
                startActivity(intent);
            }
        });

        dueDateView = (TextView) findViewById(R.id.dueDate);
        billDateView = (TextView) findViewById(R.id.billDate);
        cardEditText = (ExtendClearEditText) findViewById(R.id.cardEdt);
        cameraButton = (ImageView) findViewById(R.id.cardCamera);
        commitButton = (Button) findViewById(R.id.btnCommit);

        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean hasError = false;
                // Spaces inserted by CardNumberWatcher are removed before the number check.
                String cardContent = cardEditText.getText().toString().replaceAll(" ", "");//校验
                if (!ApiUtils.isValidCardNumber(cardContent)) {
                    hasError = true;
                    // The red colour is applied only without focus, because the focus listener
                    // resets the colour to dark grey when focus is gained.
                    if (!cardEditText.hasFocus()) {
                        cardEditText.setTextColor(Color.parseColor("#ff240e"));
                    }

                    if (null == shakeAnimation) {
                        initAnimations(context);
                    }

                    shakeFields(cardEditText);
                    showErrorView(cardErrorView);
                }
                // The day views get text only from the choice dialogs, so empty text means no day
                // was picked yet.
                if (!hasError) {
                    if (TextUtils.isEmpty(cardEditText.getText().toString()) || TextUtils.isEmpty(dueDateView.getText().toString()) || TextUtils.isEmpty(billDateView.getText().toString())) {
                        showToast("您有信息未填写");
                    } else {
                        //提交认证
                        submitCard();

                    }
                }
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionHelper helper = new PermissionHelper(context);

                // Without permission this tap only requests it; the scanner starts only from the
                // else branch on a tap made once permission is held.
                if (!helper.hasPermission(Manifest.permission.CAMERA)) {
                    helper.requestPermission(Manifest.permission.CAMERA, cameraRequestCode, "照相机");
                } else {
                    Intent cardIntent = new Intent(context, ScanCamera.class);
                    cardIntent.putExtra("devcode", c.a);
                    cardIntent.putExtra("CopyrightInfo", "");
                    // Request code 100 is the value onActivityResult checks before reading the
                    // scanned number.
                    startActivityForResult(cardIntent, 100);
                }
            }
        });

        dueDateLayout = (LinearLayout) findViewById(R.id.openDueDate);
        billDateLayout = (LinearLayout) findViewById(R.id.openBillDate);

        billDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Refills the shared static day list if it is null before the dialog reads it.
                initDayOptions();
                DialogUtils.showChoiceDialog(context, "账单日", AppConfig.dayOptions, new ChoiceCallback() {
                    @Override
                    public void onChoice(String name) {
                        billDateView.setText(name);
                    }
                });
            }
        });

        dueDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                initDayOptions();
                DialogUtils.showChoiceDialog(context, "还款日", AppConfig.dayOptions, new ChoiceCallback() {
                    @Override
                    public void onChoice(String name) {
                        dueDateView.setText(name);
                    }
                });
            }
        });

        cardEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The strip collapses only when it is visible and already has height, so a strip
                // that is already collapsed is not animated again.
                if (cardErrorView.getVisibility() == View.VISIBLE && cardErrorView.getHeight() > 0) {
                    hideErrorView(cardErrorView);
                }

            }
        });
        // Gaining focus restores the dark colour, shows the clear icon for non-empty text and
        // hides the error. Losing focus checks the number and either flags and shakes the field or
        // hides a visible error.
        cardEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {//加监听
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (cardEditText.getText().length() > 0) {
                        cardEditText.setClearIconVisible(true);
                    }
                    cardEditText.setTextColor(Color.parseColor("#333333"));
                    if (cardErrorView.getVisibility() == View.VISIBLE && cardErrorView.getHeight() > 0) {
                        hideErrorView(cardErrorView);
                    }
                } else {
                    cardEditText.setClearIconVisible(false);
                    if (!ApiUtils.isValidCardNumber(cardEditText.getText().toString().replaceAll(" ", ""))) {
                        cardEditText.setTextColor(Color.parseColor("#ff240e"));
                        showErrorView(cardErrorView);

                        if (null == shakeAnimation) {
                            initAnimations(context);
                        }

                        shakeFields(cardEditText);//发现错误 就抖
                    } else {
                        if (cardErrorView.getVisibility() == View.VISIBLE && cardErrorView.getHeight() > 0) {
                            hideErrorView(cardErrorView);
                        }
                    }
                }
            }
        });

        addTextWatchers();
    }

    /**
     * Thirty entries, "1日" to "30日"; submitCard drops the final character to get the number, so
     * "15日" becomes 15.
     */
    private void initDayOptions() {
        if (AppConfig.dayOptions == null) {
            AppConfig.dayOptions = new String[]{"1日", "2日", "3日", "4日", "5日", "6日", "7日", "8日", "9日", "10日", "11日", "12日", "13日",
                    "14日", "15日", "16日", "17日", "18日", "19日", "20日", "21日", "22日", "23日", "24日",
                    "25日", "26日", "27日", "28日", "29日", "30日"};
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 100 is passed on.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            //BankCard
            handleScanResult(resultCode, data);
        }
    }

    private void handleScanResult(int resultCode, Intent data) {
        String cardNum = data.getStringExtra("CardNum");
        if (resultCode == Activity.RESULT_OK) {
            if (!TextUtils.isEmpty(cardNum)) {
                // Setting the text fires CardNumberWatcher, which regroups it. A scanned
                // "6222020200112233" of 16 digits becomes "6222 0202 0011 2233".
                cardEditText.setText(cardNum.replace(" ", ""));
            }

        } else {
            cardEditText.setText("");
        }
    }

    void addTextWatchers() {

        dueDateView.addTextChangedListener(this);
        billDateView.addTextChangedListener(this);

        // The formatter is tied to this field and also installs a digits-only key listener on it.
        cardEditText.addTextChangedListener(new CardNumberWatcher(cardEditText));
    }

    @Override
    void initData() {
        // Overwrites the shared day list every time this runs, unlike initDayOptions, which fills
        // it only when it is null.
        AppConfig.dayOptions = new String[]{"1日", "2日", "3日", "4日", "5日", "6日", "7日", "8日", "9日", "10日", "11日", "12日", "13日",
                "14日", "15日", "16日", "17日", "18日", "19日", "20日", "21日", "22日", "23日", "24日",
                "25日", "26日", "27日", "28日", "29日", "30日"};
    }

    @Override
    void initEvents() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow closes this screen.
            case android.R.id.home:
                finish();
                break;

        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
    }


    @Override
    protected void onResume() {
        super.onResume();


    }

    /**
     * Builds a 10 px horizontal translate over 300 ms; CycleInterpolator(8) makes it swing back
     * and forth eight times, which gives the shake.
     */
    public void initAnimations(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        shakeAnimation = new TranslateAnimation(0, 10, 0, 0);
        shakeAnimation.setDuration(300);
        shakeInterpolator = new CycleInterpolator(8);
        shakeAnimation.setInterpolator(shakeInterpolator);

    }

    public void shakeFields(EditText... fields) {
        for (EditText field : fields) {
            field.startAnimation(shakeAnimation);

        }
        // Pattern {0, 500} means no delay and then 500 ms of vibration; -1 means it does not
        // repeat.
        vibrator.vibrate(new long[]{0, 500}, -1);
    }

    /**
     * Makes the strip visible and then grows it from 0 to errorViewHeight over 500 ms. The grow is
     * skipped when the strip already has that height, so repeated errors do not replay it.
     */
    void showErrorView(View tipsView) {
        tipsView.setVisibility(View.VISIBLE);
        if (errorViewHeight == 0) {
            errorViewHeight = getResources().getDimensionPixelSize(R.dimen.public_space_value_24);
        }


        if (tipsView.getHeight() != errorViewHeight) {
            ExpandAnimation animation = new ExpandAnimation(0, errorViewHeight, tipsView);
            animation.setDuration(500);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            tipsView.startAnimation(animation);
        }


    }

    /**
     * Shrinks the strip from the cached height to 0 over 500 ms; visibility is left unchanged
     * here.
     */
    void hideErrorView(final View tipsView) {
        if (errorViewHeight == 0) {
            errorViewHeight = getResources().getDimensionPixelSize(R.dimen.public_space_value_24);
        }
        ExpandAnimation animation = new ExpandAnimation(errorViewHeight, 0, tipsView);
        animation.setDuration(500);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        tipsView.startAnimation(animation);


    }


    /**
     * Keeps the card field grouped in fours. beforeTextChanged records the old length and space
     * count, onTextChanged copies the new text into digitsBuffer and decides whether to reformat,
     * and afterTextChanged rebuilds the text and restores the cursor.
     */
    public class CardNumberWatcher implements TextWatcher {

        private EditText editText;

        private StringBuffer digitsBuffer = new StringBuffer();


        private boolean needFormat = false;

        int cursorPosition;

        String formattedText = "";

        private int oldLength;

        int newLength;

        int spaceCount = 0;

        public CardNumberWatcher(EditText editText) {
            this.editText = editText;
            // DigitsKeyListener limits keyboard input to the digits 0 to 9.
            this.editText.setKeyListener(new DigitsKeyListener());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            formattedText = "";
            oldLength = s.length();
            // The buffer is cleared on every change so that onTextChanged can refill it with only
            // the current text.
            if (digitsBuffer.length() > 0) {
                digitsBuffer.delete(0, digitsBuffer.length());
            }

            spaceCount = 0;
            // Spaces in the old text are counted here so that afterTextChanged can tell how many
            // separators the reformat added.
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == ' ') {
                    spaceCount++;
                }
            }

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            newLength = s.length();
            String content = s.toString();
            digitsBuffer.append(content);
            // The !needFormat guard stops recursion. The setText in afterTextChanged runs this
            // callback again while needFormat is still true, so the else branch resets it and the
            // nested afterTextChanged skips formatting. Text of three or fewer characters is never
            // regrouped.
            if (newLength != oldLength && newLength > 3 && !needFormat) {
                needFormat = true;
            } else {
                needFormat = false;
            }

        }

        /**
         * Adds a space after each complete block of four and then appends the final partial or
         * full block. "1234567890" gives "1234 5678 90" and returns 2; "12345678" gives "1234
         * 5678" with no trailing space and returns 1; an empty string gives "" and returns 0.
         */
        public int formatWithSpaces(String s, EditText editText) {
            formattedText = "";
            int length = s.length();
            int spaceCount = 0;
            for (int i = 0; i < length; i++) {
                if (i % 4 == 0 && i != 0) {

                    String section = s.substring(i - 4, i);
                    spaceCount++;
                    formattedText += section + " ";


                }
                if (i == s.length() - 1) {
                    formattedText += s.substring(i - i % 4);

                }
            }

            return spaceCount;
        }

        @Override
        public void afterTextChanged(Editable s) {

            if (needFormat) {

                // The cursor position is read before setText, because setText moves it.
                cursorPosition = editText.getSelectionEnd();//获取光标位置

                //去掉，--空格 start
                int i = 0;
                // Deleting without incrementing i keeps the index on the character that shifted
                // into place.
                while (i < digitsBuffer.length()) {//去掉空格
                    if (digitsBuffer.charAt(i) == ' ') {
                        digitsBuffer.deleteCharAt(i);
                        continue;
                    }
                    i++;
                }
                //去掉，--空格 end

                //添加-- start
                int tempSpaceCount = formatWithSpaces(digitsBuffer.toString(), editText);
                //验证光标位置 start
                if (formattedText.length() > oldLength && (cursorPosition % 5 == 0)) {//增加操作
                    cursorPosition = cursorPosition + 1;
                }
                // In the same example the new space count 1 exceeds the old 0 and the cursor 6 is
                // at least 5, so the cursor becomes 7. The clamp below then limits it to the text
                // length 6.
                if (tempSpaceCount > spaceCount && cursorPosition >= formattedText.length() - 1) {
                    cursorPosition = cursorPosition + (tempSpaceCount - spaceCount);
                }
                if (cursorPosition > formattedText.length()) {//定位光标防止错位
                    cursorPosition = formattedText.length();
                } else if (cursorPosition < 0) {
                    cursorPosition = 0;
                }
                //验证光标位置 end

                editText.setText(formattedText);
                // The selection is set on the new text, with the cursor clamped to a valid range.
                Selection.setSelection(editText.getText(), cursorPosition);
                needFormat = false;


            }

            if (oldLength != cardEditText.getText().length()) {
            }

        }
    }


    /**
     * Stops with an alert when there is no network. Otherwise it shows a loading dialog and builds
     * the service from the configured host and the stored "cbtk" value. The request sends the card
     * number without spaces and the two days as integers.
     */
    void submitCard() {
        if (!ApiUtils.isNetworkAvailable(context)) {
            DialogUtils.showAlertDialog(context, "网络不可用", "确定", "", 0, 0, false,
                    null, null);
        } else {
            DialogUtils.showLoading(context, "提交中...");
            String cbtk = PrefsUtils.getString(context, "cbtk", "");
            BankCardService bankCardService = ApiUtils.createBankCardService(String.format(AppConfig.urlFormat, AppConfig.apiHost), cbtk);
            HashMap<String,Object> taskParam = new HashMap<>();
            taskParam.put("cardNo",cardEditText.getText().toString().replaceAll(" ", ""));
            String billDay = billDateView.getText().toString();
            String repayDay = dueDateView.getText().toString();
            // Relies on the day text ending with the one-character 日 suffix from the choice list,
            // for example "28日" becomes 28. The commit button checks that both day views are
            // non-empty before calling this.
            taskParam.put("billDay",Integer.parseInt(billDay.substring(0,billDay.length()-1)));
            taskParam.put("repaymentDay",Integer.parseInt(repayDay.substring(0,repayDay.length()-1)));
            bankCardService.submitCreditCard(taskParam).enqueue(new CookieCallBack<BankCardRes>(context) {
                @Override
                public void onResponse(Call<BankCardRes> call, Response<BankCardRes> response) {
                    // The loading dialog is dismissed before branching, so it closes whether or
                    // not a reference id arrives.
                    DialogUtils.dismissLoading();
                    BankCardRes bankCardRes = response.body();
                    // A null body gives a null refId and leads to the else branch.
                    final String refId = bankCardRes != null ? bankCardRes.getRefId() : null;
                    if (!TextUtils.isEmpty(refId)){
                        // Confirming opens ActivationDialog with the refId. Its activation
                        // callback opens MainActivity with the "tab2" extra set to true and
                        // finishes this screen.
                        DialogUtils.showConfirmDialog(CreditCardActivity.this.context, "我们将从您的信用卡扣除1分钱用来激活额度", "开始验卡", "再想想",
                                18, R.color.c_333, R.color.step_finish, R.color.c_999, false,
                                new OnConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        new ActivationDialog(CreditCardActivity.this, refId,false, new ActivationDialog.ActivationListener() {
                                            @Override
                                            public void onActivated() {
                                                Intent intent = new Intent(CreditCardActivity.this.context,MainActivity.class);
                                                intent.putExtra("tab2",true);
                                                startActivity(intent);
                                                finish();
                                            }
                                        });
                                    }
                                }, null);

                    }else{
                        f.a("激活失败，请重试");
                    }
                }

                @Override
                public void onFailure(Call<BankCardRes> call, Throwable t) {
                    DialogUtils.dismissLoading();
                    // After the loading dialog is closed, further failure handling is left to
                    // CookieCallBack.
                    super.onFailure(call, t);
                }
            });
        }

    }
}
