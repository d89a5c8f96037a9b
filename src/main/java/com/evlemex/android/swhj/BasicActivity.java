package com.evlemex.android.swhj;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.evlemex.android.swhj.dto.BasicResponse;
import com.evlemex.android.swhj.event.MessageEvent;
import com.evlemex.android.swhj.utils.AppUtils;
import com.google.gson.Gson;

import java.io.InputStream;

import library.common.UserHolder;

/**
 * Base of every UmengActivity. onCreate sets the context fields, then runs the hooks a screen
 * overrides: the layout hook (the one taking a Bundle) first, then views, listeners, data,
 * and last the post-init hooks. Resume/pause/destroy hooks run from the matching callbacks.
 */
public abstract class BasicActivity extends AppCompatActivity {

    protected Context context = this;
    protected Context mContext = this;
    protected Context activityContext = this;
    protected String tag = getClass().getSimpleName();
    protected String TAG = tag;
    protected String pageName = tag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // layout hooks: each screen overrides one of them
        initView(savedInstanceState);
        initViews(savedInstanceState);
        initContent(savedInstanceState);
        initLayout(savedInstanceState);
        init(savedInstanceState);
        onPageCreate(savedInstanceState);
        setupViews(savedInstanceState);
        setupLayout(savedInstanceState);
        setupContent(savedInstanceState);
        onCreateContent(savedInstanceState);
        onActivityCreate(savedInstanceState);
        initActivity(savedInstanceState);
        handleCreate(savedInstanceState);
        // views and listeners
        initViews();
        initHeader();
        initWeChat();
        readIntentExtras();
        initListener();
        initListeners();
        initEvents();
        initEvent();
        initOther();
        // data
        initData();
        initAdapter();
        bindData();
        loadData();
        refreshData();
        reloadData();
        onEmptyState();
        ensureBankList();
        loadInviteDataIfLoggedIn();
        // after init
        onPostInit();
        checkPermissions();
        afterInit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        onPageResume();
        onPageStart();
        onResumeHook();
        onResume2();
        handleResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideKeyboard();
        onPagePause();
        onPageEnd();
        onPauseHook();
        onPause2();
        handlePause();
    }

    @Override
    protected void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    void initView(Bundle savedInstanceState) {
    }

    void initViews(Bundle savedInstanceState) {
    }

    void initContent(Bundle savedInstanceState) {
    }

    void initLayout(Bundle savedInstanceState) {
    }

    void init(Bundle savedInstanceState) {
    }

    void onPageCreate(Bundle savedInstanceState) {
    }

    void setupViews(Bundle savedInstanceState) {
    }

    void setupLayout(Bundle savedInstanceState) {
    }

    void setupContent(Bundle savedInstanceState) {
    }

    void onCreateContent(Bundle savedInstanceState) {
    }

    void onActivityCreate(Bundle savedInstanceState) {
    }

    void initActivity(Bundle savedInstanceState) {
    }

    void handleCreate(Bundle savedInstanceState) {
    }

    void initViews() {
    }

    void initHeader() {
    }

    void initWeChat() {
    }

    void readIntentExtras() {
    }

    void initListener() {
    }

    void initListeners() {
    }

    void initEvents() {
    }

    void initEvent() {
    }

    void initOther() {
    }

    void initData() {
    }

    void initAdapter() {
    }

    void bindData() {
    }

    void loadData() {
    }

    void refreshData() {
    }

    void reloadData() {
    }

    void onEmptyState() {
    }

    void ensureBankList() {
    }

    void loadInviteDataIfLoggedIn() {
    }

    void onPostInit() {
    }

    void checkPermissions() {
    }

    void afterInit() {
    }

    void onPageResume() {
    }

    void onPagePause() {
    }

    void onPageStart() {
    }

    void onPageEnd() {
    }

    void onResumeHook() {
    }

    void onPauseHook() {
    }

    void onResume2() {
    }

    void onPause2() {
    }

    void handleResume() {
    }

    void handlePause() {
    }

    void hideKeyboard() {
    }

    void releaseResources() {
    }

    /** EventBus subscriber; screens that register themselves override it. */
    public void onEvent(MessageEvent event) {
    }

    protected void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    protected void showMessage(String msg) {
        showToast(msg);
    }

    protected void showTip(String msg) {
        showToast(msg);
    }

    protected void showLoading(String msg) {
        showToast(msg);
    }

    /** Shows the "msg" of an error body, or defaultMsg when it has none. */
    protected void showErrorBody(InputStream errorBody, String defaultMsg) {
        String msg = null;
        try {
            BasicResponse response = new Gson().fromJson(AppUtils.readStream(errorBody), BasicResponse.class);
            msg = response == null ? null : response.getMsg();
        } catch (Exception e) {
            // not JSON: fall back to defaultMsg
        }
        showToast(TextUtils.isEmpty(msg) ? defaultMsg : msg);
    }

    /** Keeps the signed-in user's name for this process. */
    protected void saveUsername(String username) {
        UserHolder.setUsername(username);
    }

    protected void onLogin(String username) {
        saveUsername(username);
    }

    protected void onLoginSuccess(String username) {
        saveUsername(username);
    }

    /** Opens the SMS app with the text filled in. */
    protected void sendSms(String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", text);
        startActivity(intent);
    }

    protected void shareBySms(String text) {
        sendSms(text);
    }
}
