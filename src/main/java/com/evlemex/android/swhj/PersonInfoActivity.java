/*
 * Collects a user's name, ID-card number, income band and occupation, and submits them before
 * forwarding to the screen named by the launching intent. initViews wires the fields: four text
 * watchers repaint the next button and log edits into uiActions, while click and focus listeners
 * move the highlight underline and show or hide animated error rows. On start it loads the option
 * lists (loadJsonInfo) when AppConfig.jsonInfo is null and always ends in loadProfile, which may
 * prefill and lock the fields. Pressing next runs local checks, then checkIdentity asks the
 * server, and only a valid answer leads to submitInfo. onStop and onResume share an idle counter
 * that clears the name and ID after 300 seconds in the background.
 */
package com.evlemex.android.swhj;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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

import com.evlemex.android.swhj.callback.SelectCallback;
import com.evlemex.android.swhj.dto.BasicResponse;
import com.evlemex.android.swhj.dto.CheckIDResponse;
import com.evlemex.android.swhj.dto.ExpandAnimation;
import com.evlemex.android.swhj.dto.JsonInfo;
import com.evlemex.android.swhj.dto.PersonInfo;
import com.evlemex.android.swhj.dto.SaveProfile;
import com.evlemex.android.swhj.dto.UIAction;
import com.evlemex.android.swhj.task.ApiService;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.IdCardValidator;
import com.evlemex.android.swhj.utils.PrefsUtils;
import com.evlemex.android.swhj.view.ExtendClearEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import library.activity.JdActivity;
import library.activity.XueXinActivity;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Screen for the basic personal details step; it shares field state, the edit log and the idle
 * counter across listeners, network callbacks and lifecycle methods, all on the same instance.
 */
public class PersonInfoActivity extends UmengActivity {

    private Toolbar toolbar;
    private TextView titleView;
    private Button nextButton;
    private ExtendClearEditText nameEdit;

    private ExtendClearEditText identityEdit;
    private TextView incomeView;
    private TextView occupationView;
    private LinearLayout incomeLayout;
    private LinearLayout occupationLayout;
    private TextView identifyWarmView;

    /**
     * Log of user edits built by the text watchers; onDestroy hands it to AppUtils.saveActions
     * only when it holds at least one entry.
     */
    private ArrayList<UIAction> uiActions = new ArrayList<>();

    /**
     * Background counter thread started in onStop; onResume, the next onStop and onDestroy
     * interrupt it, which makes its loop return.
     */
    Thread idleThread;

    /**
     * Seconds counted by idleThread since the last onStop; onResume treats 300 or more as an
     * expired session, 300 ticks of 1000 ms being about five minutes.
     */
    long idleSeconds = 0;

    /**
     * While true, a name or ID change is logged; onResume sets both false just before clearing the
     * fields, so that clearing is not logged and the watcher flips the flag back to true.
     */
    boolean nameWatchSkip = true;
    boolean identityWatchSkip = true;

    private View nameLine;
    private View identityLine;
    private View incomeLine;
    private View occupationLine;

    /**
     * Error rows under the ID and name fields, shown with expandView and hidden with collapseView.
     */
    private View identityErrorView;
    private View nameErrorView;
    /**
     * Shake animation, its interpolator and the vibrator are built lazily by initAnimation; every
     * caller of shakeViews checks shakeAnimation for null first, because shakeViews uses both the
     * animation and vibrator.
     */
    private Animation shakeAnimation;
    private CycleInterpolator shakeInterpolator;
    private Vibrator vibrator;
    /**
     * Pixel height that error rows expand to; 0 means not yet read from the dimension resource,
     * and expandView or collapseView fill it on first use.
     */
    private int expandHeight = 0;

    @Override
    void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.person_info_layout);

        identifyWarmView = (TextView) findViewById(R.id.identifyWarmTv);
        identityErrorView = findViewById(R.id.identityError);
        nameErrorView = findViewById(R.id.nameError);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.title);
        // The toolbar title is blanked so that only the separate title TextView shows the heading.
        toolbar.setTitle("");
        titleView.setText("基本信息");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        nextButton = (Button) findViewById(R.id.btnNext);
        nameEdit = (ExtendClearEditText) findViewById(R.id.personName);
        identityEdit = (ExtendClearEditText) findViewById(R.id.personIdentity);
        incomeView = (TextView) findViewById(R.id.personIncome);
        occupationView = (TextView) findViewById(R.id.personOccupation);

        nameLine = findViewById(R.id.lineName);
        identityLine = findViewById(R.id.lineIdentity);
        incomeLine = findViewById(R.id.lineIncome);
        occupationLine = findViewById(R.id.lineOccupation);

        incomeLayout = (LinearLayout) findViewById(R.id.personIncomeLayout);
        occupationLayout = (LinearLayout) findViewById(R.id.personOccupationLayout);

        // Income watcher: the value only changes through the selection dialog or loadProfile, and
        // every change is logged and then used to recompute the next button's look.
        incomeView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button stays clickable either way; only its background switches. Example:
                // name and ID filled but income empty leaves canOk false and the disabled
                // drawable, and once all four fields have text the enabled drawable is set.
                boolean canOk = true;
                // Each income change is logged with the current text, the first argument and the
                // label string; unlike name and ID, there is no skip flag here.
                uiActions.add(AppUtils.createAction("userIDCardCtrl", incomeView.getText().toString(), "选择收入"));
                if (incomeView.getText().length() == 0) {
                    nextButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
                    canOk = false;
                }
                if (nameEdit.getText().length() == 0) {
                    nextButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
                    canOk = false;
                }
                if (identityEdit.getText().length() == 0) {
                    nextButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
                    canOk = false;
                }
                if (occupationView.getText().length() == 0) {
                    nextButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
                    canOk = false;
                }
                if (canOk) {
                    nextButton.setBackgroundResource(R.drawable.btn_next_r30_able);
                }
            }
        });
        // ID watcher: same button rule as the income watcher, but logging is gated by
        // identityWatchSkip so the programmatic clear in onResume is not recorded.
        identityEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean canOk = true;
                // A true flag means a normal edit, which is logged; a false flag means the
                // onResume clear, which is skipped once and the flag is reset so later edits are
                // logged again.
                if (identityWatchSkip) {
                    uiActions.add(AppUtils.createAction("userIDCardCtrl", identityEdit.getText().toString(), "修改身份证号"));
                }
                else {
                    identityWatchSkip = true;
                }
                if (incomeView.getText().length() == 0) {
                    nextButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
                    canOk = false;
                }
                if (nameEdit.getText().length() == 0) {
                    nextButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
                    canOk = false;
                }
                if (identityEdit.getText().length() == 0) {
                    nextButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
                    canOk = false;
                }
                if (occupationView.getText().length() == 0) {
                    nextButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
                    canOk = false;
                }
                if (canOk) {
                    nextButton.setBackgroundResource(R.drawable.btn_next_r30_able);
                }


            }
        });
        // Name watcher mirroring the ID watcher, gated by nameWatchSkip.
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean canOk = true;
                if (nameWatchSkip) {
                    uiActions.add(AppUtils.createAction("userIDCardCtrl", nameEdit.getText().toString(), "修改姓名"));
                }
                else {
                    nameWatchSkip = true;
                }
                if (incomeView.getText().length() == 0) {
                    nextButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
                    canOk = false;
                }
                if (nameEdit.getText().length() == 0) {
                    nextButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
                    canOk = false;
                }
                if (identityEdit.getText().length() == 0) {
                    nextButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
                    canOk = false;
                }
                if (occupationView.getText().length() == 0) {
                    nextButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
                    canOk = false;
                }
                if (canOk) {
                    nextButton.setBackgroundResource(R.drawable.btn_next_r30_able);
                }
            }
        });

        // Occupation watcher: logs every change, like the income watcher, then applies the same
        // four-field check to the next button.
        occupationView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean canOk = true;
                uiActions.add(AppUtils.createAction("userIDCardCtrl", occupationView.getText().toString(), "选择职业"));
                if (incomeView.getText().length() == 0) {
                    nextButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
                    canOk = false;
                }
                if (nameEdit.getText().length() == 0) {
                    nextButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
                    canOk = false;
                }
                if (identityEdit.getText().length() == 0) {
                    nextButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
                    canOk = false;
                }
                if (occupationView.getText().length() == 0) {
                    nextButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
                    canOk = false;
                }
                if (canOk) {
                    nextButton.setBackgroundResource(R.drawable.btn_next_r30_able);
                }
            }
        });


        // Tapping the name field highlights its underline and resets the other three; the error
        // row is collapsed only when it is visible and has height, because collapseView always
        // animates from the full height down to 0.
        nameEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameLine.setBackgroundColor(Color.parseColor("#ff6f00"));
                identityLine.setBackgroundColor(Color.parseColor("#e2e0dc"));
                incomeLine.setBackgroundColor(Color.parseColor("#e2e0dc"));
                occupationLine.setBackgroundColor(Color.parseColor("#e2e0dc"));
                // The occupation underline is shown only while the occupation row is the active
                // one, so every other row hides it.
                occupationLine.setVisibility(View.INVISIBLE);
                if (nameErrorView.getVisibility() == View.VISIBLE && nameErrorView.getHeight() > 0) {
                    collapseView(nameErrorView);
                }
            }
        });

        // On focus the name field gets the highlight, its clear icon when it has text, normal text
        // color and a collapsed error row; on losing focus the name is checked with
        // AppUtils.isValidName and a failure turns the text red, expands the error row, shakes the
        // field and vibrates.
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (nameEdit.getText().length() > 0) {
                        nameEdit.setClearIconVisible(true);
                    }
                    nameLine.setBackgroundColor(Color.parseColor("#ff6f00"));
                    identityLine.setBackgroundColor(Color.parseColor("#e2e0dc"));
                    incomeLine.setBackgroundColor(Color.parseColor("#e2e0dc"));
                    occupationLine.setBackgroundColor(Color.parseColor("#e2e0dc"));
                }
                else {
                    nameEdit.setClearIconVisible(false);
                    nameLine.setBackgroundColor(Color.parseColor("#e2e0dc"));
                }
                // Runs for both focus gain and loss, so the occupation underline stays hidden
                // while focus moves between the text fields.
                occupationLine.setVisibility(View.INVISIBLE);

                if (hasFocus) {
                    nameEdit.setTextColor(Color.parseColor("#333333"));
                    if (nameErrorView.getVisibility() == View.VISIBLE && nameErrorView.getHeight() > 0) {
                        collapseView(nameErrorView);
                    }
                }
                else {
                    // The name is trimmed before validation, so leading or trailing spaces alone
                    // never decide validity.
                    String name = nameEdit.getText().toString().trim();
                    if (!AppUtils.isValidName(name)) {
                        nameEdit.setTextColor(Color.parseColor("#ff240e"));
                        expandView(nameErrorView);
                        if (shakeAnimation == null) {
                            initAnimation(context);
                        }
                        shakeViews(nameEdit);
                    }
                    else if (nameErrorView.getVisibility() == View.VISIBLE && nameErrorView.getHeight() > 0) {
                        collapseView(nameErrorView);
                    }
                }
            }
        });

        // Tapping the ID field collapses any open ID error row first, then moves the highlight to
        // the ID underline.
        identityEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (identityErrorView.getVisibility() == View.VISIBLE && identityErrorView.getHeight() > 0) {
                    collapseView(identityErrorView);
                }
                nameLine.setBackgroundColor(Color.parseColor("#e2e0dc"));
                identityLine.setBackgroundColor(Color.parseColor("#ff6f00"));
                incomeLine.setBackgroundColor(Color.parseColor("#e2e0dc"));
                occupationLine.setBackgroundColor(Color.parseColor("#e2e0dc"));
                occupationLine.setVisibility(View.INVISIBLE);

            }
        });

        // Same focus pattern as the name field, but leaving the field validates the trimmed text
        // with IdCardValidator and sets the warning text before expanding the row, since the same
        // row also shows the server's duplicate message from checkIdentity.
        identityEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (identityEdit.getText().length() > 0) {
                        identityEdit.setClearIconVisible(true);
                    }
                    nameLine.setBackgroundColor(Color.parseColor("#e2e0dc"));
                    identityLine.setBackgroundColor(Color.parseColor("#ff6f00"));
                    incomeLine.setBackgroundColor(Color.parseColor("#e2e0dc"));
                    occupationLine.setBackgroundColor(Color.parseColor("#e2e0dc"));
                }
                else {
                    identityEdit.setClearIconVisible(false);
                    identityLine.setBackgroundColor(Color.parseColor("#e2e0dc"));
                }
                occupationLine.setVisibility(View.INVISIBLE);

                if (hasFocus) {
                    identityEdit.setTextColor(Color.parseColor("#333333"));
                    if (identityErrorView.getVisibility() == View.VISIBLE && identityErrorView.getHeight() > 0) {
                        collapseView(identityErrorView);
                    }
                }
                else {
                    String identityNumber = identityEdit.getText().toString().trim();
                    IdCardValidator validator = new IdCardValidator();
                    boolean valid = validator.validate(identityNumber);
                    if (!valid) {
                        identityEdit.setTextColor(Color.parseColor("#ff240e"));
                        identifyWarmView.setText("身份证格式不正确");
                        expandView(identityErrorView);
                        if (shakeAnimation == null) {
                            initAnimation(context);
                        }
                        shakeViews(identityEdit);
                    }
                    else if (identityErrorView.getVisibility() == View.VISIBLE && identityErrorView.getHeight() > 0) {
                        collapseView(identityErrorView);
                    }
                }
            }
        });
        // Tapping the income row hides the keyboard, highlights the income underline and opens a
        // selection dialog; the chosen value goes into incomeView, which fires the income watcher.
        incomeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(context, incomeLayout);

                nameLine.setBackgroundColor(Color.parseColor("#e2e0dc"));
                identityLine.setBackgroundColor(Color.parseColor("#e2e0dc"));
                incomeLine.setBackgroundColor(Color.parseColor("#ff6f00"));
                occupationLine.setBackgroundColor(Color.parseColor("#e2e0dc"));
                occupationLine.setVisibility(View.INVISIBLE);

                // Options come from the server data loaded by loadJsonInfo when present, otherwise
                // from the static AppConfig.incomeRanges fallback.
                DialogUtils.showSelectDialog(context, "收入", AppConfig.jsonInfo != null ? AppConfig.jsonInfo.getIncomeRanges() : AppConfig.incomeRanges, new SelectCallback() {
                    @Override
                    public void onSelected(String value) {
                        incomeView.setText(value);
                    }
                });
            }
        });

        // Occupation row: same flow as income, using job types from the loaded data or
        // AppConfig.jobTypes, and it is the only handler that makes the occupation underline
        // visible.
        occupationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(context, occupationLayout);

                nameLine.setBackgroundColor(Color.parseColor("#e2e0dc"));
                identityLine.setBackgroundColor(Color.parseColor("#e2e0dc"));
                incomeLine.setBackgroundColor(Color.parseColor("#e2e0dc"));
                occupationLine.setBackgroundColor(Color.parseColor("#ff6f00"));
                occupationLine.setVisibility(View.VISIBLE);

                DialogUtils.showSelectDialog(context, "职业", AppConfig.jsonInfo != null ? AppConfig.jsonInfo.getJobTypes() : AppConfig.jobTypes, new SelectCallback() {
                    @Override
                    public void onSelected(String value) {
                        occupationView.setText(value);
                    }
                });
            }
        });

        // Submission runs in three gates: local format checks for name and ID, then a check that
        // all four fields are non-empty, then the server-side ID check in checkIdentity, which is
        // the only path to submitInfo.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean hasError = false;
                String name = nameEdit.getText().toString().trim();
                // Both name and ID are checked even when the name fails, so one press can flag
                // both fields at once.
                if (!AppUtils.isValidName(name)) {
                    // The red color is applied only when the field lacks focus, because gaining
                    // focus resets the text color to normal in the focus listeners.
                    if (!nameEdit.hasFocus()) {
                        nameEdit.setTextColor(Color.parseColor("#ff240e"));
                    }
                    if (shakeAnimation == null) {
                        initAnimation(context);
                    }
                    shakeViews(nameEdit);
                    hasError = true;
                    expandView(nameErrorView);
                }
                String identity = identityEdit.getText().toString().trim();
                IdCardValidator validator = new IdCardValidator();
                boolean valid = validator.validate(identity);
                if (!valid) {
                    // The row is made visible before expandView runs, and expandView animates only
                    // when the row's height differs from the target, so a row already open is not
                    // animated again.
                    identityErrorView.setVisibility(View.VISIBLE);
                    if (!identityEdit.hasFocus()) {
                        identityEdit.setTextColor(Color.parseColor("#ff240e"));
                    }
                    if (shakeAnimation == null) {
                        initAnimation(context);
                    }
                    shakeViews(identityEdit);
                    hasError = true;
                    identifyWarmView.setText("身份证格式不正确");
                    expandView(identityErrorView);
                }

                // Only reached when both formats pass; income or occupation can still be empty,
                // and then just a toast is shown and nothing is sent.
                if (!hasError) {
                    boolean couldCommit = true;
                    if (incomeView.getText().length() == 0) {
                        couldCommit = false;
                    }
                    if (nameEdit.getText().length() == 0) {
                        couldCommit = false;
                    }
                    if (identityEdit.getText().length() == 0) {
                        couldCommit = false;
                    }
                    if (occupationView.getText().length() == 0) {
                        couldCommit = false;
                    }
                    if (!couldCommit) {
                        showToast("您有信息未填写");
                    }

                    else {
                        if (!hasError) {
                            // The trimmed ID is sent to the server; submission continues only from
                            // checkIdentity's response callback.
                            checkIdentity(identityEdit.getText().toString().trim());
                        }
                    }
                }

            }
        });

        // When option data is missing, loadJsonInfo fetches it and then calls loadProfile itself,
        // so loadProfile runs exactly once on either branch.
        if (AppConfig.jsonInfo == null) {
            loadJsonInfo();
        }
        else {
            loadProfile();
        }
    }

    /**
     * Asks the server whether the ID number is acceptable. A body with isValid() true continues to
     * submitInfo; a false result shows the duplicate-number warning under the ID field with red
     * text, shake and a toast. A null body does nothing beyond dismissing the loading dialog.
     */
    void checkIdentity(String identity) {
        if (!AppUtils.isNetworkAvailable(context)) {
            DialogUtils.showAlert(context, "网络不可用", "确定", "", 0, 0, false, null, null);
            return;
        }
        DialogUtils.showLoading(context, "获取中...");
        // Stored value under the "cbtk" key (empty string if absent) is passed to
        // AppUtils.createApi together with the base URL built from AppConfig.urlFormat and
        // apiHost; all four network methods here build their client the same way.
        String cbtk = PrefsUtils.getString(context, "cbtk", "");

        ApiService api = AppUtils.createApi(String.format(AppConfig.urlFormat, AppConfig.apiHost), cbtk);

        Map<String, String> m = new HashMap<>();
        m.put("value", identity);
        Call<CheckIDResponse> call = api.checkIdCard(m);
        // CookieCallBack receives the context; its own onResponse and onFailure are still called
        // through super before or after the local handling.
        call.enqueue(new CookieCallBack<CheckIDResponse>(context) {
            @Override
            public void onResponse(Call<CheckIDResponse> call, Response<CheckIDResponse> response) {
                super.onResponse(call, response);
                CheckIDResponse basicResponse = response.body();
                if (basicResponse != null) {
                    if (basicResponse.isValid()) {
                        submitInfo();
                    }
                    else {
                        identityEdit.setTextColor(Color.parseColor("#ff240e"));
                        identifyWarmView.setText("该身份证号码已存在");
                        expandView(identityErrorView);
                        if (shakeAnimation == null) {
                            initAnimation(context);
                        }
                        shakeViews(identityEdit);

                        showToast("该身份证号码已存在");
                    }
                }
                // Dismissed after the valid branch has already called submitInfo, which opens its
                // own loading dialog.
                DialogUtils.dismissLoading();
            }

            @Override
            public void onFailure(Call<CheckIDResponse> call, Throwable t) {
                DialogUtils.dismissLoading();
                super.onFailure(call, t);
            }
        });
    }

    /**
     * Each stop restarts the idle count from 0 in a new thread; an older thread, if any, is
     * interrupted first so that only one counter advances idleSeconds.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Reset before the thread starts, so a leftover count from an earlier stop never shortens
        // the next 300-second window.
        idleSeconds = 0;
        if (idleThread == null) {
            idleThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // This loop ends on its own once idleSeconds reaches 300. An
                    // InterruptedException ends the thread.
                    while (idleSeconds < 300) {
                        try {
                            idleSeconds++;
                            Thread.sleep(1000l);
                        }
                        catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                    }

                }
            });
            idleThread.start();
        }
        else {
            // Interrupting makes the old thread's sleep throw, and its catch block returns; if
            // that thread already finished, the interrupt has no effect.
            idleThread.interrupt();
            idleThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (idleSeconds < 300) {
                        try {
                            idleSeconds++;
                            Thread.sleep(1000l);
                        }
                        catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                    }

                }
            });
            idleThread.start();
        }
    }

    /**
     * On return to the screen, a count of at least 300 clears and unlocks the name and ID fields,
     * so a profile prefilled and locked by loadProfile becomes editable and empty again; income
     * and occupation are kept.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (idleSeconds >= 300) {
            idleSeconds = 0;
            // Setting both flags false makes the two setText("") calls skip logging; each watcher
            // then resets its flag to true.
            nameWatchSkip = false;
            identityWatchSkip = false;
            nameEdit.setText("");
            identityEdit.setText("");
            nameEdit.setEnabled(true);
            identityEdit.setEnabled(true);
        }
        // Stops the counter while the screen is visible; the count is kept and only reset by the
        // next onStop or by the expiry branch above.
        if (idleThread != null) {
            idleThread.interrupt();
        }
    }

    /**
     * Fetches the saved profile; when it has a non-empty name it fills all four fields and
     * disables the name and ID fields so they cannot be edited. An empty name leaves the form as
     * it is.
     */
    void loadProfile() {
        if (!AppUtils.isNetworkAvailable(context)) {
            DialogUtils.showAlert(context, "网络不可用", "确定", "", 0, 0, false, null, null);
            return;
        }
        DialogUtils.showLoading(context, "获取中...");
        String cbtk = PrefsUtils.getString(context, "cbtk", "");

        ApiService api = AppUtils.createApi(String.format(AppConfig.urlFormat, AppConfig.apiHost), cbtk);
        Call<SaveProfile> call = api.getProfile();
        call.enqueue(new CookieCallBack<SaveProfile>(context) {
            @Override
            public void onResponse(Call<SaveProfile> call, Response<SaveProfile> response) {
                super.onResponse(call, response);
                SaveProfile basicResponse = response.body();
                if (basicResponse != null) {
                    // The name decides whether a profile exists; the card number, income and job
                    // are copied without their own emptiness checks.
                    if (!TextUtils.isEmpty(basicResponse.getName())) {
                        nameEdit.setText(basicResponse.getName());
                        identityEdit.setText(basicResponse.getCardNo());
                        // The clear icon is hidden explicitly because a disabled field should not
                        // offer clearing, and the focus listener would otherwise show it for
                        // non-empty text.
                        nameEdit.setEnabled(false);
                        identityEdit.setEnabled(false);
                        nameEdit.setClearIconVisible(false);
                        incomeView.setText(basicResponse.getIncome());
                        occupationView.setText(basicResponse.getJob());
                    }

                }
                DialogUtils.dismissLoading();
            }

            @Override
            public void onFailure(Call<SaveProfile> call, Throwable t) {
                DialogUtils.dismissLoading();
                super.onFailure(call, t);
            }
        });
    }

    /**
     * Loads the option lists used by the income and occupation dialogs into AppConfig.jsonInfo,
     * then always continues to loadProfile, on success, null body or failure alike.
     */
    void loadJsonInfo() {
        if (!AppUtils.isNetworkAvailable(context)) {
            DialogUtils.showAlert(context, "网络不可用", "确定", "", 0, 0, false, null, null);
            return;
        }
        DialogUtils.showLoading(context, "获取中...");
        String cbtk = PrefsUtils.getString(context, "cbtk", "");

        ApiService api = AppUtils.createApi(String.format(AppConfig.urlFormat, AppConfig.apiHost), cbtk);
        Call<JsonInfo> call = api.getJsonInfo();
        call.enqueue(new CookieCallBack<JsonInfo>(context) {
            @Override
            public void onResponse(Call<JsonInfo> call, Response<JsonInfo> response) {
                JsonInfo basicResponse = response.body();
                if (basicResponse != null) {
                    // Builds a string copy of the kids array, one entry per element in the same
                    // order; for example kids {1, 2} gives kidStr {"1", "2"}.
                    basicResponse.setKidStr(new String[basicResponse.getKids().length]);
                    for (int i = 0; i < basicResponse.getKids().length; i++) {
                        basicResponse.getKidStr()[i] = basicResponse.getKids()[i] + "";
                    }
                    // Stored only when a body arrived, so a failed load leaves jsonInfo null and
                    // the dialogs fall back to the static AppConfig lists.
                    AppConfig.jsonInfo = basicResponse;
                }

                loadProfile();
            }

            @Override
            public void onFailure(Call<JsonInfo> call, Throwable t) {
                // Even on failure the profile is still requested, so the form can be prefilled
                // without the option data.
                loadProfile();
            }
        });
    }

    /**
     * Sends the four trimmed field values plus the stored "username" as mobile number. On a
     * "SUCCESS" status it shows any message, opens the next screen named by the intent's
     * "activity" extra and finishes; any other status shows the message or a generic toast and
     * keeps the screen open.
     */
    void submitInfo() {
        if (!AppUtils.isNetworkAvailable(context)) {
            DialogUtils.showAlert(context, "网络不可用", "确定", "", 0, 0, false, null, null);
            return;
        }
        // Uses this activity directly as the context for the loading dialog, while the other
        // network methods pass the context field.
        DialogUtils.showLoading(this, "提交中...");
        String name = nameEdit.getText().toString().trim();
        String identity = identityEdit.getText().toString().trim();
        String income = incomeView.getText().toString().trim();
        String occupation = occupationView.getText().toString().trim();

        // Checked in order name, ID, income, occupation, so only the first empty field gets a
        // toast and no request is sent.
        if (TextUtils.isEmpty(name)) {
            showToast("姓名不能为空");
        }
        else if (TextUtils.isEmpty(identity)) {
            showToast("身份证不能为空");
        }
        else if (TextUtils.isEmpty(income)) {
            showToast("收入不能为空");
        }
        else if (TextUtils.isEmpty(occupation)) {
            showToast("职业不能为空");
        }
        else {
            PersonInfo p = new PersonInfo();
            p.setCardNo(identity);
            p.setIncome(income);
            p.setJob(occupation);
            p.setName(name);
            // The mobile number is not a form field; it is read from preferences under "username",
            // defaulting to an empty string.
            p.setMobile(PrefsUtils.getString(this, "username", ""));

            String cbtk = PrefsUtils.getString(context, "cbtk", "");

            ApiService api = AppUtils.createApi(String.format(AppConfig.urlFormat, AppConfig.apiHost), cbtk);
            Call<BasicResponse> call = api.submitPersonInfo(p);
            call.enqueue(new CookieCallBack<BasicResponse>(context) {
                @Override
                public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                    super.onResponse(call, response);

                    BasicResponse basicResponse = response.body();

                    if (basicResponse != null) {
                        // The status is compared with equals on the returned value, so a body
                        // whose status is null would throw here instead of reaching the else
                        // branch.
                        if (basicResponse.getStatus().equals("SUCCESS")) {
                            if (!TextUtils.isEmpty(basicResponse.getMsg())) {
                                showToast(basicResponse.getMsg());
                            }

                            // The launching screen passes a key in the "activity" extra that picks
                            // the follow-up destination; an empty or unknown key opens nothing and
                            // the screen simply finishes.
                            String activity = getIntent().getStringExtra("activity");
                            if (!TextUtils.isEmpty(activity)) {
                                if (activity.equals("personDetail")) {
                                    Intent i = new Intent(context, ActivityAllPersonInfo.class);
                                    startActivity(i);
                                }

                                else if (activity.equals("faceAuth")) {
                                    startActivity(new Intent(context, FaceAuthActivity.class));
                                }
                                else if (activity.equals("bindCard")) {
                                    startActivity(new Intent(context, PersonBindCardActivity.class));
                                }
                                else if (activity.equals("fourVerify")) {
                                    Intent intent = new Intent(context, AuthNecessaryActivity.class);
                                    intent.putExtra("fq", getIntent().getBooleanExtra("fq", false));
                                    startActivity(intent);
                                }
                                else if (activity.equals("phoneAuth")) {
                                    // When the intent's "isThirdCertPhone" flag is false or
                                    // absent, the native phone auth step opens; otherwise a
                                    // WebViewActivity loads AppConfig.phoneCertUrl with extra
                                    // display flags and a "pageForm" extra.
                                    if (!getIntent().getBooleanExtra("isThirdCertPhone", false)) {
                                        startActivity(new Intent(context, PhoneAuthStepOneActivity.class));
                                    } else {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("web_activity_link", AppConfig.phoneCertUrl);
                                        bundle.putString("web_activity_title", getString(R.string.cellphone_cert));
                                        bundle.putBoolean("caBack", true);
                                        bundle.putBoolean("showRight",true);
                                        Intent intent = new Intent(context, WebViewActivity.class);
                                        intent.putExtras(bundle);
                                        intent.putExtra("pageForm","tab2");
                                        startActivity(intent);
                                    }
                                }
                                else if (activity.equals("rh")) {
                                    // This branch needs a "url" extra; without it the user gets a
                                    // toast, the dialog is dismissed and the screen finishes,
                                    // returning before the shared finish and dismiss below.
                                    if (TextUtils.isEmpty(getIntent().getStringExtra("url"))) {
                                        showToast("链接获取失败 请刷新页面");
                                        DialogUtils.dismissLoading();
                                        finish();
                                        return;
                                    }
                                    Bundle bundle = new Bundle();
                                    bundle.putString("web_activity_link", getIntent().getStringExtra("url"));
                                    bundle.putString("web_activity_title", getString(R.string.rh_cert));
                                    Intent intent = new Intent(context, WebViewActivity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                                else if (activity.equals("wx")) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost) + AppUtils.getH5Url("#/weixinIntro", context));
                                    bundle.putString("web_activity_title", getString(R.string.wx_cert));
                                    Intent intent = new Intent(context, WebViewActivity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                                else if (activity.equals("jd")) {
                                    Intent intent = new Intent(context, JdActivity.class);
                                    startActivity(intent);
                                }
                                else if (activity.equals("alipay")) {

                                }
                                else if (activity.equals("xuexin")) {
                                    Intent intent = new Intent(context, XueXinActivity.class);
                                    startActivity(intent);

                                }
                                else if (activity.equals("question")) {
                                    Bundle bundle = new Bundle();
                                    // The questionnaire link appends the stored username as a
                                    // query parameter to the base URL built from
                                    // AppConfig.urlFormat and apiHost.
                                    bundle.putString("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost) + String.format("/static/modules/cert/questionnaire/question.html?username=%1$s", PrefsUtils.getString(context, "username", "")));
                                    bundle.putString("web_activity_title", getString(R.string.question_cert));
                                    Intent intent = new Intent(context, WebViewActivity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                                else if (activity.equals("tx")) {
                                    Intent intent = new Intent(context, CommunicationAuthActivity.class);
                                    startActivity(intent);
                                } else if (activity.equals("profile")) {
                                    // For the "profile" key no screen is opened; RESULT_OK is set
                                    // so the caller that started this screen for a result learns
                                    // of the save before finish.
                                    setResult(RESULT_OK);
                                }
                            }

                            // Every success path finishes this screen except the early return in
                            // the "rh" branch, which finishes on its own.
                            finish();
                        }
                        else {
                            if (!TextUtils.isEmpty(basicResponse.getMsg())) {
                                showToast(basicResponse.getMsg());
                            }
                            else {
                                showToast("返回异常");
                            }
                        }
                    }
                    DialogUtils.dismissLoading();
                }

                @Override
                public void onFailure(Call<BasicResponse> call, Throwable t) {
                    // The toast and dismissal run before CookieCallBack's own failure handling.
                    showToast("提交失败");
                    DialogUtils.dismissLoading();
                    super.onFailure(call, t);
                }
            });
        }
    }

    @Override
    void initListeners() {

    }

    @Override
    void initData() {

    }

    /**
     * The toolbar's up arrow finishes the screen, and the event still goes to the superclass
     * through the return.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds the shared shake: a horizontal move from 0 to 10 pixels over 300 ms, with
     * CycleInterpolator(8) repeating it 8 times back and forth within those 300 ms, about 37.5 ms
     * per cycle; it also fetches the vibrator that shakeViews needs.
     */
    public void initAnimation(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        shakeAnimation = new TranslateAnimation(0, 10, 0, 0);
        shakeAnimation.setDuration(300);
        shakeInterpolator = new CycleInterpolator(8);
        shakeAnimation.setInterpolator(shakeInterpolator);
    }

    /**
     * Starts the same shared animation on each given field, then vibrates once for all of them;
     * initAnimation must have run first or the vibrator is null.
     */
    public void shakeViews(EditText... editTexts) {
        for (EditText editText : editTexts) {
            editText.startAnimation(shakeAnimation);
        }
        // 振动模式：等待0毫秒后振动500毫秒，不重复
        vibrator.vibrate(new long[]{0, 500}, -1);
    }

    /**
     * Makes the row visible and grows it from 0 to the resource height over 500 ms, but only when
     * its current height differs from that target, so repeated error calls do not restart the
     * animation.
     */
    void expandView(View view) {
        view.setVisibility(View.VISIBLE);
        // The dimension is read once and cached in expandHeight, then reused by both expandView
        // and collapseView.
        if (expandHeight == 0) {
            expandHeight = getResources().getDimensionPixelSize(R.dimen.public_space_value_24);
        }

        if (view.getHeight() != expandHeight) {
            ExpandAnimation ea = new ExpandAnimation(0, expandHeight, view);
            ea.setDuration(500);
            ea.setInterpolator(new AccelerateDecelerateInterpolator());
            view.startAnimation(ea);
        }
    }

    /**
     * Always animates from the full height down to 0 over 500 ms without checking the current
     * height; callers check that the row is visible and has height before calling.
     */
    void collapseView(View view) {
        if (expandHeight == 0) {
            expandHeight = getResources().getDimensionPixelSize(R.dimen.public_space_value_24);
        }

        ExpandAnimation ea = new ExpandAnimation(expandHeight, 0, view);
        ea.setDuration(500);
        ea.setInterpolator(new AccelerateDecelerateInterpolator());
        view.startAnimation(ea);
    }

    /**
     * Saves the collected edit log only when it is not empty, and interrupts the idle counter so
     * it does not keep running after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        if (uiActions.size() > 0) {
            AppUtils.saveActions(context, uiActions);
        }
        if (idleThread != null) {
            idleThread.interrupt();
        }
        super.onDestroy();
    }
}
