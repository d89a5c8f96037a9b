/*
 * Guides the user through the certifications required before sending a request to the server's
 * openDarkCard endpoint, and then shows how the application is progressing. Each onResume first
 * clears stale views. It then calls loadAuthStatus when the launching intent flagged a rejection,
 * or loadApplicationStatus otherwise. In that second path, applyStatus chooses between the
 * certification grid, a no-chance view, a one-time rejection view and a step list. loadAuthStatus
 * inflates one tile per required and optional item, and the bind methods wire each tile's tap and
 * clear the shared necessaryDone and optionDone flags, which the commit button checks. The support
 * checks store redirect URLs in static AppConfig fields that tap handlers read later.
 */
package com.evlemex.android.swhj;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlemex.android.swhj.adapter.StepsAdapter;
import com.evlemex.android.swhj.callback.OnConfirmListener;
import com.evlemex.android.swhj.dto.ApplicationTreeBCResponse;
import com.evlemex.android.swhj.dto.AuthStatusResponse;
import com.evlemex.android.swhj.dto.BasicResponse;
import com.evlemex.android.swhj.dto.MercuryRequest;
import com.evlemex.android.swhj.dto.MercuryResponse;
import com.evlemex.android.swhj.task.BankCardService;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.ApiUtils;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PrefsUtils;
import com.evlemex.android.swhj.view.PercentLinearLayout;
import com.evlemex.android.swhj.view.TouchLinearLayout;

import java.util.ArrayList;
import java.util.List;

import library.activity.CertResultActivity;
import library.activity.XueXinActivity;
import library.util.preference.PreferenceStore;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The context field and showToast come from UmengActivity. initView is an override of a base hook,
 * and onResume reads the views it assigns, so initView must have run before the first onResume.
 * Otherwise the field reads in resetViews and the load methods would hit null views.
 */
public class OpenDarkcardActiviy extends UmengActivity {

    /**
     * Remaining attempts to open, read from the "chance" intent extra, which defaults to 0 when
     * missing. Zero turns the commit button into an invite link. It also makes the noApply and
     * repeated Rejected states show the no-chance view. A successful submit lowers it by one
     * locally.
     */
    int chance = 0;

    /**
     * Its background switches between the able and disable drawables as the completion flags
     * change. The click handler re-checks chance and the flags itself, so a disabled look does not
     * stop a tap from running that handler.
     */
    Button commitButton;

    /**
     * Read from the "isReject" extra. While true, onResume goes straight to loadAuthStatus and
     * skips the application tree. submitApplication sets it false after a successful submit, so
     * later resumes poll the tree.
     */
    boolean rejected = false;

    /**
     * Written asynchronously by checkAlipaySupport from the server's supported flag. zhifubao tap
     * handlers read it when tapped. A tap made before that response arrives sees the previous
     * value, which is false on the first load, and opens AlipayWebViewActivity.
     */
    boolean newCertAlipay = false;

    /**
     * titleText belongs to toolbar and is filled by setupChanceToolbar. titleTopText belongs to
     * toolbarTop and is filled by setupTopBar.
     */
    TextView titleText;
    TextView titleTopText;

    /**
     * Rebuilt on each auth-status response: set true before the tiles are bound, then cleared by
     * the bind methods when an item is submitting, authFailed or authOverdue. A submitted item
     * leaves them set. Both must be true before the commit button calls submitApplication.
     */
    boolean necessaryDone = false;
    boolean optionDone = false;

    /**
     * Tile containers. Each auth response removes their children before adding new tiles, so
     * repeated refreshes replace the tiles and do not append more.
     */
    LinearLayout necessaryLayout;
    LinearLayout optionLayout;

    /**
     * Set true when a tile of the matching type reports authed or submitted. The phone, xuexin and
     * contacts tap handlers read their flag at click time and open a result page in place of the
     * certification flow. This class has no code that sets them back to false.
     */
    boolean phoneAuthed = false;
    boolean jdAuthed = false;
    boolean xuexinAuthed = false;
    boolean contactsAuthed = false;

    /**
     * Rejection view. showRejectedView shows it together with openFailedButton, and
     * showApplicationSteps and resetViews hide both.
     */
    LinearLayout openLoopFailedLayout;
    Button openFailedButton;
    /**
     * Step list for Submitted and Approved applications. showApplicationSteps sizes it from the
     * screen height and attaches the freshly built adapter.
     */
    ListView newLoanList;
    /**
     * Loading overlay. loadApplicationStatus shows it only while the swipe layout is hidden, and
     * the response and failure handlers hide it again.
     */
    RelativeLayout progressBarLayout;
    /**
     * Scroll view that holds the certification grid, the commit button and the no-chance text.
     */
    ScrollView statusLayout;
    /**
     * toolbarTop is installed as the action bar by setupTopBar. setupChanceToolbar makes toolbar
     * the action bar in its place whenever the grid or no-chance view is shown.
     */
    Toolbar toolbar;
    Toolbar toolbarTop;

    /**
     * Guards the one-time colour and listener setup of swipeRefreshLayout inside
     * loadApplicationStatus. That method runs again on each resume and each pull.
     */
    boolean refreshListenerSet = false;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Rebuilt from the steps of each Submitted or Approved response just before
     * showApplicationSteps attaches it to newLoanList.
     */
    StepsAdapter adapter;
    RelativeLayout tipLayout;

    /**
     * Action of the step currently in progress; nativeAction wins when both are present.
     * showApplicationSteps resets both to null. The newStepButton listener reads the fields when
     * tapped, so a later response changes what an existing listener does.
     */
    String nativeAction;
    String actionUrl;
    /**
     * Button under the step list. showApplicationSteps sets its text, background and click
     * listener from the step data.
     */
    Button newStepButton;

    /**
     * Binds the views once, reads the "chance" and "isReject" extras and installs toolbarTop
     * through setupTopBar. The commit listener decides at click time from the current chance and
     * flags, so it follows whatever the latest auth response left in them.
     */
    @Override
    void initView(Bundle bundle) {
        setContentView(R.layout.activity_open_darkcard_activiy);

        necessaryLayout = (LinearLayout) findViewById(R.id.necessaryLayout);
        optionLayout = (LinearLayout) findViewById(R.id.optionLayout);

        progressBarLayout = (RelativeLayout) findViewById(R.id.progressBarLayout);
        statusLayout = (ScrollView) findViewById(R.id.statusLayout);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        openLoopFailedLayout = (LinearLayout) findViewById(R.id.openLoopFailedLayout);
        newLoanList = (ListView) findViewById(R.id.newLoanList);
        tipLayout = (RelativeLayout) findViewById(R.id.tipLayout);
        tipLayout.setVisibility(View.GONE);
        newStepButton = (Button) findViewById(R.id.btnNewStep);
        // Starts with the able drawable. showApplicationSteps switches it to the disable drawable
        // while a step is in the doing state.
        newStepButton.setBackgroundResource(R.drawable.btn_next_r30_able);

        openFailedButton = (Button) findViewById(R.id.btnOpenFailed);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTop = (Toolbar) findViewById(R.id.toolbarTop);
        titleText = (TextView) findViewById(R.id.title);
        titleTopText = (TextView) findViewById(R.id.titleTop);
        chance = getIntent().getIntExtra("chance", 0);

        setupTopBar();
        rejected = getIntent().getBooleanExtra("isReject", false);

        commitButton = (Button) findViewById(R.id.btnCommit);

        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no chances left the button opens InviteActivity regardless of the flags,
                // and finish() removes this screen from the back stack. Example: chance=0 with
                // every certification authed still goes to InviteActivity.
                if (chance == 0) {
                    Intent intent = new Intent(context, InviteActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    // Required items are checked before optional ones, so when both are incomplete
                    // only the required-items toast appears. submitApplication runs only when
                    // chance is non-zero and both flags are true.
                    if (!necessaryDone) {
                        showToast("请完成所有必备认证");
                    } else if (!optionDone) {
                        showToast("请完成增信认证");
                    } else {
                        submitApplication();
                    }
                }
            }
        });
    }

    /**
     * Makes the status bar transparent, lays toolbarTop beneath it, and installs toolbarTop as the
     * action bar with titleTopText as its title. On API 21 and up the toolbar grows by the status
     * bar height. On API 19 and 20 only the translucent flag is set, and the toolbar keeps its
     * size. The LayoutParams cast requires toolbarTop's parent to be a LinearLayout.
     */
    void setupTopBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //5.0以上
            //状态栏变透明，仅限于5.0以上
            Window window = getWindow();
            // setStatusBarColor has an effect only when FLAG_TRANSLUCENT_STATUS is cleared and
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set. LAYOUT_FULLSCREEN with LAYOUT_STABLE lets
            // the content extend behind the status bar.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            LinearLayout.LayoutParams tbParams = (LinearLayout.LayoutParams) toolbarTop.getLayoutParams();
            // Height and top padding grow by the same amount, so the area left for the toolbar's
            // content keeps its original height. Example: a 56px toolbar with a 24px status bar
            // becomes 80px tall with 24px of top padding. The += adds again if this method runs
            // again, and only initView calls it here.
            tbParams.height += ApiUtils.getStatusBarHeight(context);
            toolbarTop.setLayoutParams(tbParams);

            toolbarTop.setPadding(0, ApiUtils.getStatusBarHeight(context), 0, 0);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { //4.4到5.0
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        toolbarTop.setTitle("");
        titleTopText.setText("开启黑卡");

        // The up arrow's tap reaches onOptionsItemSelected as android.R.id.home, which finishes
        // the activity.
        setSupportActionBar(toolbarTop);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Switches the action bar to the transparent toolbar shown over the grid and the no-chance
     * view, and titles it with the current chance count. Unlike setupTopBar, it pushes the toolbar
     * down with a top margin equal to the status bar height rather than growing the toolbar.
     * setSupportActionBar then replaces toolbarTop as the action bar.
     */
    void setupChanceToolbar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //5.0以上
            //状态栏变透明，仅限于5.0以上
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            LinearLayout.LayoutParams tbParams = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
            // Assigned rather than added, so calling this again on each auth response keeps the
            // margin at exactly one status bar height.
            tbParams.topMargin = ApiUtils.getStatusBarHeight(context);
            toolbar.setLayoutParams(tbParams);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { //4.4到5.0
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        toolbar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        toolbar.setTitle("");
        // Built from chance at the moment of the call. Example: chance=2 gives "开启次数(2)".
        // submitApplication later overwrites this text after a successful submit.
        titleText.setText("开启次数(" + chance + ")");

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Shows the grid's scroll view with loanLoopLayout hidden and the no-chance text visible, then
     * relabels the commit button. The button's existing click handler already sends chance==0 to
     * InviteActivity, so no new listener is needed.
     */
    void showNoChance() {
        toolbarTop.setVisibility(View.GONE);
        setupChanceToolbar();
        statusLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.loanLoopLayout).setVisibility(View.GONE);
        findViewById(R.id.noChanceTv).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tpTip)).setText("您目前没有开启黑卡的机会");
        commitButton.setBackgroundResource(R.drawable.btn_next_r30_able);
        commitButton.setText("前往邀请");
    }

    /**
     * Runs on first display and after returning from any certification or result screen, so the
     * status is fetched again each time the user comes back. resetViews runs first so the load
     * methods start from the default layout, unless the step list is currently visible.
     */
    @Override
    protected void onResume() {
        super.onResume();

        resetViews();

        // The rejected path bypasses the application tree and shows the grid directly. A
        // successful submit clears the flag, so the next resume uses the tree.
        if (rejected) {
            loadAuthStatus();
        } else {
            loadApplicationStatus();
        }
    }

    /**
     * Fetches the required and optional certification items and rebuilds both tile rows. The flags
     * are set true before binding, so the bind methods can only clear them; afterwards the commit
     * button's look follows the result. A failure only stops the loading indicators and leaves the
     * previous grid and flags in place.
     */
    void loadAuthStatus() {
        String token = PrefsUtils.getString(context, "cbtk", "");
        ApiUtils.getService(String.format(AppConfig.urlFormat, AppConfig.apiHost), token)
                .getAuthStatus().enqueue(new CookieCallBack<AuthStatusResponse>(context) {
            @Override
            public void onResponse(Call<AuthStatusResponse> call, Response<AuthStatusResponse> response) {
                // The superclass callback runs before this screen reads the body, keeping
                // CookieCallBack's handling ahead of the UI updates.
                super.onResponse(call, response);

                progressBarLayout.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);

                AuthStatusResponse mData = response.body();
                // Started here but answered later. newCertAlipay can still hold its previous value
                // when the user taps a zhifubao tile right after the grid appears.
                checkAlipaySupport();
                // Starts false, so a null body or a non-SUCCESS status leaves the commit button
                // disabled below. optionDone is not reset here, but the & test still fails because
                // this flag is false.
                necessaryDone = false;
                if (mData != null && "SUCCESS".equals(mData.getStatus())) {
                    List<AuthStatusResponse.ObjectBean.NeedBean> mNecessaryBeen = mData.getObject().getNeed();
                    // A null need list counts as incomplete. An empty list also ends up incomplete
                    // through the count == 0 check after the loops.
                    if (mNecessaryBeen != null) {
                        necessaryDone = true;
                        int count = mNecessaryBeen.size();
                        necessaryLayout.removeAllViews();
                        // Up to three items keep the layout's default sizes. Four or more shrink
                        // the icon to public_space_value_32, the badge to public_space_value_12
                        // and the status text to public_textsize_value_12, so all tiles share one
                        // row.
                        if (count <= 3) {
                            for (int i = 0; i < count; i++) {
                                final AuthStatusResponse.ObjectBean.NeedBean necessary = mNecessaryBeen.get(i);
                                // Position picks the layout: the first item uses necessary_left,
                                // the last uses necessary_right, and the rest use
                                // necessary_middle. Example with count=3: left, middle, right.
                                // With count=1 the single item is first, so it gets necessary_left
                                // plus weighted spacers.
                                if (i == 0) {
                                    LinearLayout necessaryLay = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.necessary_left, null);
                                    TextView describe = (TextView) necessaryLay.findViewById(R.id.describe);
                                    TextView auth = (TextView) necessaryLay.findViewById(R.id.auth);
                                    ImageView authImg = (ImageView) necessaryLay.findViewById(R.id.authImg);
                                    ImageView img = (ImageView) necessaryLay.findViewById(R.id.img);

                                    // Zero width with weight 1 splits the row equally among the
                                    // required tiles. Example: three tiles each get a third of the
                                    // width.
                                    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams
                                            .WRAP_CONTENT);
                                    layout.weight = 1f;
                                    necessaryLay.setOrientation(LinearLayout.HORIZONTAL);
                                    necessaryLay.setLayoutParams(layout);
                                    // A lone tile gives its leftWeight and rightWeight spacers
                                    // weight 1 each, so its content sits between two equal spaces
                                    // instead of against one edge.
                                    if (count == 1) {
                                        View leftWeight = necessaryLay.findViewById(R.id.leftWeight);
                                        View rightWeight = necessaryLay.findViewById(R.id.rightWeight);
                                        LinearLayout.LayoutParams leftLayout = (LinearLayout.LayoutParams) leftWeight
                                                .getLayoutParams();
                                        leftLayout.weight = 1f;
                                        leftWeight.setLayoutParams(leftLayout);

                                        LinearLayout.LayoutParams rightLayout = (LinearLayout.LayoutParams)
                                                rightWeight.getLayoutParams();
                                        rightLayout.weight = 1f;
                                        rightWeight.setLayoutParams(rightLayout);
                                    }
                                    necessaryLayout.addView(necessaryLay);
                                    bindNeedItem(necessary, describe, img, authImg, auth, necessaryLay);
                                } else if (i == count - 1) {
                                    LinearLayout necessaryLay = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.necessary_right,
                                            null);
                                    TextView describe = (TextView) necessaryLay.findViewById(R.id.describe);
                                    TextView auth = (TextView) necessaryLay.findViewById(R.id.auth);
                                    ImageView authImg = (ImageView) necessaryLay.findViewById(R.id.authImg);
                                    ImageView img = (ImageView) necessaryLay.findViewById(R.id.img);

                                    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams
                                            .WRAP_CONTENT);
                                    layout.weight = 1f;
                                    necessaryLay.setOrientation(LinearLayout.HORIZONTAL);
                                    necessaryLay.setLayoutParams(layout);
                                    necessaryLayout.addView(necessaryLay);
                                    bindNeedItem(necessary, describe, img, authImg, auth, necessaryLay);
                                } else {
                                    LinearLayout necessaryLay = (LinearLayout) LayoutInflater.from(context).inflate(R.layout
                                            .necessary_middle, null);
                                    TextView describe = (TextView) necessaryLay.findViewById(R.id.describe);
                                    TextView auth = (TextView) necessaryLay.findViewById(R.id.auth);
                                    ImageView authImg = (ImageView) necessaryLay.findViewById(R.id.authImg);
                                    ImageView img = (ImageView) necessaryLay.findViewById(R.id.img);

                                    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams
                                            .WRAP_CONTENT);
                                    layout.weight = 1f;
                                    necessaryLay.setOrientation(LinearLayout.HORIZONTAL);
                                    necessaryLay.setLayoutParams(layout);
                                    necessaryLayout.addView(necessaryLay);
                                    bindNeedItem(necessary, describe, img, authImg, auth, necessaryLay);
                                }
                            }
                        } else {
                            for (int i = 0; i < count; i++) {
                                final AuthStatusResponse.ObjectBean.NeedBean necessary = mNecessaryBeen.get(i);
                                if (i == 0) { // 第一个
                                    LinearLayout necessaryLay = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.necessary_left, null);
                                    TextView describe = (TextView) necessaryLay.findViewById(R.id.describe);
                                    TextView auth = (TextView) necessaryLay.findViewById(R.id.auth);
                                    ImageView authImg = (ImageView) necessaryLay.findViewById(R.id.authImg);
                                    ImageView img = (ImageView) necessaryLay.findViewById(R.id.img);

                                    // The icon's params are cast to LinearLayout.LayoutParams and
                                    // the badge's to RelativeLayout.LayoutParams, matching their
                                    // parents in the necessary layouts. Moving either view under
                                    // another parent type makes these casts throw
                                    // ClassCastException.
                                    LinearLayout.LayoutParams imgParams = (LinearLayout.LayoutParams) img.getLayoutParams();
                                    imgParams.width = getResources().getDimensionPixelSize(R.dimen.public_space_value_32);
                                    imgParams.height = imgParams.width;
                                    img.setLayoutParams(imgParams);

                                    RelativeLayout.LayoutParams authParams = (RelativeLayout.LayoutParams) authImg.getLayoutParams();
                                    authParams.width = getResources().getDimensionPixelSize(R.dimen.public_space_value_12);
                                    authParams.height = authParams.width;
                                    authImg.setLayoutParams(authParams);

                                    // COMPLEX_UNIT_PX is used because getDimensionPixelSize
                                    // already returns pixels. The default sp unit would scale the
                                    // value a second time.
                                    auth.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen
                                            .public_textsize_value_12));

                                    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams
                                            .WRAP_CONTENT);
                                    layout.weight = 1f;
                                    necessaryLay.setOrientation(LinearLayout.HORIZONTAL);
                                    necessaryLay.setLayoutParams(layout);
                                    necessaryLayout.addView(necessaryLay);
                                    bindNeedItem(necessary, describe, img, authImg, auth, necessaryLay);
                                } else if (i == count - 1) { // 最后一个
                                    LinearLayout necessaryLay = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.necessary_right,
                                            null);
                                    TextView describe = (TextView) necessaryLay.findViewById(R.id.describe);
                                    TextView auth = (TextView) necessaryLay.findViewById(R.id.auth);
                                    ImageView authImg = (ImageView) necessaryLay.findViewById(R.id.authImg);
                                    ImageView img = (ImageView) necessaryLay.findViewById(R.id.img);

                                    LinearLayout.LayoutParams imgParams = (LinearLayout.LayoutParams) img.getLayoutParams();
                                    imgParams.width = getResources().getDimensionPixelSize(R.dimen.public_space_value_32);
                                    imgParams.height = imgParams.width;
                                    img.setLayoutParams(imgParams);

                                    RelativeLayout.LayoutParams authParams = (RelativeLayout.LayoutParams) authImg.getLayoutParams();
                                    authParams.width = getResources().getDimensionPixelSize(R.dimen.public_space_value_12);
                                    authParams.height = authParams.width;
                                    authImg.setLayoutParams(authParams);

                                    auth.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen
                                            .public_textsize_value_12));

                                    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams
                                            .WRAP_CONTENT);
                                    layout.weight = 1f;
                                    necessaryLay.setOrientation(LinearLayout.HORIZONTAL);
                                    necessaryLay.setLayoutParams(layout);
                                    necessaryLayout.addView(necessaryLay);
                                    bindNeedItem(necessary, describe, img, authImg, auth, necessaryLay);
                                } else {
                                    LinearLayout necessaryLay = (LinearLayout) LayoutInflater.from(context).inflate(R.layout
                                            .necessary_middle, null);
                                    TextView describe = (TextView) necessaryLay.findViewById(R.id.describe);
                                    TextView auth = (TextView) necessaryLay.findViewById(R.id.auth);
                                    ImageView authImg = (ImageView) necessaryLay.findViewById(R.id.authImg);
                                    ImageView img = (ImageView) necessaryLay.findViewById(R.id.img);

                                    LinearLayout.LayoutParams imgParams = (LinearLayout.LayoutParams) img.getLayoutParams();
                                    imgParams.width = getResources().getDimensionPixelSize(R.dimen.public_space_value_32);
                                    imgParams.height = imgParams.width;
                                    img.setLayoutParams(imgParams);

                                    RelativeLayout.LayoutParams authParams = (RelativeLayout.LayoutParams) authImg.getLayoutParams();
                                    authParams.width = getResources().getDimensionPixelSize(R.dimen.public_space_value_12);
                                    authParams.height = authParams.width;
                                    authImg.setLayoutParams(authParams);

                                    auth.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen
                                            .public_textsize_value_12));

                                    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams
                                            .WRAP_CONTENT);
                                    layout.weight = 1f;
                                    necessaryLay.setOrientation(LinearLayout.HORIZONTAL);
                                    necessaryLay.setLayoutParams(layout);
                                    necessaryLayout.addView(necessaryLay);
                                    bindNeedItem(necessary, describe, img, authImg, auth, necessaryLay);
                                }
                            }
                        }
                        // No required items counts as not done, even though the flag was set true
                        // just before the loops ran.
                        if (count == 0) {
                            necessaryDone = false;
                        }
                    } else {
                        necessaryDone = false;
                        commitButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
                    }
                    // The option list is reordered before rendering. Types other than jd and
                    // zhifubao come first in reverse server order, the jd item is held aside, and
                    // zhifubao items follow in server order. Example: [info, jd, wechat, zhifubao]
                    // gives [wechat, info, zhifubao], with jd kept in jdOption.
                    List<AuthStatusResponse.ObjectBean.OptionBean> mOptionBeen = mData.getObject().getOption();
                    List<AuthStatusResponse.ObjectBean.OptionBean> formatedOptionBeen = new ArrayList<>();
                    // Starts as an empty bean and is overwritten by each jd item the reverse loop
                    // meets. The last overwrite comes from the lowest index, so the first jd in
                    // server order is the one kept.
                    AuthStatusResponse.ObjectBean.OptionBean jdOption = new AuthStatusResponse.ObjectBean.OptionBean();
                    // 京东和支付宝合并为一项二选一，支付宝排在最后
                    for (int i = mOptionBeen == null ? -1 : mOptionBeen.size() - 1; i >= 0; i--) {
                        // The loop runs from the end of the list. For a null list the start index
                        // is -1, so the body never runs.
                        if (!"jd".equals(
                                mOptionBeen.get(i).getType()) && !"zhifubao".equals(mOptionBeen.get(i).getType())) {
                            formatedOptionBeen.add(mOptionBeen.get(i));
                        } else if ("jd".equals(mOptionBeen.get(i).getType())) {
                            jdOption = mOptionBeen.get(i);
                        }
                    }
                    // This second pass appends zhifubao items after everything else, so when one
                    // exists it occupies the last index. That is the index the paired-tile branch
                    // below tests.
                    for (int i = 0; mOptionBeen != null && i < mOptionBeen.size(); i++) {
                        if ("zhifubao".equals(mOptionBeen.get(i).getType())) {
                            formatedOptionBeen.add(mOptionBeen.get(i));
                        }
                    }
                    // Set true even when the reordered list is empty. Unlike the required list
                    // there is no count check, so an option list holding only a jd item produces
                    // no tiles and counts as done.
                    optionDone = true;
                    // Tests the raw list, so only a null option list, not an empty one, clears
                    // optionDone and disables the commit button here.
                    if (mOptionBeen != null) {
                        int count = formatedOptionBeen.size();
                        optionLayout.removeAllViews();
                        for (int i = 0; i < count; i++) {
                            final AuthStatusResponse.ObjectBean.OptionBean option = formatedOptionBeen.get(i);
                            // Only with two or more options, and only when it is zhifubao, does
                            // the last one get the paired layout. A single option, even zhifubao,
                            // is drawn as a plain tile.
                            // The two branches here build identical tiles.
                            if (i == 0) {
                                if (count == 1) {
                                    PercentLinearLayout optionLayouts = (PercentLinearLayout) LayoutInflater.from(context)
                                            .inflate(R.layout.option_middle, null);
                                    // Zero width with weight 2 on every option tile divides the
                                    // row equally among them.
                                    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams
                                            .WRAP_CONTENT);
                                    layout.weight = 2f;
                                    optionLayouts.setOrientation(LinearLayout.VERTICAL);
                                    optionLayouts.setLayoutParams(layout);
                                    TextView describe = (TextView) optionLayouts.findViewById(R.id.describe);
                                    ImageView img = (ImageView) optionLayouts.findViewById(R.id.img);
                                    bindOptionItem(option, img, describe, optionLayouts);
                                    optionLayout.addView(optionLayouts);
                                } else {
                                    PercentLinearLayout optionLayouts = (PercentLinearLayout) LayoutInflater.from(context)
                                            .inflate(R.layout.option_middle, null);
                                    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams
                                            .WRAP_CONTENT);
                                    layout.weight = 2f;
                                    optionLayouts.setOrientation(LinearLayout.VERTICAL);
                                    optionLayouts.setLayoutParams(layout);
                                    TextView describe = (TextView) optionLayouts.findViewById(R.id.describe);
                                    ImageView img = (ImageView) optionLayouts.findViewById(R.id.img);
                                    bindOptionItem(option, img, describe, optionLayouts);
                                    optionLayout.addView(optionLayouts);
                                }
                            } else if (i == count - 1 && "zhifubao".equals(option.getType())) {
                                // One option_middle_darkcards tile carries both the zhifubao item
                                // and the held jdOption. bindDualOptionItem decides their shared
                                // status and fills img with one side's icon and img2 with the
                                // other's.
                                PercentLinearLayout optionLayouts = (PercentLinearLayout) LayoutInflater.from(context)
                                        .inflate(R.layout.option_middle_darkcards, null);
                                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams
                                        .WRAP_CONTENT);
                                layout.weight = 2f;
                                optionLayouts.setOrientation(LinearLayout.VERTICAL);
                                optionLayouts.setLayoutParams(layout);
                                TextView describe = (TextView) optionLayouts.findViewById(R.id.describe);
                                ImageView img = (ImageView) optionLayouts.findViewById(R.id.img);
                                ImageView img2 = (ImageView) optionLayouts.findViewById(R.id.img2);
                                bindDualOptionItem(option, jdOption, img, img2, describe, optionLayouts);
                                optionLayout.addView(optionLayouts);
                            } else {
                                PercentLinearLayout optionLayouts = (PercentLinearLayout) LayoutInflater.from(context)
                                        .inflate(R.layout.option_middle, null);
                                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams
                                        .WRAP_CONTENT);
                                layout.weight = 2f;
                                optionLayouts.setOrientation(LinearLayout.VERTICAL);
                                optionLayouts.setLayoutParams(layout);
                                TextView describe = (TextView) optionLayouts.findViewById(R.id.describe);
                                ImageView img = (ImageView) optionLayouts.findViewById(R.id.img);
                                bindOptionItem(option, img, describe, optionLayouts);
                                optionLayout.addView(optionLayouts);
                            }
                        }
                    } else {
                        optionDone = false;
                        commitButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
                    }
                }

                // The final background follows both flags as the bind calls left them. Example:
                // all required items authed but one option authFailed gives optionDone=false and
                // the disable drawable.
                if ((necessaryDone & optionDone)) {
                    commitButton.setBackgroundResource(R.drawable.btn_next_r30_able);
                } else {
                    commitButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
                }

                // The grid swaps toolbarTop for the transparent chance toolbar. setupChanceToolbar
                // runs after the tiles are built, and its title shows the current chance count.
                toolbarTop.setVisibility(View.GONE);
                statusLayout.setVisibility(View.VISIBLE);
                progressBarLayout.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);

                setupChanceToolbar();
            }

            @Override
            public void onFailure(Call<AuthStatusResponse> call, Throwable t) {
                super.onFailure(call, t);
                progressBarLayout.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Binds one optional tile in two steps. First the status badge and text are set from the
     * item's status; then the item's type chooses a tap handler, title and icon. Tap handlers read
     * fields such as newCertAlipay or xuexinAuthed when tapped, not when bound. Statuses other
     * than the five handled ones leave the badge, text and icon as inflated and do not clear
     * optionDone.
     */
    void bindOptionItem(final AuthStatusResponse.ObjectBean.OptionBean option, ImageView img, TextView describe,
                        LinearLayout lay) {
        ImageView auth = (ImageView) lay.findViewById(R.id.auth);
        TextView status = (TextView) lay.findViewById(R.id.authTv);
        // The status must be non-null, because each comparison calls equals on the value returned
        // by getStatus().
        if (option.getStatus().equals("authed")) {
            // Only authed darkens the title. submitted gets a blue badge and, like authed, leaves
            // optionDone as it was.
            describe.setTextColor(Color.parseColor("#333333"));
            auth.setImageResource(R.drawable.ic_tabau_success_n);
            status.setText("已认证");
            status.setTextColor(Color.parseColor("#333333"));
        } else if (option.getStatus().equals("submitting")) {
            // submitting, authFailed and authOverdue mark the optional set incomplete. submitted
            // does not, so an item still under review still lets the user submit.
            optionDone = false;
            auth.setImageResource(R.drawable.ic_tabau_submit_n);
            status.setText("前往提交");
            status.setTextColor(Color.parseColor("#1372e0"));
        } else if (option.getStatus().equals("submitted")) {
            auth.setImageResource(R.drawable.ic_tabau_submitted_n);
            status.setText("已提交");
            status.setTextColor(Color.parseColor("#1372e0"));
        } else if (option.getStatus().equals("authFailed")) {
            optionDone = false;
            auth.setImageResource(R.drawable.ic_tabau_fail_n);
            status.setText("认证失败");
            status.setTextColor(Color.parseColor("#ff240e"));
        } else if (option.getStatus().equals("authOverdue")) {
            optionDone = false;
            auth.setImageResource(R.drawable.ic_tabau_expired_n);
            status.setText("已过期");
            status.setTextColor(Color.parseColor("#ff9600"));
        }
        // zhifubao tap: authed or submitted stores newCertAlipay in PreferenceStore and opens
        // AlipayResult. Otherwise newCertAlipay chooses between the redirect in
        // AppConfig.alipayCertUrl, stored by checkAlipaySupport, and AlipayWebViewActivity.
        if ("zhifubao".equals(option.getType())) {
            lay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The status comes from the bound option object. It changes only when a later
                    // response rebinds the tiles with new objects.
                    if (option.getStatus().equals("authed") || option.getStatus().equals("submitted")) {
                        PreferenceStore.putBoolean("isNewCertAlipay", newCertAlipay);
                        Intent intent = new Intent(context, AlipayResult.class);
                        intent.putExtra("alipayResult", true);
                        startActivity(intent);
                    } else if (newCertAlipay) {
                        Intent intent = new Intent(context, WebViewActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("web_activity_link", AppConfig.alipayCertUrl);
                        bundle.putString("web_activity_title",
                                getResources().getString(R.string.alipay_cert));
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, AlipayWebViewActivity.class);
                        startActivity(intent);
                    }
                }
            });
            describe.setText("支付宝认证");
            // authed and submitted show the _au icon. The other three handled statuses show _un.
            if (option.getStatus().equals("authed")) {
                img.setImageResource(R.drawable.ic_tabau_alipay_au);
            } else if (option.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_alipay_un);
            } else if (option.getStatus().equals("submitted")) {
                img.setImageResource(R.drawable.ic_tabau_alipay_au);
            } else if (option.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_alipay_un);
            } else if (option.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_alipay_un);
            }
        } else if ("xuexin".equals(option.getType())) {
            lay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // xuexinAuthed is read at tap time. Once it is true, taps open
                    // CertResultActivity through startCertResult instead of XueXinActivity.
                    if (!xuexinAuthed) {
                        Intent intent = new Intent(context, XueXinActivity.class);
                        startActivity(intent);
                    } else {
                        startCertResult(true, "恭喜您，成功认证学信号！", "学信认证");
                    }
                }
            });
            describe.setText("学信认证");
            if (option.getStatus().equals("authed")) {
                xuexinAuthed = true;
                img.setImageResource(R.drawable.ic_tabau_xuexin_au);
            } else if (option.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_xuexin_un);
            } else if (option.getStatus().equals("submitted")) {
                xuexinAuthed = true;
                img.setImageResource(R.drawable.ic_tabau_xuexin_au);
            } else if (option.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_xuexin_un);
            } else if (option.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_xuexin_un);
            }
        } else if ("contacts".equals(option.getType())) {
            lay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Like xuexin, the contacts tap opens the success result page once
                    // contactsAuthed has been set by an authed or submitted binding.
                    if (!contactsAuthed) {
                        Intent intent = new Intent(context, CommunicationAuthActivity.class);
                        startActivity(intent);
                    } else {
                        startCertResult(true, "认证成功", "通讯录授权");
                    }
                }
            });
            describe.setText("通讯录授权");
            if (option.getStatus().equals("authed")) {
                contactsAuthed = true;
                img.setImageResource(R.drawable.ic_tabau_communication_au);
            } else if (option.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_communication_un);
            } else if (option.getStatus().equals("submitted")) {
                contactsAuthed = true;
                img.setImageResource(R.drawable.ic_tabau_communication_au);
            } else if (option.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_communication_un);
            } else if (option.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_communication_un);
            }
        } else if ("wechat".equals(option.getType())) {
            lay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The link is the API base built from AppConfig.urlFormat and apiHost,
                    // followed by ApiUtils.buildUrl applied to the weixinIntro hash route.
                    Bundle bundle = new Bundle();
                    bundle.putString("web_activity_link",
                            String.format(AppConfig.urlFormat, AppConfig.apiHost)
                                    + ApiUtils.buildUrl("#/weixinIntro", context));
                    bundle.putString("web_activity_title", getString(R.string.wx_cert));
                    bundle.putBoolean("showRight", true);
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            describe.setText("微信认证");
            if (option.getStatus().equals("authed")) {
                img.setImageResource(R.drawable.ic_tabau_wechat_au);
            } else if (option.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_wechat_un);
            } else if (option.getStatus().equals("submitted")) {
                img.setImageResource(R.drawable.ic_tabau_wechat_au);
            } else if (option.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_wechat_un);
            } else if (option.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_wechat_un);
            }
        } else if ("wenjuan".equals(option.getType())) {
            lay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // %1$s receives the username stored in PrefsUtils, or an empty string when
                    // none is stored.
                    bundle.putString("web_activity_link",
                            String.format(AppConfig.urlFormat, AppConfig.apiHost) +
                                    String.format("/static/modules/cert/questionnaire/question.html?username=%1$s", PrefsUtils
                                            .getString(context, "username", "")
                                    ));
                    bundle.putString("web_activity_title", getString(R.string.question_cert));
                    bundle.putBoolean("showRight", true);
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            describe.setText("问卷认证");
            if (option.getStatus().equals("authed")) {
                img.setImageResource(R.drawable.ic_tabau_questionnaire_au);
            } else if (option.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_questionnaire_un);
            } else if (option.getStatus().equals("submitted")) {
                img.setImageResource(R.drawable.ic_tabau_questionnaire_au);
            } else if (option.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_questionnaire_un);
            }  else if (option.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_questionnaire_un);
            }
        } else if (option.getType().equals("renhang")) {
            lay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The renhang link lives in AppConfig.creditRedirectUrl. While it is empty, a tap only shows a
                    // toast asking for a page refresh.
                    if (TextUtils.isEmpty(AppConfig.creditRedirectUrl)) {
                        Toast.makeText(context, "链接获取失败 请刷新页面", Toast.LENGTH_SHORT).show();
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("web_activity_link", AppConfig.creditRedirectUrl);
                        bundle.putString("web_activity_title", getString(R.string.rh_cert));
                        bundle.putBoolean("showRight", true);
                        Intent intent = new Intent(context, WebViewActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            });
            // No title text is set for this type, so describe keeps the text from the inflated
            // layout.
            if (option.getStatus().equals("authed")) {
                img.setImageResource(R.drawable.ic_tabau_renhangzhengxin_au);
            } else if (option.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_renhangzhengxin_un);
            } else if (option.getStatus().equals("submitted")) {
                img.setImageResource(R.drawable.ic_tabau_renhangzhengxin_au);
            } else if (option.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_renhangzhengxin_un);
            }  else if (option.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_renhangzhengxin_un);
            }
        } else if (option.getType().equals("jd")) {
            lay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The URL is read inside onConfirm, which checkJdSupport calls after it has
                    // stored any new redirect. The page therefore opens with the latest
                    // AppConfig.jdCertUrl.
                    checkJdSupport(new OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("web_activity_link", AppConfig.jdCertUrl);
                            bundle.putString("web_activity_title", getResources().getString(R.string.jd_cert));
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    });
                }
            });
            // As with renhang, describe keeps the inflated layout's text. jdAuthed is set for
            // authed and submitted.
            if (option.getStatus().equals("authed")) {
                jdAuthed = true;
                img.setImageResource(R.drawable.ic_tabau_jd_au);
            } else if (option.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_jd_un);
            } else if (option.getStatus().equals("submitted")) {
                jdAuthed = true;
                img.setImageResource(R.drawable.ic_tabau_jd_au);
            } else if (option.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_jd_un);
            }  else if (option.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_jd_un);
            }
        } else if (option.getType().equals("phone")) {
            lay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An authed or submitted phone opens the result page. Otherwise
                    // EvleMexApplication.thirdCertPhone chooses between the native first step
                    // and the web page. Only the web route passes caBack, showRight and pageForm
                    // "tab2".
                    if (phoneAuthed) {
                        Intent intent = new Intent(context, PhoneAuthResultActivty.class);
                        intent.putExtra("result", true);
                        startActivity(intent);
                    } else if (!EvleMexApplication.thirdCertPhone) {
                        Intent intent = new Intent(context, PhoneAuthStepOneActivity.class);
                        startActivity(intent);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("web_activity_link", AppConfig.phoneCertUrl);
                        bundle.putString("web_activity_title", getString(R.string.cellphone_cert));
                        bundle.putBoolean("caBack", true);
                        bundle.putBoolean("showRight", true);
                        Intent intent = new Intent(context, WebViewActivity.class);
                        intent.putExtras(bundle);
                        intent.putExtra("pageForm", "tab2");
                        startActivity(intent);
                    }


                }
            });
            describe.setText("手机认证");
            // Both authed and submitted set phoneAuthed, so after a submitted phone item a tap
            // opens PhoneAuthResultActivty with result=true.
            if (option.getStatus().equals("authed")) {
                phoneAuthed = true;
                img.setImageResource(R.drawable.ic_tabau_mobilephone_au);
            } else if (option.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_mobilephone_un);
            } else if (option.getStatus().equals("submitted")) {
                phoneAuthed = true;
                img.setImageResource(R.drawable.ic_tabau_mobilephone_au);
            } else if (option.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_mobilephone_un);
            } else if (option.getStatus().equals("authOverdue")) {
                // For phone, and likewise info, debitcard and photo, an overdue item shows the _au
                // icon while the badge reads expired and optionDone is cleared.
                img.setImageResource(R.drawable.ic_tabau_mobilephone_au);
            }
        } else if (option.getType().equals("info")) {
            lay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ActivityAllPersonInfo.class);
                    startActivity(intent);
                }
            });
            describe.setText("个人信息");
            if (option.getStatus().equals("authed")) {
                img.setImageResource(R.drawable.ic_tabau_personaldata_au);
            } else if (option.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_personaldata_un);
            } else if (option.getStatus().equals("submitted")) {
                img.setImageResource(R.drawable.ic_tabau_personaldata_au);
            } else if (option.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_personaldata_un);
            } else if (option.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_personaldata_au);
            }
        } else if (option.getType().equals("debitcard")) {
            lay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, PersonBindCardActivity.class);
                    startActivity(intent);
                }
            });
            describe.setText("银行/工资卡");
            if (option.getStatus().equals("authed")) {
                img.setImageResource(R.drawable.ic_tabau_bankcard_au);
            } else if (option.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_bankcard_un);
            } else if (option.getStatus().equals("submitted")) {
                img.setImageResource(R.drawable.ic_tabau_bankcard_au);
            } else if (option.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_bankcard_un);
            } else if (option.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_bankcard_au);
            }
        } else if (option.getType().equals("photo")) {
            lay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, FaceAuthActivity.class);
                    startActivity(intent);
                }
            });
            describe.setText("身份认证");
            if (option.getStatus().equals("authed")) {
                img.setImageResource(R.drawable.ic_tabau_identity_au);
            } else if (option.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_identity_un);
            } else if (option.getStatus().equals("submitted")) {
                img.setImageResource(R.drawable.ic_tabau_identity_au);
            } else if (option.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_identity_un);
            } else if (option.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_identity_au);
            }
        } else if (option.getType().equals("wechat")) {
            lay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("web_activity_link",
                            String.format(AppConfig.urlFormat, AppConfig.apiHost)
                                    + ApiUtils.buildUrl("#/weixinIntro", context));
                    bundle.putString("web_activity_title", getString(R.string.wx_cert));
                    bundle.putBoolean("showRight", true);
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            describe.setText("微信认证");
            if (option.getStatus().equals("authed")) {
                img.setImageResource(R.drawable.ic_tabau_wechat2_au);
            } else if (option.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_wechat2_un);
            } else if (option.getStatus().equals("submitted")) {
                img.setImageResource(R.drawable.ic_tabau_wechat2_au);
            } else if (option.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_wechat2_un);
            }  else if (option.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_wechat2_au);
            }
        }
    }

    /**
     * Binds the paired zhifubao/jd tile. The badge merges both statuses in a fixed order: either
     * side authed first, then both authFailed, then both authOverdue, then either submitted, then
     * either submitting. Example: zhifubao authFailed with jd authOverdue matches no case, so the
     * badge stays as inflated and optionDone is not cleared. The jd side has no tap handler here.
     */
    void bindDualOptionItem(final AuthStatusResponse.ObjectBean.OptionBean option, final AuthStatusResponse.ObjectBean
            .OptionBean jdOption, ImageView img, ImageView img2, TextView describe, LinearLayout lay) {
        ImageView auth = (ImageView) lay.findViewById(R.id.auth);
        TextView status = (TextView) lay.findViewById(R.id.authTv);
        // Either side authed completes the pair, and optionDone is left as it was.
        if (option.getStatus().equals("authed") || jdOption.getStatus().equals("authed")) {
            describe.setTextColor(Color.parseColor("#333333"));
            auth.setImageResource(R.drawable.ic_tabau_success_n);
            status.setText("已认证");
            status.setTextColor(Color.parseColor("#333333"));
        } else if (option.getStatus().equals("authFailed") && jdOption.getStatus().equals("authFailed")) {
            optionDone = false;
            auth.setImageResource(R.drawable.ic_tabau_fail_n);
            status.setText("认证失败");
            status.setTextColor(Color.parseColor("#ff240e"));
        } else if (option.getStatus().equals("authOverdue") && jdOption.getStatus().equals("authOverdue")) {
            optionDone = false;
            auth.setImageResource(R.drawable.ic_tabau_expired_n);
            status.setText("已过期");
            status.setTextColor(Color.parseColor("#ff9600"));
        } else if (option.getStatus().equals("submitted") || jdOption.getStatus().equals("submitted")) {
            // Either side submitted outranks either side submitting. Example: zhifubao submitting
            // with jd submitted shows the submitted badge and leaves optionDone set.
            auth.setImageResource(R.drawable.ic_tabau_submitted_n);
            status.setText("已提交");
            status.setTextColor(Color.parseColor("#1372e0"));
        } else if (option.getStatus().equals("submitting") || jdOption.getStatus().equals("submitting")) {
            optionDone = false;
            auth.setImageResource(R.drawable.ic_tabau_submit_n);
            status.setText("前往提交");
            status.setTextColor(Color.parseColor("#1372e0"));
        }
        // The tile always shows the pair label, in place of the per-type titles that
        // bindOptionItem would set.
        describe.setText("二选一");
        // The paired branch is taken only for a zhifubao option, so this handler is installed
        // there. A tap opens the chooser dialog instead of starting either flow directly.
        if ("zhifubao".equals(option.getType())) {
            lay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createAuthChoiceDialog(option, jdOption).show();
                }
            });

            if (option.getStatus().equals("authed")) {
                img.setImageResource(R.drawable.ic_tabau_alipay_au);
            } else if (option.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_alipay_un);
            } else if (option.getStatus().equals("submitted")) {
                img.setImageResource(R.drawable.ic_tabau_alipay_au);
            } else if (option.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_alipay_un);
            } else if (option.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_alipay_un);
            }
        }

        // img2 uses the same _au/_un mapping for jdOption's status as the single jd tile.
        if (jdOption.getType().equals("jd")) {

            if (jdOption.getStatus().equals("authed")) {
                img2.setImageResource(R.drawable.ic_tabau_jd_au);
            } else if (jdOption.getStatus().equals("submitting")) {
                img2.setImageResource(R.drawable.ic_tabau_jd_un);
            } else if (jdOption.getStatus().equals("submitted")) {
                img2.setImageResource(R.drawable.ic_tabau_jd_au);
            } else if (jdOption.getStatus().equals("authFailed")) {
                img2.setImageResource(R.drawable.ic_tabau_jd_un);
            } else if (jdOption.getStatus().equals("authOverdue")) {
                img2.setImageResource(R.drawable.ic_tabau_jd_un);
            }
        }
    }

    /**
     * Builds a chooser with one row for each side and returns it without showing it; the caller
     * calls show(). Each row's icon repeats the tile's status mapping. Each row's confirm listener
     * starts its flow and then dismisses the dialog. Touching outside cancels it with no flow
     * started.
     */
    private Dialog createAuthChoiceDialog(final AuthStatusResponse.ObjectBean.OptionBean option, AuthStatusResponse
            .ObjectBean.OptionBean jdOption) {
        final Dialog dialog = new Dialog(context, R.style.EvleMexDialog);
        dialog.setContentView(R.layout.dialog_alipay_auth);
        dialog.setCanceledOnTouchOutside(true);

        final TouchLinearLayout alipay = (TouchLinearLayout) dialog.findViewById(R.id.alipayLayout);
        final TouchLinearLayout jd = (TouchLinearLayout) dialog.findViewById(R.id.jdLayout);

        ImageView alipayImg = (ImageView) dialog.findViewById(R.id.alipayImg);
        ImageView jdImg = (ImageView) dialog.findViewById(R.id.jdImg);

        if (option.getStatus().equals("authed")) {
            alipayImg.setImageResource(R.drawable.ic_tabau_alipay_au);
        } else if (option.getStatus().equals("submitting")) {
            alipayImg.setImageResource(R.drawable.ic_tabau_alipay_un);
        } else if (option.getStatus().equals("submitted")) {
            alipayImg.setImageResource(R.drawable.ic_tabau_alipay_au);
        } else if (option.getStatus().equals("authFailed")) {
            alipayImg.setImageResource(R.drawable.ic_tabau_alipay_un);
        } else if (option.getStatus().equals("authOverdue")) {
            alipayImg.setImageResource(R.drawable.ic_tabau_alipay_un);
        }

        if (jdOption.getType().equals("jd")) {

            if (jdOption.getStatus().equals("authed")) {
                jdImg.setImageResource(R.drawable.ic_tabau_jd_au);
            } else if (jdOption.getStatus().equals("submitting")) {
                jdImg.setImageResource(R.drawable.ic_tabau_jd_un);
            } else if (jdOption.getStatus().equals("submitted")) {
                jdImg.setImageResource(R.drawable.ic_tabau_jd_au);
            } else if (jdOption.getStatus().equals("authFailed")) {
                jdImg.setImageResource(R.drawable.ic_tabau_jd_un);
            } else if (jdOption.getStatus().equals("authOverdue")) {
                jdImg.setImageResource(R.drawable.ic_tabau_jd_un);
            }
        }

        // Mirrors bindOptionItem's zhifubao tap. The result page opens for authed or submitted.
        // Otherwise the checkAlipaySupport redirect is used when newCertAlipay is true, else
        // AlipayWebViewActivity opens.
        alipay.setHandleDialogListener(new OnConfirmListener() {
            @Override
            public void onConfirm() {
                if (option.getStatus().equals("authed") || option.getStatus().equals("submitted")) {
                    PreferenceStore.putBoolean("isNewCertAlipay", newCertAlipay);
                    Intent intent = new Intent(context, AlipayResult.class);
                    intent.putExtra("alipayResult", true);
                    startActivity(intent);
                } else if (newCertAlipay) {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("web_activity_link", AppConfig.alipayCertUrl);
                    bundle.putString("web_activity_title",
                            getResources().getString(R.string.alipay_cert));
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(context, AlipayWebViewActivity.class);
                    startActivity(intent);
                }
                dialog.dismiss();
            }
        });

        // dismiss runs right after checkJdSupport has started its request, so the chooser closes
        // before the support answer arrives. The WebViewActivity launch happens later, in the
        // callback, and only on an HTTP 200.
        jd.setHandleDialogListener(new OnConfirmListener() {
            @Override
            public void onConfirm() {
                checkJdSupport(new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        Intent intent = new Intent(context, WebViewActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("web_activity_link", AppConfig.jdCertUrl);
                        bundle.putString("web_activity_title",
                                getResources().getString(R.string.jd_cert));
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Sends the openDarkCard request behind a loading dialog. On SUCCESS it shows the server
     * message, uses up one chance locally, resets the title and calls loadApplicationStatus. The
     * applyStatus from that call decides what replaces the grid.
     */
    void submitApplication() {
        DialogUtils.showLoading(context, "提交中...");
        String cbtk = PrefsUtils.getString(context, "cbtk", "");
        ApiUtils.getService(String.format(AppConfig.urlFormat, AppConfig.apiHost), cbtk).openDarkCard()
                .enqueue(new CookieCallBack<BasicResponse>(context) {
                    @Override
                    public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                        super.onResponse(call, response);
                        DialogUtils.dismissLoading();
                        BasicResponse mData = response.body();
                        if (mData != null && mData.getStatus().equals("SUCCESS")) {
                            showToast(mData.getMsg());
                            // A local decrement only; chance is not read from the intent again.
                            // Example: chance=2 becomes 1, and a later noApply response with
                            // chance 0 would show the no-chance view.
                            chance--;
                            titleText.setText("开启黑卡");
                            loadApplicationStatus();
                            // Cleared after the reload has been enqueued. loadApplicationStatus
                            // returns before its response arrives, and the next onResume also
                            // polls the tree.
                            rejected = false;
                        } else {
                            // A non-SUCCESS body shows its message. A null body, which Retrofit
                            // returns for non-2xx responses, shows no toast here.
                            if (mData != null) {
                                showToast(mData.getMsg());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BasicResponse> call, Throwable t) {
                        super.onFailure(call, t);
                        DialogUtils.dismissLoading();
                    }
                });
    }

    /**
     * Required-tile counterpart of bindOptionItem. The badge follows the status, submitting,
     * authFailed and authOverdue clear necessaryDone, and the type picks the tap handler, title
     * and icon. The badge and status text arrive as authImg and auth from the caller, whereas
     * bindOptionItem looks them up in the layout.
     */
    void bindNeedItem(final AuthStatusResponse.ObjectBean.NeedBean necessary, TextView describe, ImageView img, ImageView
            authImg, TextView auth, LinearLayout layout) {
        // Only authed sets a dark status text. For xuexin, wenjuan, renhang and jd, an authed item
        // also darkens the title further down.
        if (necessary.getStatus().equals("authed")) {
            authImg.setImageResource(R.drawable.ic_tabau_success_n);
            auth.setText("已认证");
            auth.setTextColor(Color.parseColor("#333333"));
        } else if (necessary.getStatus().equals("submitting")) {
            necessaryDone = false;
            authImg.setImageResource(R.drawable.ic_tabau_submit_n);
            auth.setText("前往提交");
            auth.setTextColor(Color.parseColor("#1372e0"));
        } else if (necessary.getStatus().equals("submitted")) {
            authImg.setImageResource(R.drawable.ic_tabau_submitted_n);
            auth.setText("已提交");
            auth.setTextColor(Color.parseColor("#1372e0"));
        } else if (necessary.getStatus().equals("authFailed")) {
            necessaryDone = false;
            authImg.setImageResource(R.drawable.ic_tabau_fail_n);
            auth.setText("认证失败");
            auth.setTextColor(Color.parseColor("#ff240e"));
        } else if (necessary.getStatus().equals("authOverdue")) {
            necessaryDone = false;
            authImg.setImageResource(R.drawable.ic_tabau_expired_n);
            auth.setText("已过期");
            auth.setTextColor(Color.parseColor("#ff9600"));
        }
        // Reads the same phoneAuthed field as the optional phone tile, so a phone item in either
        // list affects the tap routing of both.
        if (necessary.getType().equals("phone")) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (phoneAuthed) {
                        Intent intent = new Intent(context, PhoneAuthResultActivty.class);
                        intent.putExtra("result", true);
                        startActivity(intent);
                    } else if (!EvleMexApplication.thirdCertPhone) {
                        Intent intent = new Intent(context, PhoneAuthStepOneActivity.class);
                        startActivity(intent);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("web_activity_link", AppConfig.phoneCertUrl);
                        bundle.putString("web_activity_title", getString(R.string.cellphone_cert));
                        bundle.putBoolean("caBack", true);
                        bundle.putBoolean("showRight", true);
                        Intent intent = new Intent(context, WebViewActivity.class);
                        intent.putExtras(bundle);
                        intent.putExtra("pageForm", "tab2");
                        startActivity(intent);
                    }
                }
            });
            describe.setText("手机认证");
            if (necessary.getStatus().equals("authed")) {
                phoneAuthed = true;
                img.setImageResource(R.drawable.ic_tabau_mobilephone_au);
            } else if (necessary.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_mobilephone_un);
            } else if (necessary.getStatus().equals("submitted")) {
                phoneAuthed = true;
                img.setImageResource(R.drawable.ic_tabau_mobilephone_au);
            } else if (necessary.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_mobilephone_un);
            } else if (necessary.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_mobilephone_au);
            }
        } else if (necessary.getType().equals("info")) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ActivityAllPersonInfo.class);
                    startActivity(intent);
                }
            });
            describe.setText("个人信息");
            if (necessary.getStatus().equals("authed")) {
                img.setImageResource(R.drawable.ic_tabau_personaldata_au);
            } else if (necessary.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_personaldata_un);
            } else if (necessary.getStatus().equals("submitted")) {
                img.setImageResource(R.drawable.ic_tabau_personaldata_au);
            } else if (necessary.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_personaldata_un);
            } else if (necessary.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_personaldata_au);
            }
        } else if (necessary.getType().equals("debitcard")) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, PersonBindCardActivity.class);
                    startActivity(intent);
                }
            });
            describe.setText("银行/工资卡");
            if (necessary.getStatus().equals("authed")) {
                img.setImageResource(R.drawable.ic_tabau_bankcard_au);
            } else if (necessary.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_bankcard_un);
            } else if (necessary.getStatus().equals("submitted")) {
                img.setImageResource(R.drawable.ic_tabau_bankcard_au);
            } else if (necessary.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_bankcard_un);
            } else if (necessary.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_bankcard_au);
            }
        } else if (necessary.getType().equals("photo")) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, FaceAuthActivity.class);
                    startActivity(intent);
                }
            });
            describe.setText("身份认证");
            if (necessary.getStatus().equals("authed")) {
                img.setImageResource(R.drawable.ic_tabau_identity_au);
            } else if (necessary.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_identity_un);
            } else if (necessary.getStatus().equals("submitted")) {
                img.setImageResource(R.drawable.ic_tabau_identity_au);
            } else if (necessary.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_identity_un);
            } else if (necessary.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_identity_au);
            }
        } else if (necessary.getType().equals("wechat")) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("web_activity_link",
                            String.format(AppConfig.urlFormat, AppConfig.apiHost)
                                    + ApiUtils.buildUrl("#/weixinIntro", context));
                    bundle.putString("web_activity_title", getString(R.string.wx_cert));
                    bundle.putBoolean("showRight", true);
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            describe.setText("微信认证");
            if (necessary.getStatus().equals("authed")) {
                img.setImageResource(R.drawable.ic_tabau_wechat2_au);
            } else if (necessary.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_wechat2_un);
            } else if (necessary.getStatus().equals("submitted")) {
                img.setImageResource(R.drawable.ic_tabau_wechat2_au);
            } else if (necessary.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_wechat2_un);
            }  else if (necessary.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_wechat2_au);
            }
        } else if ("zhifubao".equals(necessary.getType())) {
            // Unlike the optional zhifubao tile, this handler opens AlipayResult without storing
            // newCertAlipay in PreferenceStore. A submitted item also keeps the _un icon here.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (necessary.getStatus().equals("authed") || necessary.getStatus().equals("submitted")) {
                        Intent intent = new Intent(context, AlipayResult.class);
                        intent.putExtra("alipayResult", true);
                        startActivity(intent);
                    } else if (newCertAlipay) {
                        Intent intent = new Intent(context, WebViewActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("web_activity_link", AppConfig.alipayCertUrl);
                        bundle.putString("web_activity_title",
                                getResources().getString(R.string.alipay_cert));
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, AlipayWebViewActivity.class);
                        startActivity(intent);
                    }
                }
            });
            describe.setText("支付宝认证");
            if (necessary.getStatus().equals("authed")) {
                img.setImageResource(R.drawable.ic_tabau_alipay_au);
            } else if (necessary.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_alipay_un);
            } else if (necessary.getStatus().equals("submitted")) {
                img.setImageResource(R.drawable.ic_tabau_alipay_un);
            } else if (necessary.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_alipay_un);
            } else if (necessary.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_alipay_un);
            }
        } else if ("contacts".equals(necessary.getType())) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!contactsAuthed) {
                        Intent intent = new Intent(context, CommunicationAuthActivity.class);
                        startActivity(intent);
                    } else {
                        startCertResult(true, "认证成功", "通讯录授权");
                    }
                }
            });
            describe.setText("通讯录授权");
            if (necessary.getStatus().equals("authed")) {
                contactsAuthed = true;
                img.setImageResource(R.drawable.ic_tabau_communication_au);
            } else if (necessary.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_communication_un);
            } else if (necessary.getStatus().equals("submitted")) {
                contactsAuthed = true;
                img.setImageResource(R.drawable.ic_tabau_communication_au);
            } else if (necessary.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_communication_un);
            } else if (necessary.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_communication_un);
            }
        } else if ("xuexin".equals(necessary.getType())) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!xuexinAuthed) {
                        Intent intent = new Intent(context, XueXinActivity.class);
                        startActivity(intent);
                    } else {
                        startCertResult(true, "恭喜您，成功认证学信号！", "学信认证");
                    }
                }
            });
            describe.setText("学信认证");
            if (necessary.getStatus().equals("authed")) {
                xuexinAuthed = true;
                img.setImageResource(R.drawable.ic_tabau_xuexin_au);
                describe.setTextColor(Color.parseColor("#333333"));
            } else if (necessary.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_xuexin_un);
            } else if (necessary.getStatus().equals("submitted")) {
                xuexinAuthed = true;
                img.setImageResource(R.drawable.ic_tabau_xuexin_un);
            } else if (necessary.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_xuexin_un);
            } else if (necessary.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_xuexin_un);
            }
        } else if ("wechat".equals(necessary.getType())) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("web_activity_link",
                            String.format(AppConfig.urlFormat, AppConfig.apiHost)
                                    + ApiUtils.buildUrl("#/weixinIntro", context));
                    bundle.putString("web_activity_title", getString(R.string.wx_cert));
                    bundle.putBoolean("showRight", true);
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            describe.setText("微信认证");
            if (necessary.getStatus().equals("authed")) {
                img.setImageResource(R.drawable.ic_tabau_wechat_au);
                describe.setTextColor(Color.parseColor("#333333"));
            } else if (necessary.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_wechat_un);
            } else if (necessary.getStatus().equals("submitted")) {
                img.setImageResource(R.drawable.ic_tabau_wechat_un);
            } else if (necessary.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_wechat_un);
            }  else if (necessary.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_wechat_un);
            }
        } else if ("wenjuan".equals(necessary.getType())) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("web_activity_link",
                            String.format(AppConfig.urlFormat, AppConfig.apiHost) +
                                    String.format("/static/modules/cert/questionnaire/question.html?username=%1$s", PrefsUtils
                                            .getString(context, "username", "")
                                    ));
                    bundle.putString("web_activity_title", getString(R.string.question_cert));
                    bundle.putBoolean("showRight", true);
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            describe.setText("问卷认证");
            if (necessary.getStatus().equals("authed")) {
                img.setImageResource(R.drawable.ic_tabau_questionnaire_au);
                describe.setTextColor(Color.parseColor("#333333"));
            } else if (necessary.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_questionnaire_un);
            } else if (necessary.getStatus().equals("submitted")) {
                img.setImageResource(R.drawable.ic_tabau_questionnaire_un);
            } else if (necessary.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_questionnaire_un);
            } else if (necessary.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_questionnaire_un);
            }
        } else if (necessary.getType().equals("renhang")) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TextUtils.isEmpty(AppConfig.creditRedirectUrl)) {
                        Toast.makeText(context, "链接获取失败 请刷新页面", Toast.LENGTH_SHORT).show();
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("web_activity_link", AppConfig.creditRedirectUrl);
                        bundle.putString("web_activity_title", getString(R.string.rh_cert));
                        bundle.putBoolean("showRight", true);
                        Intent intent = new Intent(context, WebViewActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            });
            if (necessary.getStatus().equals("authed")) {
                img.setImageResource(R.drawable.ic_tabau_renhangzhengxin_au);
                describe.setTextColor(Color.parseColor("#333333"));
            } else if (necessary.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_renhangzhengxin_un);
            } else if (necessary.getStatus().equals("submitted")) {
                img.setImageResource(R.drawable.ic_tabau_renhangzhengxin_un);
            } else if (necessary.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_renhangzhengxin_un);
            } else if (necessary.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_renhangzhengxin_un);
            }
        } else if (necessary.getType().equals("jd")) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkJdSupport(new OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("web_activity_link", AppConfig.jdCertUrl);
                            bundle.putString("web_activity_title",
                                    getResources().getString(R.string.jd_cert));
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    });
                }
            });
            if (necessary.getStatus().equals("authed")) {
                img.setImageResource(R.drawable.ic_tabau_jd_au);
                jdAuthed = true;
                describe.setTextColor(Color.parseColor("#333333"));
            } else if (necessary.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_jd_un);
            } else if (necessary.getStatus().equals("submitted")) {
                jdAuthed = true;
                img.setImageResource(R.drawable.ic_tabau_jd_un);
            } else if (necessary.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_jd_un);
            } else if (necessary.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_jd_un);
            }
        }
    }

    /**
     * Polls the application tree and routes on applyStatus. Without a network it shows a dialog
     * and returns, leaving the current views and any running refresh spinner unchanged. It is both
     * the resume action and the pull-to-refresh action, so the one-time swipe setup is guarded by
     * refreshListenerSet.
     */
    void loadApplicationStatus() {
        if (!ApiUtils.isNetworkAvailable(context)) {
            DialogUtils.showTitledDialog(context, "", "网络不可用", "确定", "", 0, 0, false, null, null);
            return;
        } else {
            // The overlay is needed only while the swipe layout is hidden. Otherwise the swipe
            // layout's own spinner, started below, shows the progress.
            if (swipeRefreshLayout.getVisibility() != View.VISIBLE) {
                progressBarLayout.setVisibility(View.VISIBLE);
            }

            if (!refreshListenerSet) {
                swipeRefreshLayout.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.colorPrimary));

                swipeRefreshLayout.setColorSchemeColors(
                        getResources().getColor(R.color.step_text_un),
                        getResources().getColor(R.color.step_waiting),
                        getResources().getColor(R.color.step_finish),
                        getResources().getColor(R.color.step_text_au)
                );

                refreshListenerSet = true;
                // The listener calls this method again, so a pull fetches the tree through the
                // same routing as a resume.
                swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        loadApplicationStatus();
                    }
                });
            }

            // The spinner is switched on at each call. The response and failure handlers switch it
            // off.
            swipeRefreshLayout.setRefreshing(true);
            String token = PrefsUtils.getString(context, "cbtk", "");
            // The stored cbtk value goes to ApiUtils.getService together with the base URL built
            // from apiHost. An empty string is used when nothing is stored.
            ApiUtils.getService(String.format(AppConfig.urlFormat, AppConfig.apiHost), token).getApplicationTree().enqueue(new CookieCallBack<ApplicationTreeBCResponse>(context) {
                @Override
                public void onResponse(Call<ApplicationTreeBCResponse> call, Response<ApplicationTreeBCResponse> response) {
                    super.onResponse(call, response);
                    swipeRefreshLayout.setRefreshing(false);

                    ApplicationTreeBCResponse mData = response.body();

                    // A null body, which Retrofit returns for non-2xx responses, only hides the
                    // overlay and leaves the current views in place.
                    if (mData == null) {
                        progressBarLayout.setVisibility(View.GONE);
                        return;
                    }

                    // A switch on a String throws NullPointerException when the value is null, so
                    // applyStatus must be set. Any value without a case only hides the progress
                    // overlay.
                    switch (mData.getApplyStatus()) {
                        // noApply with chances left loads the grid, and the overlay stays up until
                        // the auth response hides it. With no chances, the no-chance view shows at
                        // once.
                        case "noApply":
                            if (chance > 0) {
                                loadAuthStatus();
                            } else {
                                showNoChance();
                                progressBarLayout.setVisibility(View.GONE);
                            }
                            break;
                        // New only shows the server message, or a fallback when the message is
                        // empty. The screen stays as resetViews left it.
                        case "New":
                            progressBarLayout.setVisibility(View.GONE);
                            if (!TextUtils.isEmpty(mData.getMsg())) {
                                showToast(mData.getMsg());
                            } else {
                                showToast("数据异常,请联系客服");
                            }
                            break;
                        case "Rejected":
                            // 驳回页只展示一次，之后按无申请处理
                            if (PreferenceStore.getInt("showRejected", 0) == 1) {
                                // Once the rejection view has been shown, the showRejected key
                                // makes Rejected behave like noApply. The key is a single
                                // PreferenceStore entry and is not tied to username or refId.
                                if (chance > 0) {
                                    loadAuthStatus();
                                } else {
                                    showNoChance();
                                    progressBarLayout.setVisibility(View.GONE);
                                }
                            } else {
                                progressBarLayout.setVisibility(View.GONE);
                                // Marks username plus refId as seen. The key is plain string
                                // concatenation: for example, username "a" with refId 7 gives
                                // "a7". The put runs only when the stored value is not already
                                // true.
                                if (!PrefsUtils.getBoolean(context, PrefsUtils.getString(context, "username", "") + mData.getRefId(),
                                        false)) {
                                    PrefsUtils.putBoolean(context, PrefsUtils.getString(context, "username", "") + mData.getRefId(), true);
                                }
                                // showRejectedView stores showRejected=1, so the next poll that
                                // reports Rejected takes the branch above.
                                showRejectedView(mData.getDescriptions());
                            }
                            break;
                        // Submitted and Approved both build a new adapter from the steps.
                        // showApplicationSteps then wires newStepButton and swaps the screen to
                        // the list.
                        case "Submitted": {
                            List<ApplicationTreeBCResponse.StepsBean> stepsBeen = mData.getSteps();
                            adapter = new StepsAdapter(context, stepsBeen);
                            showApplicationSteps(mData);
                        }
                        break;
                        case "Approved":
                            List<ApplicationTreeBCResponse.StepsBean> stepsBeen = mData.getSteps();
                            adapter = new StepsAdapter(context, stepsBeen);
                            showApplicationSteps(mData);
                            break;
                        default:
                            progressBarLayout.setVisibility(View.GONE);
                            break;
                    }
                }

                @Override
                public void onFailure(Call<ApplicationTreeBCResponse> call, Throwable t) {
                    super.onFailure(call, t);
                    progressBarLayout.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Configures newStepButton from the first step whose status is doing, then overrides the
     * button for Approved applications, and finally swaps to the list view with a height derived
     * from the screen. The steps list and each step's btnInfo must be non-null, and Approved needs
     * at least one step.
     */
    void showApplicationSteps(ApplicationTreeBCResponse mData) {
        // Reset so that a previous response's action cannot carry over. The click listener reads
        // these fields only when tapped.
        nativeAction = null;
        actionUrl = null;
        int count = mData.getSteps().size();
        // able is the starting background, and a doing step switches it to disable. When no step
        // is doing, the button keeps its previous text and listener.
        newStepButton.setBackgroundResource(R.drawable.btn_next_r30_able);
        for (int i = 0; i < count; i++) {
            final ApplicationTreeBCResponse.StepsBean stepsBean = mData.getSteps().get(i);
            if (stepsBean.getStatus().equals("doing")) {
                newStepButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
                newStepButton.setText(stepsBean.getBtnInfo().getBtnText());

                // nativeAction takes priority: actionUrl is stored only when nativeAction is
                // empty. After this step at most one of the two is non-null.
                if (!TextUtils.isEmpty(stepsBean.getBtnInfo().getNativeAction())) {
                    nativeAction = stepsBean.getBtnInfo().getNativeAction();
                } else if (!TextUtils.isEmpty(stepsBean.getBtnInfo().getActionUrl())) {
                    actionUrl = stepsBean.getBtnInfo().getActionUrl();
                }

                // No listener is installed when neither action is present, so any listener set by
                // an earlier response stays on the button.
                if (!TextUtils.isEmpty(nativeAction) || !TextUtils.isEmpty(actionUrl)) {
                    newStepButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!TextUtils.isEmpty(nativeAction)) {
                                if (nativeAction.equals("applyLoan")) {
                                }
                            } else if (!TextUtils.isEmpty(actionUrl)) {
                                Intent intent = new Intent(context, WebViewActivity.class);
                                Bundle bundle = new Bundle();
                                // Relative actions are passed through ApiUtils.buildUrl and joined
                                // to the base URL built from apiHost. Any value starting with
                                // "http", including https, is used as is.
                                if (!actionUrl.startsWith("http")) {
                                    bundle.putString("web_activity_link",
                                            String.format(AppConfig.urlFormat, AppConfig.apiHost) +
                                                    ApiUtils.buildUrl(actionUrl, context));
                                } else {
                                    bundle.putString("web_activity_link", actionUrl);
                                }
                                bundle.putString("web_activity_title",
                                        !TextUtils.isEmpty(stepsBean.getBtnInfo().getBtnText()) ? stepsBean
                                                .getBtnInfo().getBtnText() : "");
                                bundle.putString("page_from", "loan_list");
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        }
                    });
                }

                // Only the first doing step configures the button.
                break;
            }
        }

        // For Approved, the tap hands RESULT_OK with an empty "loan" extra back to the caller and
        // finishes the activity. The label and the action fields come from the last step.
        if (mData.getApplyStatus().equals("Approved")) {
            newStepButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.putExtra("loan", "");
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });
            // The last step is at count - 1. Example: three steps use index 2; an empty list
            // throws here.
            ApplicationTreeBCResponse.StepsBean stepsBean = mData.getSteps().get(count - 1);
            newStepButton.setText(stepsBean.getBtnInfo().getBtnText());

            if (!TextUtils.isEmpty(stepsBean.getBtnInfo().getNativeAction())) {
                nativeAction = stepsBean.getBtnInfo().getNativeAction();
            } else if (!TextUtils.isEmpty(stepsBean.getBtnInfo().getActionUrl())) {
                actionUrl = stepsBean.getBtnInfo().getActionUrl();
            }
        }

        // The list replaces the other state views. toolbarTop is shown again because the grid path
        // hides it.
        toolbarTop.setVisibility(View.VISIBLE);
        progressBarLayout.setVisibility(View.GONE);
        openLoopFailedLayout.setVisibility(View.GONE);
        openFailedButton.setVisibility(View.GONE);
        statusLayout.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.noChanceTv).setVisibility(View.GONE);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) newLoanList.getLayoutParams();
        // The list height is derived from the screen height. Example: screenHeight=1600 with
        // dimensions of 40, 56 and 8 pixels. 1600*2/8=400, plus 1600/8-40=160, gives 560. Then
        // (200-56)/2-8=64 is subtracted, leaving 496. All steps use integer division.
        layoutParams.height = AppConfig.screenHeight * 2 / 8 + (AppConfig.screenHeight / 8 - getResources().getDimensionPixelSize(R.dimen
                .public_space_value_20));
        layoutParams.height -= (AppConfig.screenHeight / 8 - getResources().getDimensionPixelSize(R.dimen.public_space_value_28)) /
                2 - getResources().getDimensionPixelSize(R.dimen.public_space_value_4);
        layoutParams.topMargin = 0;
        layoutParams.bottomMargin = 0;
        newLoanList.setLayoutParams(layoutParams);
        // The adapter is attached after the size change, so the new steps render at the new
        // height.
        newLoanList.setAdapter(adapter);
    }

    /**
     * Shows the rejection layout and stores showRejected=1, so later polls route Rejected like
     * noApply. A null reason leaves the layout's title text unchanged. The button only finishes
     * the activity.
     */
    void showRejectedView(String reject) {
        if (reject != null) {
            TextView rejectTitle = (TextView) findViewById(R.id.tvRejectTitle);
            TextView rejectDes = (TextView) findViewById(R.id.tvRejectDes);
            rejectTitle.setText(reject);
        }
        toolbarTop.setVisibility(View.VISIBLE);
        statusLayout.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.GONE);
        findViewById(R.id.noChanceTv).setVisibility(View.GONE);
        openLoopFailedLayout.setVisibility(View.VISIBLE);
        openFailedButton.setVisibility(View.VISIBLE);
        // Stored before the button is wired. loadApplicationStatus checks this key on every later
        // Rejected response.
        PreferenceStore.putInt("showRejected", 1);
        openFailedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Nothing to load here; the status is fetched in onResume each time the screen is shown.
     */
    @Override
    void initData() {
    }

    /**
     * Listeners are installed in initView and by the load and bind methods.
     */
    @Override
    void initListener() {
    }

    /**
     * Asks the server whether cert_alipay is supported and stores the answer in newCertAlipay.
     * When the answer is supported, it also stores the redirect in AppConfig.alipayCertUrl for the
     * tap handlers. With no network it shows a message dialog and sends nothing.
     */
    void checkAlipaySupport() {
        if (!ApiUtils.isNetworkAvailable(context)) {
            DialogUtils.showMessageDialog(context, "网络不可用", "确定", "", 0, 0, false, null, null);
        } else {

            BankCardService service = ApiUtils.getService(String.format(AppConfig.urlFormat, AppConfig.apiHost),
                    PrefsUtils.getString(context.getApplicationContext(), "cbtk", ""));
            MercuryRequest request = new MercuryRequest();
            request.setCertType("cert_alipay");
            service.checkCertSupport(request)
                    .enqueue(new CookieCallBack<MercuryResponse>(context) {
                        @Override
                        public void onResponse(Call<MercuryResponse> call, Response<MercuryResponse>
                                response) {
                            super.onResponse(call, response);
                            // Only an HTTP 200 is inspected. Any other code leaves newCertAlipay
                            // and the stored URL as they were.
                            if (response.code() == 200) {
                                MercuryResponse data = response.body();
                                if (data != null) {
                                    newCertAlipay = data.getSupported();
                                }
                                if (data != null && data.getSupported()) {
                                    // Replaced only when supported, so an unsupported answer keeps
                                    // the earlier URL. Taps use it only while newCertAlipay is
                                    // true.
                                    AppConfig.alipayCertUrl = data.getRedirectUrl();
                                }
                            }
                            DialogUtils.dismissLoading();
                        }

                        @Override
                        public void onFailure(Call<MercuryResponse> call, Throwable t) {
                            super.onFailure(call, t);
                            DialogUtils.dismissLoading();
                        }
                    });
        }
    }

    /**
     * Checks cert_jd support, then calls onSupport on any HTTP 200. That includes an unsupported
     * answer or a null body, in which case the page opens with whatever jdCertUrl AppConfig
     * already held. jdCertUrl is only replaced when supported is true. A non-200 answer or a
     * network failure just dismisses the loading dialog, and onSupport never runs. With no
     * network, only a message dialog appears.
     */
    void checkJdSupport(final OnConfirmListener onSupport) {
        if (!ApiUtils.isNetworkAvailable(context)) {
            DialogUtils.showMessageDialog(context, "网络不可用", "确定", "", 0, 0, false, null, null);
        } else {
            DialogUtils.showLoading(context, "获取中...");
            BankCardService service = ApiUtils.getService(String.format(AppConfig.urlFormat, AppConfig.apiHost),
                    PrefsUtils.getString(context.getApplicationContext(), "cbtk", ""));
            MercuryRequest request = new MercuryRequest();
            request.setCertType("cert_jd");
            service.checkCertSupport(request)
                    .enqueue(new CookieCallBack<MercuryResponse>(context) {
                        @Override
                        public void onResponse(Call<MercuryResponse> call, Response<MercuryResponse>
                                response) {
                            super.onResponse(call, response);
                            if (response.code() == 200) {
                                MercuryResponse data = response.body();
                                if (data != null && data.getSupported()) {
                                    AppConfig.jdCertUrl = data.getRedirectUrl();
                                }
                                // onSupport runs before dismissLoading, so the next screen is
                                // started first and the loading dialog is closed right after.
                                onSupport.onConfirm();
                            }
                            DialogUtils.dismissLoading();
                        }

                        @Override
                        public void onFailure(Call<MercuryResponse> call, Throwable t) {
                            super.onFailure(call, t);
                            DialogUtils.dismissLoading();
                        }
                    });
        }
    }

    /**
     * The up arrow finishes the activity. Every item, home included, is still passed on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Restores the default arrangement before each reload: only toolbarTop visible. When the step
     * list is showing, it is left in place, so pulls and resumes refresh it without hiding it or
     * showing the overlay.
     */
    void resetViews() {
        if (swipeRefreshLayout.getVisibility() != View.VISIBLE) {
            toolbarTop.setVisibility(View.VISIBLE);
            openLoopFailedLayout.setVisibility(View.GONE);
            openFailedButton.setVisibility(View.GONE);
            statusLayout.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.GONE);
            findViewById(R.id.noChanceTv).setVisibility(View.GONE);
        }
    }

    /**
     * Opens CertResultActivity, passing the outcome, the message to display and the certification
     * name as extras.
     */
    public void startCertResult(boolean isSuccess, String success, String type) {
        Intent intent = new Intent(context, CertResultActivity.class);
        intent.putExtra("certResult", isSuccess);
        intent.putExtra("certResultStr", success);
        intent.putExtra("certType", type);
        startActivity(intent);
    }
}
