/*
 * Shows a loan-loop application and lets the user finish certifications and submit it, choosing
 * from server replies among a step list, a rejection panel, a certification grid and a no-chance
 * notice. onResume resets the layout, then calls loadApplyStatus, or loadAuthStatus directly when
 * the isReject extra was true; loadApplyStatus switches on the apply status and hands off to
 * showApplicationTree, showRejectView, showNoChance or loadAuthStatus. loadAuthStatus rebuilds the
 * certification rows through bindNeedItem and bindOptionItem, which set the shared requiredDone,
 * optionalDone and per-type authed flags that click listeners and the commit button read later. A
 * successful submitApplication reloads the status the same way.
 */
package com.evlemex.android.swhj;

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
import android.view.ViewGroup;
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

import com.evlemex.android.swhj.adapter.StepAdapter;
import com.evlemex.android.swhj.dto.ApplicationTreeResponse;
import com.evlemex.android.swhj.dto.AuthStatusResponse;
import com.evlemex.android.swhj.dto.BasicResponse;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PrefsUtils;
import com.evlemex.android.swhj.view.PercentLinearLayout;

import java.util.List;

import library.activity.CertResultActivity;
import library.activity.JdActivity;
import library.activity.XueXinActivity;
import library.common.prefs.LibraryPrefs;

import retrofit2.Call;
import retrofit2.Response;

/**
 * initView, initData and initListeners override hooks of UmengActivity, and the context field used
 * by every call and Intent here is inherited rather than declared in this class. All network
 * replies arrive through CookieCallBack subclasses, and every callback touches views and fields
 * directly, so these members form one shared state for the whole screen.
 */
public class OpenLoanLoopActiviy extends UmengActivity {

    /**
     * Toolbar used by the step list and the rejection panel; setupTopToolbar grows its height by
     * the status-bar height, so it must be set up only once.
     */
    Toolbar toolbarTop;

    /**
     * Transparent toolbar used by the certification grid and the no-chance notice; setupToolbar
     * places it below the status bar with a top margin.
     */
    Toolbar toolbar;

    /**
     * Holds the step list. Its visibility also marks whether the application tree is on screen:
     * showApplicationTree makes it visible, and resetLayout and loadApplyStatus skip their overlay
     * work while it is.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Full-screen progress overlay; loadApplyStatus shows it only while the step list is hidden,
     * and every reply or failure path hides it again.
     */
    RelativeLayout progressBarLayout;

    /**
     * Scrolling container for the certification grid; showNoChance also reuses it for the
     * no-chance notice.
     */
    ScrollView statusLayout;

    /**
     * Rejection panel whose texts showRejectView fills from the server descriptions.
     */
    LinearLayout openLoopFailedLayout;

    /**
     * Step list fed by adapter; showApplicationTree sets its height from the screen height before
     * attaching the adapter.
     */
    ListView loanList;

    /**
     * Hidden in initView; no method in this class makes it visible again.
     */
    RelativeLayout tipLayout;

    /**
     * Button under the step list whose text, background and click action showApplicationTree takes
     * from the current or last step.
     */
    Button newStepButton;

    /**
     * Shown only with the rejection panel, where its click closes the screen.
     */
    Button openFailedButton;

    /**
     * Commit button of the certification grid. loadAuthStatus swaps its background between the
     * enabled and disabled drawables, but the click handler checks the flags itself rather than
     * relying on the look.
     */
    Button commitButton;

    /**
     * Title inside the transparent toolbar; setupToolbar and submitApplication write the remaining
     * chance count into it.
     */
    TextView title;

    /**
     * Title inside the top toolbar; written once by setupTopToolbar with the chance count from the
     * intent.
     */
    TextView titleTop;

    /**
     * Horizontal row of required certification items, cleared and refilled on each successful auth
     * reply.
     */
    LinearLayout necessaryLayout;

    /**
     * Horizontal row of optional certification items, cleared and refilled on each successful auth
     * reply.
     */
    LinearLayout optionLayout;


    /**
     * Recreated for each Submitted or Approved reply from that reply's steps, then attached by
     * showApplicationTree.
     */
    StepAdapter adapter;

    /**
     * Remaining number of openings, read from the "chance" extra with 0 as default. Zero sends the
     * commit button to the invite screen, and loadApplyStatus shows the no-chance view for a
     * noApply reply unless it is positive; a successful submit lowers it by one.
     */
    int chance = 0;
    /**
     * When true, onResume skips the apply status and loads the certification grid straight away;
     * cleared after a successful submit so later resumes query the status first.
     */
    boolean isReject = false;
    /**
     * Action of the current step, set by showApplicationTree. nativeAction wins over actionUrl,
     * and both are reset at the start of each tree so a value from an earlier reply cannot reach
     * the button listener, which reads them at click time.
     */
    String actionUrl, nativeAction;
    /**
     * Copied from each successful auth reply; picks between AlipayActivity and
     * AlipayWebViewActivity when a zhifubao item is clicked.
     */
    boolean newAlipayAuth = false;
    /**
     * True only when the required list is non-empty and no required item is submitting, authFailed
     * or authOverdue. loadAuthStatus sets it true before binding, and bindNeedItem clears it item
     * by item.
     */
    boolean requiredDone = false;
    /**
     * Set true by bindOptionItem when any optional item is authed or submitted; loadAuthStatus
     * resets it to false before binding.
     */
    boolean optionalDone = false;
    /**
     * Copied from each successful auth reply alongside newAlipayAuth.
     */
    boolean newCertPhone = false;
    /**
     * These four flags are set during binding when an item of that type is authed or submitted,
     * and the matching click listeners read them later to open a result screen instead of the
     * certification flow.
     */
    boolean phoneAuthed = false;
    boolean jdAuthed = false;
    boolean xuexinAuthed = false;
    boolean contactsAuthed = false;
    /**
     * Guards the one-time setup of the refresh colours and listener in loadApplyStatus, which runs
     * on every resume and refresh.
     */
    boolean refreshInitialized = false;

    /**
     * Binds all views, reads the chance and isReject extras and sets the commit action; data
     * loading is left to onResume, which runs after this on every visit.
     */
    @Override
    void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_increase_loan);

        necessaryLayout = (LinearLayout) findViewById(R.id.necessaryLayout);
        optionLayout = (LinearLayout) findViewById(R.id.optionLayout);
        progressBarLayout = (RelativeLayout) findViewById(R.id.progressBarLayout);
        statusLayout = (ScrollView) findViewById(R.id.statusLayout);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        openLoopFailedLayout = (LinearLayout) findViewById(R.id.openLoopFailedLayout);
        loanList = (ListView) findViewById(R.id.newLoanList);
        tipLayout = (RelativeLayout) findViewById(R.id.tipLayout);

        // The tip layout starts hidden on every creation.
        tipLayout.setVisibility(View.GONE);

        newStepButton = (Button) findViewById(R.id.btnNewStep);
        // The step button begins with the enabled background; showApplicationTree switches it to
        // the disabled one while a step is in progress.
        newStepButton.setBackgroundResource(R.drawable.btn_next_r30_able);

        openFailedButton = (Button) findViewById(R.id.btnOpenFailed);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTop = (Toolbar) findViewById(R.id.toolbarTop);

        title = (TextView) findViewById(R.id.title);
        titleTop = (TextView) findViewById(R.id.titleTop);

        // Must be read before setupTopToolbar, which writes this count into the top title.
        chance = super.getIntent().getIntExtra("chance", 0);
        setupTopToolbar();
        isReject = super.getIntent().getBooleanExtra("isReject", false);

        commitButton = (Button) findViewById(R.id.btnCommit);
        // The click rules are checked in order: no chance goes to invite, then required
        // certifications, then optional ones. Example: chance 2, requiredDone true, optionalDone
        // false shows the prompt asking for at least one optional certification and does not
        // submit.
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish follows startActivity so this screen leaves the back stack once the user
                // is sent to invite.
                if (chance == 0) {
                    Intent completeInfo = new Intent(context, InviteActivity.class);
                    startActivity(completeInfo);
                    finish();
                    return;
                }

                // Both flags come from the latest auth reply, so a click made before that reply
                // arrives sees them still false.
                if (!requiredDone) {
                    showMessage("请完成所有必备认证");
                } else if (!optionalDone) {
                    showMessage("请至少完成一个可选认证");
                } else {
                    submitApplication();
                }
            }
        });
    }


    /**
     * Lays the top toolbar under a transparent status bar on Lollipop and later, and asks for a
     * translucent status bar on KitKat; older versions get neither.
     */
    void setupTopToolbar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window localWindow = getWindow();
            localWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Drawing behind the status bar with a transparent colour lets the toolbar colour show
            // through there.
            localWindow.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            localWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            localWindow.setStatusBarColor(0);

            // Height and top padding both grow by the status-bar height so the toolbar content
            // keeps its place below the bar. Because the height uses +=, a second call would add
            // the bar height again; initView calls this once.
            LinearLayout.LayoutParams localLayoutParams = (LinearLayout.LayoutParams) toolbarTop.getLayoutParams();
            localLayoutParams.height += AppUtils.getStatusBarHeight(context);
            toolbarTop.setLayoutParams(localLayoutParams);
            toolbarTop.setPadding(0, AppUtils.getStatusBarHeight(context), 0, 0);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // The Toolbar's own title is blanked so only the titleTop text appears.
        toolbarTop.setTitle("");
        titleTop.setText("开启次数(" + chance + ")");
        // The last toolbar passed to setSupportActionBar is the one whose up button reaches
        // onOptionsItemSelected; setupToolbar later takes this role from the top toolbar.
        setSupportActionBar(toolbarTop);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Same status-bar treatment as setupTopToolbar, but for the transparent toolbar. The margin is
     * assigned rather than added, so the repeated calls from each auth reply and from showNoChance
     * leave it unchanged.
     */
    void setupToolbar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window localWindow = getWindow();
            localWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            localWindow.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            localWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            localWindow.setStatusBarColor(0);

            LinearLayout.LayoutParams localLayoutParams = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
            localLayoutParams.topMargin = AppUtils.getStatusBarHeight(context);
            toolbar.setLayoutParams(localLayoutParams);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // Transparent background lets the grid's own header show behind the toolbar.
        toolbar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        toolbar.setTitle("");
        title.setText("开启次数(" + chance + ")");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Reuses the status container to show only the no-chance notice, and turns the commit button
     * into an invite button; the commit click handler routes there because chance is 0 on this
     * path.
     */
    void showNoChance() {
        toolbarTop.setVisibility(View.GONE);
        setupToolbar();
        statusLayout.setVisibility(View.VISIBLE);
        // Hides the certification content so only the notice text stays inside the status
        // container.
        findViewById(R.id.loanLoopLayout).setVisibility(View.GONE);
        findViewById(R.id.noChanceTv).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tpTip)).setText("您目前没有开启小分期的机会");
        // The enabled background is set on purpose here, since the invite path needs no completed
        // certifications.
        commitButton.setBackgroundResource(R.drawable.btn_next_r30_able);
        commitButton.setText("前往邀请");
    }

    /**
     * Runs on each return to the screen, so data from certification screens opened from here is
     * reloaded on the way back.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Must run before the load so a status change between visits does not leave an old view
        // showing; it does nothing while the step list is visible.
        resetLayout();

        if (!isReject) {
            loadApplyStatus();
        } else {
            loadAuthStatus();
        }
    }

    /**
     * Fetches the certification status with the stored token and turns it into the required and
     * optional rows, then sets the commit button look from the two flags. Its callback always
     * switches to the grid view, even when the reply failed.
     */
    void loadAuthStatus() {
        // Token stored under "cbtk"; an empty default is sent as is when nothing is stored.
        String userToken = PrefsUtils.getString(context, "cbtk", "");
        Call<AuthStatusResponse> call = AppUtils.getService(String.format(AppConfig.urlFormat, AppConfig.apiHost), userToken).getAuthStatus();

        call.enqueue(new CookieCallBack<AuthStatusResponse>(context) {
            @Override
            public void onResponse(Call<AuthStatusResponse> call, Response<AuthStatusResponse> response) {
                // The base class callback runs first; this class relies on it for any cookie
                // handling before reading the body.
                super.onResponse(call, response);

                progressBarLayout.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);

                AuthStatusResponse body = response.body();
                // Reset before parsing so a null body or a non-SUCCESS reply leaves the button
                // disabled; the old rows stay on screen in that case because they are cleared only
                // below.
                requiredDone = false;
                // The literal comes first, so a null status counts as a failed reply instead of
                // throwing. getObject() must be non-null on SUCCESS.
                if (body != null && "SUCCESS".equals(body.getStatus())) {
                    List<AuthStatusResponse.ObjectBean.NeedBean> needed = body.getObject().getNeed();
                    newCertPhone = body.getObject().isNewCertPhone();
                    newAlipayAuth = body.getObject().isNewAlipayAuth();

                    // A null list is treated as not done; an empty list is handled after the
                    // loops.
                    if (needed != null) {
                        // Optimistic start; bindNeedItem only ever clears the flag, so it ends
                        // true only if every item passes.
                        requiredDone = true;
                        int need = needed.size();
                        // Clearing first keeps refreshes and resumes from stacking duplicate items
                        // in the row.
                        necessaryLayout.removeAllViews();
                        LinearLayout item;
                        // Up to three required items keep the layout sizes from the XML; four or
                        // more get smaller icons and text below so they fit in one row.
                        if (need <= 3) {
                            for (int i = 0; i < need; i++) {
                                final AuthStatusResponse.ObjectBean.NeedBean needBean = needed.get(i);

                                // Position picks the layout: first uses necessary_left, last uses
                                // necessary_right, others necessary_middle. For three items that
                                // is left, middle, right; for two, left and right; for one, only
                                // left, because i == 0 is tested before i == need - 1.
                                if (i == 0) {
                                    item = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.necessary_left, null);

                                    TextView describe = (TextView) item.findViewById(R.id.describe);
                                    TextView auth = (TextView) item.findViewById(R.id.auth);
                                    ImageView authImg = (ImageView) item.findViewById(R.id.authImg);
                                    ImageView img = (ImageView) item.findViewById(R.id.img);

                                    // Zero width with weight 1 shares the row evenly between all
                                    // items.
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    params.weight = 1;
                                    item.setOrientation(LinearLayout.HORIZONTAL);
                                    item.setLayoutParams(params);

                                    // A single item gets equal spacers on both sides so it sits in
                                    // the centre of the row.
                                    if (need == 1) {
                                        View leftWeight = item.findViewById(R.id.leftWeight);
                                        View rightWeight = item.findViewById(R.id.rightWeight);

                                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) leftWeight.getLayoutParams();
                                        lp.weight = 1;
                                        leftWeight.setLayoutParams(lp);

                                        lp = (LinearLayout.LayoutParams) rightWeight.getLayoutParams();
                                        lp.weight = 1;
                                        rightWeight.setLayoutParams(lp);
                                    }

                                    // The view is added before binding; bindNeedItem only sets
                                    // text, images and a click listener, so either order gives the
                                    // same result.
                                    necessaryLayout.addView(item);
                                    bindNeedItem(needBean, describe, img, authImg, auth, item);

                                } else if (i == need - 1) {
                                    // Last of several items: the right-edge layout.
                                    item = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.necessary_right, null);

                                    TextView describe = (TextView) item.findViewById(R.id.describe);
                                    TextView auth = (TextView) item.findViewById(R.id.auth);
                                    ImageView authImg = (ImageView) item.findViewById(R.id.authImg);
                                    ImageView img = (ImageView) item.findViewById(R.id.img);

                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    params.weight = 1;
                                    item.setOrientation(LinearLayout.HORIZONTAL);
                                    item.setLayoutParams(params);
                                    necessaryLayout.addView(item);
                                    bindNeedItem(needBean, describe, img, authImg, auth, item);
                                } else {
                                    // Items between the first and last use the middle layout.
                                    item = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.necessary_middle, null);

                                    TextView describe = (TextView) item.findViewById(R.id.describe);
                                    TextView auth = (TextView) item.findViewById(R.id.auth);
                                    ImageView authImg = (ImageView) item.findViewById(R.id.authImg);
                                    ImageView img = (ImageView) item.findViewById(R.id.img);

                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    params.weight = 1;
                                    item.setOrientation(LinearLayout.HORIZONTAL);
                                    item.setLayoutParams(params);
                                    necessaryLayout.addView(item);
                                    bindNeedItem(needBean, describe, img, authImg, auth, item);
                                }
                            }
                        } else {
                            // Same placement rules as the branch above, with each item's sizes
                            // shrunk after inflation.
                            for (int i = 0; i < need; i++) {
                                final AuthStatusResponse.ObjectBean.NeedBean needBean = needed.get(i);

                                if (i == 0) {
                                    item = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.necessary_left, null);

                                    TextView describe = (TextView) item.findViewById(R.id.describe);
                                    TextView auth = (TextView) item.findViewById(R.id.auth);
                                    ImageView authImg = (ImageView) item.findViewById(R.id.authImg);
                                    ImageView img = (ImageView) item.findViewById(R.id.img);

                                    // ---------- 动态修改xml布局 start ---------- //
                                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) img.getLayoutParams();
                                    // The main icon becomes a square with the
                                    // public_space_value_32 size in pixels, replacing the XML
                                    // size.
                                    int value = getResources().getDimensionPixelSize(R.dimen.public_space_value_32);
                                    lp.width = value;
                                    lp.height = lp.width;
                                    img.setLayoutParams(lp);

                                    // The small status badge sits in a RelativeLayout, so its
                                    // params are cast to that type; it becomes a square of the
                                    // public_space_value_12 size.
                                    RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) authImg.getLayoutParams();
                                    value = getResources().getDimensionPixelSize(R.dimen.public_space_value_12);
                                    rp.width = value;
                                    rp.height = rp.width;
                                    authImg.setLayoutParams(rp);

                                    // COMPLEX_UNIT_PX is needed because getDimensionPixelSize
                                    // already returns pixels; the default sp unit would scale the
                                    // value a second time.
                                    auth.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.public_textsize_value_12));
                                    // ---------- 动态修改xml布局 end ---------- //

                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    params.weight = 1;
                                    item.setOrientation(LinearLayout.HORIZONTAL);
                                    item.setLayoutParams(params);
                                    necessaryLayout.addView(item);
                                    bindNeedItem(needBean, describe, img, authImg, auth, item);

                                } else if (i == need - 1) {
                                    // Last of four or more items, shrunk the same way as the
                                    // first.
                                    item = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.necessary_right, null);

                                    TextView describe = (TextView) item.findViewById(R.id.describe);
                                    TextView auth = (TextView) item.findViewById(R.id.auth);
                                    ImageView authImg = (ImageView) item.findViewById(R.id.authImg);
                                    ImageView img = (ImageView) item.findViewById(R.id.img);

                                    // ---------- 动态修改xml布局 start ---------- //
                                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) img.getLayoutParams();
                                    int value = getResources().getDimensionPixelSize(R.dimen.public_space_value_32);
                                    lp.width = value;
                                    lp.height = lp.width;
                                    img.setLayoutParams(lp);

                                    RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) authImg.getLayoutParams();
                                    value = getResources().getDimensionPixelSize(R.dimen.public_space_value_12);
                                    rp.width = value;
                                    rp.height = rp.width;
                                    authImg.setLayoutParams(rp);

                                    auth.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.public_textsize_value_12));
                                    // ---------- 动态修改xml布局 end ---------- //

                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    params.weight = 1;
                                    item.setOrientation(LinearLayout.HORIZONTAL);
                                    item.setLayoutParams(params);
                                    necessaryLayout.addView(item);
                                    bindNeedItem(needBean, describe, img, authImg, auth, item);

                                } else {
                                    // Middle items of four or more, shrunk the same way.
                                    item = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.necessary_middle, null);

                                    TextView describe = (TextView) item.findViewById(R.id.describe);
                                    TextView auth = (TextView) item.findViewById(R.id.auth);
                                    ImageView authImg = (ImageView) item.findViewById(R.id.authImg);
                                    ImageView img = (ImageView) item.findViewById(R.id.img);

                                    // ---------- 动态修改xml布局 start ---------- //
                                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) img.getLayoutParams();
                                    int value = getResources().getDimensionPixelSize(R.dimen.public_space_value_32);
                                    lp.width = value;
                                    lp.height = lp.width;
                                    img.setLayoutParams(lp);

                                    RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) authImg.getLayoutParams();
                                    value = getResources().getDimensionPixelSize(R.dimen.public_space_value_12);
                                    rp.width = value;
                                    rp.height = rp.width;
                                    authImg.setLayoutParams(rp);

                                    auth.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.public_textsize_value_12));
                                    // ---------- 动态修改xml布局 end ---------- //

                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    params.weight = 1;
                                    item.setOrientation(LinearLayout.HORIZONTAL);
                                    item.setLayoutParams(params);
                                    necessaryLayout.addView(item);
                                    bindNeedItem(needBean, describe, img, authImg, auth, item);
                                }
                            }
                        }

                        // An empty required list cannot count as complete, so the optimistic true
                        // set above is undone.
                        if (need == 0) {
                            requiredDone = false;
                        }
                    } else {
                        // The button is also set after both lists, so this early change is
                        // overwritten by that final check.
                        requiredDone = false;
                        commitButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
                    }

                    // Optional items are handled whether or not the required list was present.
                    List<AuthStatusResponse.ObjectBean.OptionBean> option = body.getObject().getOption();
                    // Reset here so that only the items bound below can set it.
                    optionalDone = false;
                    if (option != null) {
                        LinearLayout item;

                        int len = option.size();
                        // Cleared before refilling for the same reason as the required row.
                        optionLayout.removeAllViews();
                        for (int i = 0; i < len; i++) {
                            final AuthStatusResponse.ObjectBean.OptionBean optionBean = option.get(i);

                            // Position decides both layout and weight. One item uses option_middle
                            // with weight 2. Three items get left 2.5, middle 2, right 2.5, so the
                            // outer ones take 2.5/7 of the row each.
                            if (i == 0) {
                                if (len == 1) {
                                    // The inflated roots are PercentLinearLayout views, which this
                                    // cast assumes of the option layouts.
                                    item = (PercentLinearLayout) LayoutInflater.from(context).inflate(R.layout.option_middle, null);

                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    params.weight = 2;
                                    item.setOrientation(LinearLayout.VERTICAL);
                                    item.setLayoutParams(params);

                                    TextView describe = (TextView) item.findViewById(R.id.describe);
                                    ImageView img = (ImageView) item.findViewById(R.id.img);

                                    bindOptionItem(optionBean, img, describe, item);

                                    optionLayout.addView(item);
                                } else {
                                    // First of several items: the left-edge layout with the wider
                                    // weight.
                                    item = (PercentLinearLayout) LayoutInflater.from(context).inflate(R.layout.option_left, null);

                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    params.weight = 2.5f;
                                    item.setOrientation(LinearLayout.VERTICAL);
                                    item.setLayoutParams(params);

                                    TextView describe = (TextView) item.findViewById(R.id.describe);
                                    ImageView img = (ImageView) item.findViewById(R.id.img);

                                    bindOptionItem(optionBean, img, describe, item);

                                    optionLayout.addView(item);
                                }
                            } else if (i == len - 1) {
                                // Last of several items: the right-edge layout with the wider
                                // weight.
                                item = (PercentLinearLayout) LayoutInflater.from(context).inflate(R.layout.option_right, null);

                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                                params.weight = 2.5f;
                                item.setOrientation(LinearLayout.VERTICAL);
                                item.setLayoutParams(params);

                                TextView describe = (TextView) item.findViewById(R.id.describe);
                                ImageView img = (ImageView) item.findViewById(R.id.img);

                                bindOptionItem(optionBean, img, describe, item);

                                optionLayout.addView(item);
                            } else {
                                // Items between the first and last use the middle layout.
                                item = (PercentLinearLayout) LayoutInflater.from(context).inflate(R.layout.option_middle, null);

                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                                params.weight = 2;
                                item.setOrientation(LinearLayout.VERTICAL);
                                item.setLayoutParams(params);

                                TextView describe = (TextView) item.findViewById(R.id.describe);
                                ImageView img = (ImageView) item.findViewById(R.id.img);

                                bindOptionItem(optionBean, img, describe, item);

                                optionLayout.addView(item);
                            }
                        }
                    } else {
                        // Without an option list no optional certification can be done.
                        optionalDone = false;
                        commitButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
                    }
                }

                // Both flags decide the look. Example: required items authed and submitted with
                // one optional item submitting gives true and false, so the disabled background is
                // shown. The non-short-circuit & gives the same result as && for two booleans.
                if (requiredDone & optionalDone) {
                    commitButton.setBackgroundResource(R.drawable.btn_next_r30_able);
                } else {
                    commitButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
                }

                // Switching to the grid hides the top toolbar, so setupToolbar below makes the
                // transparent toolbar the action bar.
                toolbarTop.setVisibility(View.GONE);
                statusLayout.setVisibility(View.VISIBLE);
                progressBarLayout.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                setupToolbar();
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
     * Styles one optional item from its status and gives it a click action by type. A status other
     * than the five known values leaves the layout defaults. getStatus() is dereferenced in every
     * branch, so a null status throws; a null type passes the literal-first checks but throws at
     * the renhang check.
     */
    void bindOptionItem(final AuthStatusResponse.ObjectBean.OptionBean option, ImageView img, final TextView describe, LinearLayout item) {
        final ImageView auth = (ImageView) item.findViewById(R.id.auth);
        final TextView authText = (TextView) item.findViewById(R.id.authTv);

        // Only authed and submitted count toward optionalDone; submitting, authFailed and
        // authOverdue leave it as it was.
        if (option.getStatus().equals("authed")) {
            optionalDone = true;
            describe.setTextColor(Color.parseColor("#333333"));
            auth.setImageResource(R.drawable.ic_tabau_success_n);
            authText.setText("已认证");
            authText.setTextColor(Color.parseColor("#333333"));
        } else if (option.getStatus().equals("submitting")) {
            auth.setImageResource(R.drawable.ic_tabau_submit_n);
            authText.setText("前往提交");
            authText.setTextColor(Color.parseColor("#1372e0"));
        } else if (option.getStatus().equals("submitted")) {
            optionalDone = true;
            auth.setImageResource(R.drawable.ic_tabau_submitted_n);
            authText.setText("已提交");
            authText.setTextColor(Color.parseColor("#1372e0"));
        } else if (option.getStatus().equals("authFailed")) {
            auth.setImageResource(R.drawable.ic_tabau_fail_n);
            authText.setText("认证失败");
            authText.setTextColor(Color.parseColor("#ff240e"));
        } else if (option.getStatus().equals("authOverdue")) {
            auth.setImageResource(R.drawable.ic_tabau_expired_n);
            authText.setText("已过期");
            authText.setTextColor(Color.parseColor("#ff9600"));
        }

        // Each type branch sets a click listener, the item text and the type icon; the icon uses
        // the _au drawable for completed states and _un otherwise, with a few exceptions per type.
        if ("zhifubao".equals(option.getType())) {

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The status is read at click time from the captured bean, which belongs to
                    // the reply that bound this item.
                    if (option.getStatus().equals("authed") || option.getStatus().equals("submitted")) {
                        // The flag is written to LibraryPrefs before opening the result screen.
                        LibraryPrefs.putBoolean("isNewCertAlipay", newAlipayAuth);
                        Intent i = new Intent(context, AlipayResult.class);
                        i.putExtra("alipayResult", true);
                        startActivity(i);
                    } else {
                        // newAlipayAuth comes from the latest auth reply and picks between the
                        // native and web-view certification screens.
                        if (!newAlipayAuth) {
                            startActivity(new Intent(context, AlipayActivity.class));
                        } else {
                            startActivity(new Intent(context, AlipayWebViewActivity.class));
                        }
                    }
                }
            });

            describe.setText("支付宝认证");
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
            // The click reads xuexinAuthed when tapped, so a value set by a later item or reply is
            // also seen.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Not yet authed opens XueXinActivity; otherwise a success result screen is
                    // shown through startCertResult.
                    if (!xuexinAuthed) {
                        Intent ic = new Intent(context, XueXinActivity.class);
                        startActivity(ic);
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

            // Opens CommunicationAuthActivity until contactsAuthed is set, then shows the success
            // result screen.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!contactsAuthed) {
                        Intent goodsSelected = new Intent(context, CommunicationAuthActivity.class);
                        startActivity(goodsSelected);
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
            // Opens the wechat intro page in WebViewActivity on the API host.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // The link is the formatted API base plus the path from AppUtils.buildPath for
                    // "#/weixinIntro".
                    bundle.putString("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost) + AppUtils.buildPath("#/weixinIntro", context));
                    bundle.putString("web_activity_title", getString(R.string.wx_cert));
                    bundle.putBoolean("showRight", true);

                    Intent wechat = new Intent(context, WebViewActivity.class);
                    wechat.putExtras(bundle);
                    startActivity(wechat);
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
            // Opens the questionnaire page in WebViewActivity.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // The stored username is put into the query through the %1$s placeholder; with
                    // no stored username the parameter is empty.
                    bundle.putString("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost) + String.format("/static/modules/cert/questionnaire/question.html?username=%1$s", PrefsUtils.getString(context, "username", "")));
                    bundle.putString("web_activity_title", getString(R.string.question_cert));
                    bundle.putBoolean("showRight", true);

                    Intent wechat = new Intent(context, WebViewActivity.class);
                    wechat.putExtras(bundle);
                    startActivity(wechat);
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
            } else if (option.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_questionnaire_un);
            }
        } else if (option.getType().equals("renhang")) {
            // Opens AppConfig.creditRedirectUrl in a web view, or shows a toast asking to refresh
            // when that URL is empty or null.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TextUtils.isEmpty(AppConfig.creditRedirectUrl)) {
                        Toast.makeText(context, "链接获取失败 请刷新页面", Toast.LENGTH_SHORT).show();
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("web_activity_link", AppConfig.creditRedirectUrl);
                        bundle.putString("web_activity_title", getString(R.string.rh_cert));
                        bundle.putBoolean("showRight", true);

                        Intent rh = new Intent(context, WebViewActivity.class);
                        rh.putExtras(bundle);
                        startActivity(rh);
                    }
                }
            });

            // This branch sets no describe text, so the text from the inflated layout stays.
            if (option.getStatus().equals("authed")) {
                img.setImageResource(R.drawable.ic_tabau_renhangzhengxin_au);
            } else if (option.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_renhangzhengxin_un);
            } else if (option.getStatus().equals("submitted")) {
                img.setImageResource(R.drawable.ic_tabau_renhangzhengxin_au);
            } else if (option.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_renhangzhengxin_un);
            } else if (option.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_renhangzhengxin_un);
            }
        } else if (option.getType().equals("jd")) {
            // Opens JdActivity until jdAuthed is set, then shows the success result screen.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!jdAuthed) {
                        Intent jd = new Intent(context, JdActivity.class);
                        startActivity(jd);
                    } else {
                        startCertResult(true, "恭喜您，成功认证京东号！", "京东认证");
                    }
                }
            });

            // As with renhang, no describe text is set for this type.
            if (option.getStatus().equals("authed")) {
                img.setImageResource(R.drawable.ic_tabau_jd_au);
                jdAuthed = true;
            } else if (option.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_jd_un);
            } else if (option.getStatus().equals("submitted")) {
                jdAuthed = true;
                img.setImageResource(R.drawable.ic_tabau_jd_au);
            } else if (option.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_jd_un);
            } else if (option.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_jd_un);
            }
        } else if (option.getType().equals("phone")) {
            // Once phoneAuthed is set, the click opens PhoneAuthResultActivty with result true
            // instead of starting a new certification.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (phoneAuthed) {
                        Intent intent = new Intent(context, PhoneAuthResultActivty.class);
                        intent.putExtra("result", true);
                        startActivity(intent);
                    } else {
                        // EvleMexApplication.thirdCertPhone picks the flow: false starts the native
                        // first step, true opens the web page with the caBack and pageForm extras.
                        if (!EvleMexApplication.thirdCertPhone) {
                            startActivity(new Intent(context, PhoneAuthStepOneActivity.class));
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("web_activity_link", AppConfig.phoneCertUrl);
                            bundle.putString("web_activity_title", getString(R.string.cellphone_cert));
                            bundle.putBoolean("caBack", true);
                            bundle.putBoolean("showRight", true);

                            Intent phone = new Intent(context, WebViewActivity.class);
                            phone.putExtras(bundle);
                            phone.putExtra("pageForm", "tab2");
                            startActivity(phone);
                        }
                    }
                }
            });

            describe.setText("手机认证");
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
                img.setImageResource(R.drawable.ic_tabau_mobilephone_au);
            }
        } else if (option.getType().equals("info")) {
            // Always opens the personal-info screen, whatever the status.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent personInfo = new Intent(context, ActivityAllPersonInfo.class);
                    startActivity(personInfo);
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
            // Always opens the card-binding screen, whatever the status.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent bindCard = new Intent(context, PersonBindCardActivity.class);
                    startActivity(bindCard);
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
            // Always opens FaceAuthActivity, whatever the status.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent face = new Intent(context, FaceAuthActivity.class);
                    startActivity(face);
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
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost) + AppUtils.buildPath("#/weixinIntro", context));
                    bundle.putString("web_activity_title", getString(R.string.wx_cert));
                    bundle.putBoolean("showRight", true);

                    Intent wechat = new Intent(context, WebViewActivity.class);
                    wechat.putExtras(bundle);
                    startActivity(wechat);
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
            } else if (option.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_wechat2_au);
            }
        }
    }

    /**
     * Submits the application with the stored token behind a loading dialog. Every outcome
     * dismisses the dialog; only a SUCCESS reply changes local state.
     */
    void submitApplication() {
        DialogUtils.showLoading(context, "提交中...");

        String userToken = PrefsUtils.getString(context, "cbtk", "");
        // Same base URL and token as the other calls.
        Call<BasicResponse> call = AppUtils.getService(String.format(AppConfig.urlFormat, AppConfig.apiHost), userToken).submitLoanLoop();

        call.enqueue(new CookieCallBack<BasicResponse>(context) {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                super.onResponse(call, response);

                DialogUtils.dismissLoading();

                BasicResponse body = response.body();

                // body.getStatus() must be non-null on this path, since equals is called on it.
                if (body != null && body.getStatus().equals("SUCCESS")) {
                    showMessage(body.getMsg());
                    // The count is lowered locally instead of being read back; example: 2 becomes
                    // 2 - 1 = 1, shown in the transparent-toolbar title.
                    chance--;
                    title.setText("开启次数(" + chance + ")");
                    // The reload is asynchronous, so clearing isReject right after it still takes
                    // effect before its reply and before the next onResume.
                    loadApplyStatus();
                    isReject = false;
                } else if (body != null) {
                    // A failed submit shows the server message and leaves chance and flags
                    // untouched; a null body shows nothing.
                    showMessage(body.getMsg());
                }
            }

            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
                // A network failure only closes the dialog, so the user can tap commit again.
                super.onFailure(call, t);
                DialogUtils.dismissLoading();
            }
        });
    }

    /**
     * Styles one required item and gives it a click action by type, like bindOptionItem. It never
     * sets requiredDone true; submitting, authFailed and authOverdue clear it, while authed,
     * submitted and unknown statuses leave it. Example: statuses authed, submitted, authFailed
     * leave requiredDone false after the third item.
     */
    void bindNeedItem(final AuthStatusResponse.ObjectBean.NeedBean needBean, final TextView describe, ImageView img, ImageView authImg, TextView auth, LinearLayout item) {
        // getStatus() is dereferenced in every branch, so the bean needs a non-null status.
        if (needBean.getStatus().equals("authed")) {
            authImg.setImageResource(R.drawable.ic_tabau_success_n);
            auth.setText("已认证");
            auth.setTextColor(Color.parseColor("#333333"));
        } else if (needBean.getStatus().equals("submitting")) {
            // An item still waiting for submission blocks the commit.
            requiredDone = false;
            authImg.setImageResource(R.drawable.ic_tabau_submit_n);
            auth.setText("前往提交");
            auth.setTextColor(Color.parseColor("#1372e0"));
        } else if (needBean.getStatus().equals("submitted")) {
            authImg.setImageResource(R.drawable.ic_tabau_submitted_n);
            auth.setText("已提交");
            auth.setTextColor(Color.parseColor("#1372e0"));
        } else if (needBean.getStatus().equals("authFailed")) {
            requiredDone = false;
            authImg.setImageResource(R.drawable.ic_tabau_fail_n);
            auth.setText("认证失败");
            auth.setTextColor(Color.parseColor("#ff240e"));
        } else if (needBean.getStatus().equals("authOverdue")) {
            requiredDone = false;
            authImg.setImageResource(R.drawable.ic_tabau_expired_n);
            auth.setText("已过期");
            auth.setTextColor(Color.parseColor("#ff9600"));
        }

        // The phone click behaves as in bindOptionItem: a result screen once phoneAuthed is set,
        // else the native first step or the web page, chosen by EvleMexApplication.thirdCertPhone.
        if (needBean.getType().equals("phone")) {
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (phoneAuthed) {
                        Intent intent = new Intent(context, PhoneAuthResultActivty.class);
                        intent.putExtra("result", true);
                        startActivity(intent);
                    } else {
                        // thirdCertPhone false starts PhoneAuthStepOneActivity; true opens
                        // AppConfig.phoneCertUrl with the caBack and showRight extras and pageForm
                        // "tab2".
                        if (!EvleMexApplication.thirdCertPhone) {
                            startActivity(new Intent(context, PhoneAuthStepOneActivity.class));
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("web_activity_link", AppConfig.phoneCertUrl);
                            bundle.putString("web_activity_title", getString(R.string.cellphone_cert));
                            bundle.putBoolean("caBack", true);
                            bundle.putBoolean("showRight", true);

                            Intent phone = new Intent(context, WebViewActivity.class);
                            phone.putExtras(bundle);
                            phone.putExtra("pageForm", "tab2");
                            startActivity(phone);
                        }
                    }
                }
            });

            describe.setText("手机认证");
            if (needBean.getStatus().equals("authed")) {
                phoneAuthed = true;
                img.setImageResource(R.drawable.ic_tabau_mobilephone_au);
            } else if (needBean.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_mobilephone_un);
            } else if (needBean.getStatus().equals("submitted")) {
                phoneAuthed = true;
                img.setImageResource(R.drawable.ic_tabau_mobilephone_au);
            } else if (needBean.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_mobilephone_un);
            } else if (needBean.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_mobilephone_au);
            }
        } else if (needBean.getType().equals("info")) {
            // Always opens the personal-info screen, whatever the status.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent personInfo = new Intent(context, ActivityAllPersonInfo.class);
                    startActivity(personInfo);
                }
            });

            describe.setText("个人信息");
            if (needBean.getStatus().equals("authed")) {
                img.setImageResource(R.drawable.ic_tabau_personaldata_au);
            } else if (needBean.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_personaldata_un);
            } else if (needBean.getStatus().equals("submitted")) {
                img.setImageResource(R.drawable.ic_tabau_personaldata_au);
            } else if (needBean.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_personaldata_un);
            } else if (needBean.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_personaldata_au);
            }
        } else if (needBean.getType().equals("debitcard")) {
            // Always opens the card-binding screen, whatever the status.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent bindCard = new Intent(context, PersonBindCardActivity.class);
                    startActivity(bindCard);
                }
            });

            describe.setText("银行/工资卡");
            if (needBean.getStatus().equals("authed")) {
                img.setImageResource(R.drawable.ic_tabau_bankcard_au);
            } else if (needBean.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_bankcard_un);
            } else if (needBean.getStatus().equals("submitted")) {
                img.setImageResource(R.drawable.ic_tabau_bankcard_au);
            } else if (needBean.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_bankcard_un);
            } else if (needBean.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_bankcard_au);
            }
        } else if (needBean.getType().equals("photo")) {
            // Always opens FaceAuthActivity, whatever the status.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent face = new Intent(context, FaceAuthActivity.class);
                    startActivity(face);
                }
            });

            describe.setText("身份认证");
            if (needBean.getStatus().equals("authed")) {
                img.setImageResource(R.drawable.ic_tabau_identity_au);
            } else if (needBean.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_identity_un);
            } else if (needBean.getStatus().equals("submitted")) {
                img.setImageResource(R.drawable.ic_tabau_identity_au);
            } else if (needBean.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_identity_un);
            } else if (needBean.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_identity_au);
            }
        } else if (needBean.getType().equals("wechat")) {
            // Opens the wechat intro page on the API host in WebViewActivity, the same target as
            // the optional item.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost) + AppUtils.buildPath("#/weixinIntro", context));
                    bundle.putString("web_activity_title", getString(R.string.wx_cert));
                    bundle.putBoolean("showRight", true);

                    Intent wechat = new Intent(context, WebViewActivity.class);
                    wechat.putExtras(bundle);
                    startActivity(wechat);
                }
            });

            describe.setText("微信认证");
            if (needBean.getStatus().equals("authed")) {
                img.setImageResource(R.drawable.ic_tabau_wechat2_au);
            } else if (needBean.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_wechat2_un);
            } else if (needBean.getStatus().equals("submitted")) {
                img.setImageResource(R.drawable.ic_tabau_wechat2_au);
            } else if (needBean.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_wechat2_un);
            } else if (needBean.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_wechat2_au);
            }
        } else if ("zhifubao".equals(needBean.getType())) {

            // Unlike the optional zhifubao item, this click does not store isNewCertAlipay in
            // LibraryPrefs before opening AlipayResult.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (needBean.getStatus().equals("authed") || needBean.getStatus().equals("submitted")) {
                        Intent i = new Intent(context, AlipayResult.class);
                        i.putExtra("alipayResult", true);
                        startActivity(i);
                    } else {
                        if (!newAlipayAuth) {
                            startActivity(new Intent(context, AlipayActivity.class));
                        } else {
                            startActivity(new Intent(context, AlipayWebViewActivity.class));
                        }
                    }
                }
            });

            describe.setText("支付宝认证");
            if (needBean.getStatus().equals("authed")) {
                img.setImageResource(R.drawable.ic_tabau_alipay_au);
            } else if (needBean.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_alipay_un);
            } else if (needBean.getStatus().equals("submitted")) {
                img.setImageResource(R.drawable.ic_tabau_alipay_un);
            } else if (needBean.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_alipay_un);
            } else if (needBean.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_alipay_un);
            }
        } else if ("contacts".equals(needBean.getType())) {
            // Opens CommunicationAuthActivity until contactsAuthed is set, then shows the success
            // result screen.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!contactsAuthed) {
                        Intent goodsSelected = new Intent(context, CommunicationAuthActivity.class);
                        startActivity(goodsSelected);
                    } else {
                        startCertResult(true, "认证成功", "通讯录授权");
                    }
                }
            });

            describe.setText("通讯录授权");
            if (needBean.getStatus().equals("authed")) {
                contactsAuthed = true;
                img.setImageResource(R.drawable.ic_tabau_communication_au);
            } else if (needBean.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_communication_un);
            } else if (needBean.getStatus().equals("submitted")) {
                contactsAuthed = true;
                img.setImageResource(R.drawable.ic_tabau_communication_au);
            } else if (needBean.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_communication_un);
            } else if (needBean.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_communication_un);
            }
        } else if ("xuexin".equals(needBean.getType())) {
            // Opens XueXinActivity until xuexinAuthed is set, then shows the success result
            // screen.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!xuexinAuthed) {
                        Intent ic = new Intent(context, XueXinActivity.class);
                        startActivity(ic);
                    } else {
                        startCertResult(true, "恭喜您，成功认证学信号！", "学信认证");
                    }
                }
            });

            describe.setText("学信认证");
            // For required items of this kind, only authed darkens the describe text; other states
            // keep the layout colour.
            if (needBean.getStatus().equals("authed")) {
                xuexinAuthed = true;
                img.setImageResource(R.drawable.ic_tabau_xuexin_au);
                describe.setTextColor(Color.parseColor("#333333"));
            } else if (needBean.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_xuexin_un);
            } else if (needBean.getStatus().equals("submitted")) {
                xuexinAuthed = true;
                img.setImageResource(R.drawable.ic_tabau_xuexin_un);
            } else if (needBean.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_xuexin_un);
            } else if (needBean.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_xuexin_un);
            }
        } else if ("wechat".equals(needBean.getType())) {
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost) + AppUtils.buildPath("#/weixinIntro", context));
                    bundle.putString("web_activity_title", getString(R.string.wx_cert));
                    bundle.putBoolean("showRight", true);

                    Intent wechat = new Intent(context, WebViewActivity.class);
                    wechat.putExtras(bundle);
                    startActivity(wechat);
                }
            });

            describe.setText("微信认证");
            if (needBean.getStatus().equals("authed")) {
                img.setImageResource(R.drawable.ic_tabau_wechat_au);
                describe.setTextColor(Color.parseColor("#333333"));
            } else if (needBean.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_wechat_un);
            } else if (needBean.getStatus().equals("submitted")) {
                img.setImageResource(R.drawable.ic_tabau_wechat_un);
            } else if (needBean.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_wechat_un);
            } else if (needBean.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_wechat_un);
            }
        } else if ("wenjuan".equals(needBean.getType())) {
            // Builds the questionnaire link with the stored username, as in the optional branch.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost) + String.format("/static/modules/cert/questionnaire/question.html?username=%1$s", PrefsUtils.getString(context, "username", "")));
                    bundle.putString("web_activity_title", getString(R.string.question_cert));
                    bundle.putBoolean("showRight", true);

                    Intent wechat = new Intent(context, WebViewActivity.class);
                    wechat.putExtras(bundle);
                    startActivity(wechat);
                }
            });

            describe.setText("问卷认证");
            if (needBean.getStatus().equals("authed")) {
                img.setImageResource(R.drawable.ic_tabau_questionnaire_au);
                describe.setTextColor(Color.parseColor("#333333"));
            } else if (needBean.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_questionnaire_un);
            } else if (needBean.getStatus().equals("submitted")) {
                img.setImageResource(R.drawable.ic_tabau_questionnaire_un);
            } else if (needBean.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_questionnaire_un);
            } else if (needBean.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_questionnaire_un);
            }
        } else if (needBean.getType().equals("renhang")) {
            // An empty creditRedirectUrl gives a toast instead of opening a blank web view.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TextUtils.isEmpty(AppConfig.creditRedirectUrl)) {
                        Toast.makeText(context, "链接获取失败 请刷新页面", Toast.LENGTH_SHORT).show();
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("web_activity_link", AppConfig.creditRedirectUrl);
                        bundle.putString("web_activity_title", getString(R.string.rh_cert));
                        bundle.putBoolean("showRight", true);

                        Intent rh = new Intent(context, WebViewActivity.class);
                        rh.putExtras(bundle);
                        startActivity(rh);
                    }
                }
            });

            // No describe text is set for this type, so the layout text stays.
            if (needBean.getStatus().equals("authed")) {
                img.setImageResource(R.drawable.ic_tabau_renhangzhengxin_au);
                describe.setTextColor(Color.parseColor("#333333"));
            } else if (needBean.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_renhangzhengxin_un);
            } else if (needBean.getStatus().equals("submitted")) {
                img.setImageResource(R.drawable.ic_tabau_renhangzhengxin_un);
            } else if (needBean.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_renhangzhengxin_un);
            } else if (needBean.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_renhangzhengxin_un);
            }
        } else if (needBean.getType().equals("jd")) {
            // Opens JdActivity until jdAuthed is set, then shows the success result screen.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!jdAuthed) {
                        Intent jd = new Intent(context, JdActivity.class);
                        startActivity(jd);
                    } else {
                        startCertResult(true, "恭喜您，成功认证京东号！", "京东认证");
                    }
                }
            });

            if (needBean.getStatus().equals("authed")) {
                img.setImageResource(R.drawable.ic_tabau_jd_au);
                jdAuthed = true;
                describe.setTextColor(Color.parseColor("#333333"));
            } else if (needBean.getStatus().equals("submitting")) {
                img.setImageResource(R.drawable.ic_tabau_jd_un);
            } else if (needBean.getStatus().equals("submitted")) {
                jdAuthed = true;
                img.setImageResource(R.drawable.ic_tabau_jd_un);
            } else if (needBean.getStatus().equals("authFailed")) {
                img.setImageResource(R.drawable.ic_tabau_jd_un);
            } else if (needBean.getStatus().equals("authOverdue")) {
                img.setImageResource(R.drawable.ic_tabau_jd_un);
            }
        }
    }

    /**
     * Fetches the application tree and routes to a view by its apply status. Also used as the
     * pull-to-refresh action, so it runs on each resume, each pull and after each successful
     * submit.
     */
    void loadApplyStatus() {
        // Without a network only a dialog appears; no request is sent and the refresh indicator is
        // not started.
        if (!AppUtils.isNetworkAvailable(context)) {
            DialogUtils.showDialog(context, "", "网络不可用", "确定", "", 0, 0, false, null, null);
            return;
        }

        // The full overlay appears only when the step list is hidden, since the pull indicator
        // already shows progress when it is visible.
        if (swipeRefreshLayout.getVisibility() != View.VISIBLE)
            progressBarLayout.setVisibility(View.VISIBLE);

        // Colours and the refresh listener are set once per activity instance; without the flag
        // each resume would set them again.
        if (!refreshInitialized) {
            swipeRefreshLayout.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.colorPrimary));

            swipeRefreshLayout.setColorSchemeColors(
                    getResources().getColor(R.color.step_text_un),
                    getResources().getColor(R.color.step_waiting),
                    getResources().getColor(R.color.step_finish),
                    getResources().getColor(R.color.step_text_au)
            );

            refreshInitialized = true;

            // Pulling the list reloads the same status, which can move the screen to another view.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadApplyStatus();
                }
            });
        }

        // Started on every call, including the first load; each reply and failure path stops it.
        swipeRefreshLayout.setRefreshing(true);

        String baseUrl = String.format(AppConfig.urlFormat, AppConfig.apiHost);
        // Same base URL and stored token as the other calls.
        Call<ApplicationTreeResponse> applyStatusCall = AppUtils.getService(baseUrl, PrefsUtils.getString(context, "cbtk", "")).getApplicationTree();
        applyStatusCall.enqueue(new CookieCallBack<ApplicationTreeResponse>(context) {
            @Override
            public void onResponse(Call<ApplicationTreeResponse> call, Response<ApplicationTreeResponse> response) {
                super.onResponse(call, response);
                // Stopped before the body is read so it also stops for a null body.
                swipeRefreshLayout.setRefreshing(false);

                ApplicationTreeResponse body = response.body();
                if (body != null) {
                    // The server status picks which view is shown. body.getObject() must be
                    // non-null. Statuses not listed here only hide the progress overlay.
                    switch (body.getObject().getApplyStatus()) {
                        // A rejection hides the overlay and shows the rejection panel with the
                        // server texts.
                        case "Rejected":
                            progressBarLayout.setVisibility(View.GONE);

                            // Records a per-user, per-application flag under the stored username
                            // joined with refId; for username "u1" and refId "42" the key is
                            // "u142". It is written only when it is not already true.
                            if (!PrefsUtils.getBoolean(context, PrefsUtils.getString(context, "username", "") + body.getObject().getRefId(), false)) {
                                PrefsUtils.putBoolean(context, PrefsUtils.getString(context, "username", "") + body.getObject().getRefId(), true);
                            }

                            // May be null; showRejectView then keeps the panel's default texts.
                            String[] descriptions = body.getObject().getDescriptions();
                            showRejectView(descriptions);
                            break;

                        // Only a message is shown for this status and the overlay is hidden. The
                        // other layouts stay as resetLayout left them.
                        case "New":
                            progressBarLayout.setVisibility(View.GONE);
                            if (!TextUtils.isEmpty(body.getObject().getMsg())) {
                                showMessage(body.getObject().getMsg());
                            } else {
                                showMessage("数据异常,请联系客服");
                            }

                            break;

                        // An application in progress: a new StepAdapter is built from this reply's
                        // steps before the tree is shown.
                        case "Submitted":
                            List<ApplicationTreeResponse.ObjectBean.StepsBean> steps = body.getObject().getSteps();
                            adapter = new StepAdapter(context, steps);

                            showApplicationTree(body);
                            break;

                        // Same as Submitted, but showApplicationTree then gives the step button a
                        // close-with-result action.
                        case "Approved":
                            List<ApplicationTreeResponse.ObjectBean.StepsBean> steps2 = body.getObject().getSteps();
                            adapter = new StepAdapter(context, steps2);

                            showApplicationTree(body);
                            break;

                        // With no application, a positive chance loads the certification grid and
                        // zero or less shows the no-chance notice; loadAuthStatus hides the
                        // overlay in its own callback.
                        case "noApply":
                            if (chance > 0) {
                                loadAuthStatus();
                            } else {
                                showNoChance();

                                progressBarLayout.setVisibility(View.GONE);
                            }

                            break;

                        default:
                            progressBarLayout.setVisibility(View.GONE);
                            break;
                    }

                } else {
                    // A null body only hides the overlay; the view from before stays.
                    progressBarLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<ApplicationTreeResponse> call, Throwable t) {
                super.onFailure(call, t);

                progressBarLayout.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }


    /**
     * Shows the step list for a Submitted or Approved reply and sets the step button from the
     * first step whose status is "doing". Requires non-null steps and button info on the steps it
     * reads; an Approved reply also needs at least one step, because the last step is read at
     * index size - 1.
     */
    void showApplicationTree(ApplicationTreeResponse response) {
        // Cleared first so an action from a previous reply cannot fire from the new button.
        nativeAction = null;
        actionUrl = null;

        int stepSize = response.getObject().getSteps().size();

        // The enabled look is the default when no step is in progress.
        newStepButton.setBackgroundResource(R.drawable.btn_next_r30_able);

        for (int i = 0; i < stepSize; i++) {
            final ApplicationTreeResponse.ObjectBean.StepsBean step = response.getObject().getSteps().get(i);

            // Only the first step in progress is used; the loop breaks after handling it.
            if (step.getStatus().equals("doing")) {
                // A step in progress shows the disabled background with the step's button text.
                newStepButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
                newStepButton.setText(step.getBtnInfo().getBtnText());

                // A native action is preferred; the URL is taken only when no native action is
                // given.
                if (!TextUtils.isEmpty(step.getBtnInfo().getNativeAction())) {
                    nativeAction = step.getBtnInfo().getNativeAction();
                } else if (!TextUtils.isEmpty(step.getBtnInfo().getActionUrl())) {
                    actionUrl = step.getBtnInfo().getActionUrl();
                }

                // No listener is installed when the step has neither action.
                if (!TextUtils.isEmpty(nativeAction) || !TextUtils.isEmpty(actionUrl)) {
                    newStepButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The handler reads the fields when clicked, so the values kept from
                            // this reply decide what happens.
                            if (!TextUtils.isEmpty(nativeAction)) {
                                if (nativeAction.equals("applyLoan")) {
                                    // native actions are not handled on this screen
                                }
                            } else if (!TextUtils.isEmpty(actionUrl)) {
                                Intent webView = new Intent(context, WebViewActivity.class);
                                Bundle bundle = new Bundle();
                                // A relative URL is joined to the API base through
                                // AppUtils.buildPath; any URL starting with "http", including
                                // https, is opened as given.
                                if (!actionUrl.startsWith("http")) {
                                    bundle.putString("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost) + AppUtils.buildPath(actionUrl, context));
                                } else {
                                    bundle.putString("web_activity_link", actionUrl);
                                }
                                // The web view title is the button text, or an empty string when
                                // there is none.
                                bundle.putString("web_activity_title", (!TextUtils.isEmpty(step.getBtnInfo().getBtnText())) ? step.getBtnInfo().getBtnText() : "");
                                bundle.putString("page_from", "loan_list");

                                webView.putExtras(bundle);
                                startActivity(webView);
                            }
                        }
                    });
                }

                // Stops at the first step in progress, so later steps cannot change the button.
                break;
            }
        }

        // For an approved application the button closes this screen with RESULT_OK, replacing any
        // listener set in the loop.
        if (response.getObject().getApplyStatus().equals("Approved")) {
            newStepButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The caller receives an Intent with an empty "loan" extra along with
                    // RESULT_OK.
                    Intent i = new Intent();
                    i.putExtra("loan", "");
                    setResult(RESULT_OK, i);
                    finish();
                }
            });

            // The button text comes from the last step; stepSize must be at least 1 here.
            ApplicationTreeResponse.ObjectBean.StepsBean step = response.getObject().getSteps().get(stepSize - 1);
            newStepButton.setText(step.getBtnInfo().getBtnText());

            if (!TextUtils.isEmpty(step.getBtnInfo().getNativeAction())) {
                nativeAction = step.getBtnInfo().getNativeAction();
            } else if (!TextUtils.isEmpty(step.getBtnInfo().getActionUrl())) {
                actionUrl = step.getBtnInfo().getActionUrl();
            }
        }

        // Switches to the step list, hiding the rejection panel, the status container and the
        // no-chance notice; the visible swipe layout then stops resetLayout from changing the
        // views on later resumes.
        toolbarTop.setVisibility(View.VISIBLE);
        progressBarLayout.setVisibility(View.GONE);
        openLoopFailedLayout.setVisibility(View.GONE);
        openFailedButton.setVisibility(View.GONE);
        statusLayout.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.noChanceTv).setVisibility(View.GONE);

        // The list height is built from eighths of the screen height. Example with a 1920-pixel
        // screen and 40, 56 and 8 pixels for the 20, 28 and 4 dimensions: 480 + (240 - 40) = 680,
        // then (240 - 56) / 2 - 8 = 84 is taken off, giving 596 pixels.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) loanList.getLayoutParams();
        layoutParams.height = AppConfig.screenHeight * 2 / 8;
        // Integer division truncates at each step, so odd screen heights lose fractions of a
        // pixel.
        int value = AppConfig.screenHeight / 8 - getResources().getDimensionPixelSize(R.dimen.public_space_value_20);
        layoutParams.height += value;
        value = (AppConfig.screenHeight / 8 - getResources().getDimensionPixelSize(R.dimen.public_space_value_28)) / 2;
        value -= getResources().getDimensionPixelSize(R.dimen.public_space_value_4);
        layoutParams.height -= value;
        // Margins are cleared so only the computed height decides the list's space.
        layoutParams.topMargin = 0;
        layoutParams.bottomMargin = 0;
        loanList.setLayoutParams(layoutParams);
        // Attaches the adapter built for this reply in loadApplyStatus.
        loanList.setAdapter(adapter);
    }


    /**
     * Fills the rejection panel from the server texts and shows it: the first description becomes
     * the title and the second the detail; further entries are ignored, and missing ones leave the
     * layout text.
     */
    void showRejectView(String[] descriptions) {
        if (descriptions != null) {
            TextView tvRejectTitle = (TextView) findViewById(R.id.tvRejectTitle);
            TextView tvRejectDes = (TextView) findViewById(R.id.tvRejectDes);

            if (descriptions.length > 0) {
                tvRejectTitle.setText(descriptions[0]);
            }

            if (descriptions.length > 1) {
                tvRejectDes.setText(descriptions[1]);
            }
        }

        // Hides the step list and status container so only the rejection panel and top toolbar
        // stay.
        toolbarTop.setVisibility(View.VISIBLE);
        statusLayout.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.GONE);
        findViewById(R.id.noChanceTv).setVisibility(View.GONE);
        openLoopFailedLayout.setVisibility(View.VISIBLE);
        openFailedButton.setVisibility(View.VISIBLE);
        // The close button only finishes this screen, returning no result.
        openFailedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Empty; loading happens in onResume so it repeats on each visit.
     */
    @Override
    void initData() {

    }

    /**
     * Empty; listeners are set in initView and by the methods that build each view.
     */
    @Override
    void initListeners() {

    }

    /**
     * The up arrow closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();

                break;
            default:
                break;
        }

        // The base class still receives every item, including the up arrow after finish.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides every status view but keeps the top toolbar, unless the step list is visible; in that
     * case the tree stays on screen during the reload, so a refresh does not flash.
     */
    void resetLayout() {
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
     * Opens CertResultActivity with the result flag, the message and the certification name as
     * extras; the listeners call it with true once a type is authed or submitted.
     */
    public void startCertResult(boolean certResult, String certResultStr, String certType) {
        Intent intent = new Intent(context, CertResultActivity.class);
        intent.putExtra("certResult", certResult);
        intent.putExtra("certResultStr", certResultStr);
        intent.putExtra("certType", certType);
        startActivity(intent);
    }
}
