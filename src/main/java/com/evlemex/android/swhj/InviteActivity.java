/*
 * Builds the invite-friends screen: it lays out the page, fades the toolbar in as the user
 * scrolls, loads invite statistics and share content from the API, and opens a share popup over a
 * blurred snapshot of the page. Data flows from loadInviteDataIfLoggedIn to fetchInviteInfo, whose
 * success or error response then starts fetchShareContent. That second call fills the share fields
 * that the popup's click handlers read later. A Timer and scrollHandler share scrollOffset to
 * auto-scroll the friend list, while showSharePopup and its dismiss listener share blurAnimator so
 * the blur-in and blur-out animations never run at the same time. Opening the popup first needs
 * storage permission; onRequestPermissionsResult calls showSharePopup again once it is granted.
 */
package com.evlemex.android.swhj;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlemex.android.swhj.adapter.FriendListAdapter;
import com.evlemex.android.swhj.callback.ScrollViewListener;
import com.evlemex.android.swhj.dto.BasicResponse;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.PermissionHelper;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PrefsUtils;
import com.evlemex.android.swhj.view.ObservableScrollView;
import com.evlemex.android.swhj.view.SharePopupWindow;
import com.qiushui.blurredview.BlurredView;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;

/**
 * 邀请好友页面
 */
public class InviteActivity extends UmengActivity {
    /**
     * Starts as the intent's "name" extra (or empty) and is overwritten by the "name" field of the
     * share-info response, which is then URL-encoded into shareUrl.
     */
    private String shareName;
    private String shareLogoUrl;
    /**
     * Full share link ending in "&type=", so each share target appends its own type value (for
     * example "sina" or "qq"). It stays null until fetchShareContent succeeds.
     */
    private String shareUrl;
    private String shareTitle;
    private String shareDescription;
    RelativeLayout toolBar;
    View statusBar;
    View alphaView;
    ImageView bannerView;
    TextView description1Text;
    TextView description2Text;
    TextView description3Text;
    TextView couponsText;
    ObservableScrollView scrollView;
    ListView friendsList;
    Timer scrollTimer;
    TimerTask scrollTask;
    /**
     * Index of the friend-list item most recently scrolled to the top; only scrollHandler
     * increments it, and the timer task reads it to decide when to stop.
     */
    int scrollOffset = 0;
    SharePopupWindow sharePopup;
    ValueAnimator blurAnimator; /* 下半部分模糊的动画 */
    public BlurredView maskView; /* 下半部分的模糊部分 */
    private PermissionHelper permissionHelper;
    /**
     * Must match the case label in onRequestPermissionsResult, which is why it is a compile-time
     * constant.
     */
    private final int storagePermissionRequestCode = 13;
    View rootView;
    /**
     * Wraps the root-view snapshot that maskView blurs while the share popup is showing.
     */
    BitmapDrawable blurBitmapDrawable;

    @Override
    void initViews(Bundle savedInstanceState) {
        // Binds every view the class uses. The list and scroll listeners set here make the list
        // move only under timer control and tie header opacity to scroll position.
        setContentView(R.layout.invitation_layout);
        scrollView = (ObservableScrollView) findViewById(R.id.scrollView);
        toolBar = (RelativeLayout) findViewById(R.id.toolBar);
        statusBar = findViewById(R.id.statuBar);
        rootView = findViewById(R.id.root);
        maskView = (BlurredView)findViewById(R.id.mask);
        couponsText = (TextView) findViewById(R.id.couponsTv);
        description1Text = (TextView) findViewById(R.id.description1);
        description2Text = (TextView) findViewById(R.id.description2);
        description3Text = (TextView) findViewById(R.id.description3);
        friendsList = (ListView) findViewById(R.id.listView);
        bannerView = (ImageView)findViewById(R.id.banner);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            /* 设置statubar高度 即 padding值 */
            ViewGroup.LayoutParams params = statusBar.getLayoutParams();
            // The cast assumes the status-bar view sits inside a LinearLayout; a different parent
            // in the layout would throw ClassCastException here.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)params;
            layoutParams.height = getStatusBarHeight();
            statusBar.setLayoutParams(layoutParams);
        }

        alphaView = findViewById(R.id.alpha);
        friendsList = (ListView)findViewById(R.id.listView);
        // Returning true consumes every touch, so the user cannot scroll or tap the friend list;
        // only the timer-driven auto-scroll moves it.
        friendsList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        scrollView.setScrollViewListener(new ScrollViewListener() {
            @Override
            public void onScrollChanged(ObservableScrollView observableScrollView, int x, int y, int oldx, int oldy) {
                int distance = 200; /* statusbar由透明渐变到不透明的距离 (px) */
                if(y >= distance){
                    alphaView.setAlpha(1);
                    statusBar.setAlpha(1);
                }else {
                    // Opacity grows linearly with scroll position, for example y = 50 gives 50 /
                    // 200 = 0.25. A negative y from overscroll is clamped to 0 so the views never
                    // get a negative alpha.
                    float fAlpha = (float) y * 1 / distance;
                    if(fAlpha < 0){
                        fAlpha = 0;
                    }
                    alphaView.setAlpha(fAlpha);
                    statusBar.setAlpha(fAlpha);
                }
            }
        });

        findViewById(R.id.btnInvite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSharePopup();
            }
        });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Reads the platform's own status_bar_height dimension by name; if the resource is missing the
     * identifier is 0 and the method returns 0, which leaves the status-bar view with no height.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    void readIntentExtras() {
       // Falls back to an empty string so shareName is never null before the share-info response
       // replaces it.
       shareName = getIntent().hasExtra("name") ? getIntent().getStringExtra("name") : "";
    }

    /**
     * Requests share title, description, logo and link, and builds shareUrl from them. It
     * dismisses the loading dialog that fetchInviteInfo opened, so it is meant to run right after
     * that request.
     */
    void fetchShareContent(){
        if (!AppUtils.isNetworkAvailable(context))
            DialogUtils.showDialog(context, "", "网络不可用", "确定", "", 0, 0, false, null, null);
        else {
            AppUtils.getApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost),
                    PrefsUtils.getString(context, "cbtk", ""))
                    .getShareInfo().enqueue(new CookieCallBack<BasicResponse>(context){
                @Override
                public void onResponse(Call<BasicResponse> call, retrofit2.Response<BasicResponse> response) {
                    super.onResponse(call, response);
                    DialogUtils.dismissLoading();
                    BasicResponse resp = response.body();
                    if(resp != null && "SUCCESS".equals(resp.getStatus())){
                        Map map = (Map) resp.getObject();
                        // This local variable shadows the field of the same name, which is why the
                        // assignments below qualify the field with InviteActivity.this.
                        String shareUrl = (String)map.get("url");
                        String code = (String) map.get("code");
                        shareTitle = (String)map.get("title");
                        shareDescription = (String)map.get("description");
                        shareName = (String)map.get("name");
                        // Without a name no link is built, so shareUrl and shareLogoUrl keep their
                        // earlier values and the user only sees an error toast.
                        if (TextUtils.isEmpty(shareName)){
                            showMessage("获取分享内容失败");
                            return;
                        }
                        shareLogoUrl = (String)map.get("shareLogoUrl");
                        try {
                            // An absolute "http..." URL is used as is; a relative path is prefixed
                            // with the API host. For example, path "/share" becomes host +
                            // "/share?code=C&name=<encoded name>&type=". The name is UTF-8
                            // URL-encoded so non-ASCII characters survive in the query string.
                            if(shareUrl.startsWith("http")) {    //为H5地址，无需再进行url的处理
                                InviteActivity.this.shareUrl = shareUrl +
                                        "?code=" + code + "&name=" + URLEncoder.encode(shareName, "utf-8") + "&type=";
                            } else {
                                InviteActivity.this.shareUrl = String.format(AppConfig.urlFormat, AppConfig.apiHost) + shareUrl +
                                        "?code=" + code + "&name=" + URLEncoder.encode(shareName, "utf-8") + "&type=";
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<BasicResponse> call, Throwable t) {
                    super.onFailure(call, t);
                    DialogUtils.dismissLoading();
                    showMessage("获取分享内容失败");
                }
            });
        }
    }

    /**
     * Loads invite statistics, rule text, banner style and the list of friends, then starts
     * fetchShareContent. The loading dialog shown here is closed by that next call or by this
     * call's own failure handler.
     */
    void fetchInviteInfo(){
        if (!AppUtils.isNetworkAvailable(context))
            DialogUtils.showDialog(context, "", "网络不可用", "确定", "", 0, 0, false, null, null);
        else {
            DialogUtils.showLoading(context, "获取中...");
            AppUtils.getApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost),
                    PrefsUtils.getString(context, "cbtk", ""))
                    .getInviteInfo().enqueue(new CookieCallBack<BasicResponse>(context){
                @Override
                public void onResponse(Call<BasicResponse> call, retrofit2.Response<BasicResponse> response) {
                    super.onResponse(call, response);
                    BasicResponse resp = response.body();
                    if(resp != null && "SUCCESS".equals(resp.getStatus())){
                        Map map = (Map) resp.getObject();
                        // The casts expect JSON numbers to arrive as Double inside the untyped
                        // map; a missing key counts as 0.
                        int inviteCount =map.get("invitationNum") != null ? ((Double)map.get("invitationNum")).intValue() : 0;
                        int couponCount =map.get("iniviteCoupons") != null ? ((Double)map.get("iniviteCoupons")).intValue() : 0;
                        int totalCoupons =map.get("coupons") != null ? ((Double)map.get("coupons")).intValue() : 0;
                        SpannableString spannableString = new SpannableString(
                                "已成功邀请" + inviteCount + "位好友,获得" + couponCount + "张优惠券");
                        // The prefix "已成功邀请" is 5 characters, so the invite count occupies [5, 5 +
                        // digits). For example, 12 invites colours indexes 5 to 7 red.
                        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ff240e")),
                                5, 5 + String.valueOf(inviteCount).length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // The text always ends with the 4-character "张优惠券", so the coupon digits
                        // end at length - 4. For example, 3 coupons in a 20-character string
                        // colours index 15 to 16.
                        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ff240e")),
                                spannableString.length() - 4 - String.valueOf(couponCount).length(), spannableString.length() - 4, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
                        TextView textView = (TextView) findViewById(R.id.inviteHint);
                        textView.setText(spannableString);
                        // The first two entries are read unconditionally, so the response must
                        // carry at least two rule descriptions or get() throws
                        // IndexOutOfBoundsException.
                        ArrayList<String> descriptions = (ArrayList) map.get("description");
                        description1Text.setText("1、" + descriptions.get(0));
                        description2Text.setText("2、" + descriptions.get(1));
                        // Unboxing throws if "allOpen" is absent. True selects the taller banner
                        // layout plus the extra loan section; false keeps a two-rule layout.
                        if((Boolean)map.get("allOpen")){
                            //开启了借款邀请的界面
                            if(descriptions.size() > 2) {
                                description3Text.setText("3、" + descriptions.get(2));
                            }else{
                                // With only two rules the third line is hidden and the dashed-line
                                // container is shortened to the 62-unit dimension so it spans just
                                // two entries.
                                description3Text.setVisibility(View.GONE);
                                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.dashLayout);
                                ViewGroup.LayoutParams params = linearLayout.getLayoutParams();
                                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)params;
                                layoutParams.height = getResources().getDimensionPixelSize(R.dimen.public_space_value_62);
                                linearLayout.setLayoutParams(layoutParams);
                            }
                            findViewById(R.id.openLoanLoopLayout).setVisibility(View.VISIBLE);
                            findViewById(R.id.deliver).setVisibility(View.VISIBLE);
                            // The listener removes itself after the first draw, so the banner and
                            // margin changes below run once per response.
                            bannerView.getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
                                @Override
                                public void onDraw() {
                                    // Removing a listener while onDraw runs throws, so the removal waits
                                    // until this draw has ended.
                                    bannerView.post(() -> bannerView.getViewTreeObserver().removeOnDrawListener(this));
                                    // Banner height and the negative top margin are applied again
                                    // on the first draw. The rule section is pulled up by the
                                    // 92-unit dimension to overlap the banner, and its title's
                                    // bottom margin is set to the 92-unit value minus the 20-unit
                                    // value.
                                    int bannerHeight = getResources().getDimensionPixelSize(R.dimen.public_space_value_474);
                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bannerHeight);
                                    bannerView.setLayoutParams(layoutParams);
                                    int rolusTopMargin = -getResources().getDimensionPixelSize(R.dimen.public_space_value_92);
                                    LinearLayout rolusLayout = (LinearLayout) findViewById(R.id.rolus);
                                    layoutParams = (RelativeLayout.LayoutParams) rolusLayout.getLayoutParams();
                                    layoutParams.topMargin = rolusTopMargin;
                                    rolusLayout.setLayoutParams(layoutParams);
                                    LinearLayout rolusTitleLayout = (LinearLayout) findViewById(R.id.rolusTitle);
                                    layoutParams = (RelativeLayout.LayoutParams) rolusTitleLayout.getLayoutParams();
                                    layoutParams.bottomMargin = -rolusTopMargin - getResources().getDimensionPixelSize(R.dimen.public_space_value_20);
                                    rolusTitleLayout.setLayoutParams(layoutParams);
                                }
                            });
                            // The height is also set right away, so the first layout pass already
                            // uses the taller banner before the draw listener runs.
                            ViewGroup.LayoutParams params = bannerView.getLayoutParams();
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)params;
                            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.public_space_value_474);
                            bannerView.setLayoutParams(layoutParams);
                            bannerView.setImageResource(R.drawable.img_share_banner_n2);
                        }else{
                            description3Text.setVisibility(View.GONE);
                            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.dashLayout);
                            ViewGroup.LayoutParams params = linearLayout.getLayoutParams();
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)params;
                            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.public_space_value_62);
                            linearLayout.setLayoutParams(layoutParams);
                            // Same first-draw adjustment as the other branch, but with the shorter
                            // 434-unit banner height to match the other banner image.
                            bannerView.getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
                                @Override
                                public void onDraw() {
                                    // Removing a listener while onDraw runs throws, so the removal waits
                                    // until this draw has ended.
                                    bannerView.post(() -> bannerView.getViewTreeObserver().removeOnDrawListener(this));
                                    int bannerHeight = getResources().getDimensionPixelSize(R.dimen.public_space_value_434);
                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bannerHeight);
                                    bannerView.setLayoutParams(layoutParams);
                                    int rolusTopMargin = -getResources().getDimensionPixelSize(R.dimen.public_space_value_92);
                                    LinearLayout rolusLayout = (LinearLayout) findViewById(R.id.rolus);
                                    layoutParams = (RelativeLayout.LayoutParams) rolusLayout.getLayoutParams();
                                    layoutParams.topMargin = rolusTopMargin;
                                    rolusLayout.setLayoutParams(layoutParams);
                                    LinearLayout rolusTitleLayout = (LinearLayout) findViewById(R.id.rolusTitle);
                                    layoutParams = (RelativeLayout.LayoutParams) rolusTitleLayout.getLayoutParams();
                                    layoutParams.bottomMargin = -rolusTopMargin - getResources().getDimensionPixelSize(R.dimen.public_space_value_20);
                                    rolusTitleLayout.setLayoutParams(layoutParams);
                                }
                            });
                            bannerView.setImageResource(R.drawable.img_share_banner_n);
                        }
                        // Shows the user's total coupon count, which is separate from the coupons
                        // earned through invites shown in the hint above.
                        couponsText.setText("" + totalCoupons);
                        ArrayList fundingFriends = (ArrayList)map.get("friends");
                        // A null or empty friend list replaces the list with the empty-state view,
                        // and no auto-scroll timer is started.
                        if(fundingFriends == null || fundingFriends.size() <= 0){
                            //如果没有好友借款界面隐藏
                            friendsList.setVisibility(View.GONE);
                            findViewById(R.id.noFunded).setVisibility(View.VISIBLE);
                        }else {
                            FriendListAdapter adapter = new FriendListAdapter(context, fundingFriends);
                            friendsList.setAdapter(adapter);
                            // The task runs on the Timer's own thread, so it only sends a message;
                            // the actual scroll happens in scrollHandler on the main thread. The
                            // first tick fires after 1 s, then one every 2 s.
                            scrollTimer = new Timer();
                            scrollTask = new TimerTask() {
                                @Override
                                public void run() {
                                    // Stops advancing when three items are left. For example, with
                                    // 10 friends the offsets go up to 7, keeping the last rows
                                    // visible instead of scrolling past the end.
                                    if (scrollOffset < friendsList.getCount() - 3) {//防止滑过头,舍弃后面3个item的滑动
                                        scrollHandler.sendEmptyMessage(0);
                                    }
                                }
                            };
                            scrollTimer.schedule(scrollTask, 1000, 2000);
                        }
                    }
                    // Runs after every response, including non-SUCCESS bodies, so share content is
                    // fetched even when the invite data could not be shown.
                    fetchShareContent();
                }

                @Override
                public void onFailure(Call<BasicResponse> call, Throwable t) {
                    super.onFailure(call, t);
                    // On failure the share content is never requested, so shareUrl stays null
                    // until the screen loads again.
                    DialogUtils.dismissLoading();
                }
            });
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // scrollTask and scrollTimer are always assigned together, so checking one is enough.
        // Cancelling both stops messages from reaching scrollHandler after the activity is gone.
        if (scrollTimer != null) {
            scrollTask.cancel();
            scrollTimer.cancel();
        }
    }

    /**
     * Created in a field initializer, so the no-argument Handler binds to the thread that
     * constructs the activity, the main looper, which lets handleMessage touch views.
     */
    Handler scrollHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each tick brings the next item to the top of the list over 1000 ms, well within the
            // 2000 ms timer period, and then records the new offset.
            friendsList.smoothScrollToPositionFromTop(scrollOffset + 1, 0, 1000); //滑动到顶部的时间
            scrollOffset = scrollOffset + 1;
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent() calls, such as in readIntentExtras,
        // see the newest extras.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    void loadInviteDataIfLoggedIn() {
        // The stored "cbtk" token doubles as the login check; with no token nothing is requested
        // and the page keeps its layout defaults.
        if (!TextUtils.isEmpty(PrefsUtils.getString(context, "cbtk", ""))) {
            fetchInviteInfo();
        }
    }

    /**
     * Dims the whole window; used only below KitKat in place of the blur effect.
     */
    public void setWindowAlpha(float alpha){
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = alpha;
        getWindow().setAttributes(lp);
    }

    /**
     * Needs write-storage permission before anything is shown; without it, it only requests
     * permission and returns. The popup is built once and reused, while the dismiss listener,
     * background and blur animation are set up again on each call.
     */
    void showSharePopup(){

        if(permissionHelper == null)
            permissionHelper = new PermissionHelper(context);

        if (!permissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    storagePermissionRequestCode, "文件读写");

        } else {

            if(sharePopup == null) {
                // Each share target appends its own type value to shareUrl, filling the trailing
                // "type=" parameter.
                sharePopup = new SharePopupWindow(context, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        switch (view.getId()) {

                            case R.id.microblog:

                                // The Sina case uses a ShareContent object with the remote logo
                                // URL, while every other platform shares the bundled chat-bubble
                                // image.
                                ShareContent content = new ShareContent();
                                content.mTargetUrl = shareUrl + "sina";
                                content.mText = shareDescription;
                                content.mTitle = shareTitle;
                                UMImage image = new UMImage(context, shareLogoUrl);
                                content.mMedia = image;
                                new ShareAction(InviteActivity.this).setPlatform(SHARE_MEDIA.SINA)
                                        .setShareContent(content)
                                        .setCallback(shareListener).share();

                                break;

                            case R.id.fp_linear_sharetoQzone:

                                new ShareAction(InviteActivity.this).setPlatform(SHARE_MEDIA.QZONE).
                                        withText(shareDescription).withTitle(shareTitle).
                                        withMedia(new UMImage(context, BitmapFactory.decodeResource(getResources(),
                                                R.drawable.img_share_chatbubble_n))).withTargetUrl(shareUrl + "qqzone")
                                        .setCallback(shareListener).share();

                                break;

                            case R.id.fp_linear_sharetoQQ:

                                new ShareAction(InviteActivity.this).setPlatform(SHARE_MEDIA.QQ).
                                        withText(shareDescription).withTitle(shareTitle).
                                        withMedia(new UMImage(context, BitmapFactory.decodeResource(getResources(),
                                                R.drawable.img_share_chatbubble_n))).withTargetUrl(shareUrl + "qq")
                                        .setCallback(shareListener).share();

                                break;

                            case R.id.fp_linear_sharetoquan:

                                new ShareAction(InviteActivity.this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).
                                        withText(shareDescription).withTitle(shareTitle).
                                        withMedia(new UMImage(context, BitmapFactory.decodeResource(getResources(),
                                                R.drawable.img_share_chatbubble_n)))
                                        .withTargetUrl(shareUrl + "wechattimeline")
                                        .setCallback(shareListener).share();

                                break;

                            case R.id.fp_linear_sharetoWeixin:

                                new ShareAction(InviteActivity.this).setPlatform(SHARE_MEDIA.WEIXIN).
                                        withText(shareDescription).withTitle(shareTitle).
                                        withMedia(new UMImage(context, BitmapFactory.decodeResource(getResources(),
                                                R.drawable.img_share_chatbubble_n)))
                                        .withTargetUrl(shareUrl + "wechatsession")
                                        .setCallback(shareListener).share();

                                break;

                            case R.id.sms:
                                // Description and link are joined with no separator into a single
                                // message body.
                                sendSms(shareDescription + shareUrl + "sms");
                                break;
                        }
                        // Any tap in the popup dismisses it, which triggers the dismiss listener
                        // and undoes the dim or blur.
                        sharePopup.dismiss();
                    }
                });
                sharePopup.setAnimationStyle(R.style.photo_menu_animstyle);
            }

            sharePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT)  /* 定义弹出被隐藏时的动作 */
                        setWindowAlpha(1f);
                    else {
                        // Cancelling the running blur-in animation and dropping its listeners
                        // keeps it from setting blur levels alongside this fade-out.
                        if (blurAnimator!=null && blurAnimator.isRunning()) {
                            blurAnimator.cancel();
                            blurAnimator.removeAllUpdateListeners();
                        }
                            blurAnimator = ValueAnimator.ofInt(100,0);

                            blurAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    int curValue = (int) animation.getAnimatedValue();
                                    maskView.setBlurredLevel(curValue);
                                    // At level 0 the mask is hidden and gets a tiny blank bitmap
                                    // in place of the page snapshot, and the root view's drawing
                                    // cache is turned off again, undoing the setup done when the
                                    // popup opened.
                                    if(curValue == 0){
                                        maskView.setVisibility(View.GONE);
                                        maskView.setBlurredImg(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
                                        rootView.setDrawingCacheEnabled(false);//用后记得要关
                                    }
                                }
                            });
                            blurAnimator.setInterpolator(new AccelerateInterpolator());
                            blurAnimator.setDuration(300);
                            blurAnimator.start();
                    }
                }
            });



            // A semi-transparent black background; the first two hex digits of the colour are its
            // alpha value.
            sharePopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#90000000")));  /* #后面两个字符代表背景的透明度 */

            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT)
                setWindowAlpha(0.5f); /* 设置透明度 */
            else{ /* 4.4后可以模糊界面 */
                // The drawing cache must be enabled and built before getDrawingCache() returns a
                // bitmap of the page to blur; the dismiss animation turns it off again.
                rootView.setDrawingCacheEnabled(true);
                rootView.buildDrawingCache();
                /* 弹出屏幕操作 */
                maskView.setVisibility(View.VISIBLE);
                /* 获取当前页面的截屏 */
                Bitmap rootViewBitmap = Bitmap.createBitmap(rootView.getDrawingCache());
                blurBitmapDrawable = new BitmapDrawable(rootViewBitmap);
                maskView.setBlurredImg(blurBitmapDrawable);
                if (blurAnimator!=null && blurAnimator.isRunning()) {
                    blurAnimator.cancel();
                    blurAnimator.removeAllUpdateListeners();
                }
                    // Raises the blur level from 0 to 100 over 300 ms while the popup slides in,
                    // the reverse of the dismiss animation.
                    blurAnimator = ValueAnimator.ofInt(0,100);
                    blurAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int curValue = (int) animation.getAnimatedValue();
                            maskView.setBlurredLevel(curValue);
                        }
                    });
                    blurAnimator.setInterpolator(new AccelerateInterpolator());
                    blurAnimator.setDuration(300);

                    blurAnimator.start();
            }

            // Anchored to the root view at the bottom centre, so the popup rises over the blurred
            // page.
            sharePopup.showAtLocation(this.rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    /**
     * All three callbacks are empty, so share results, errors and cancellations produce no
     * feedback in this screen.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {

        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {

        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results returned from external share apps are passed to the share SDK so it can finish
        // the share and invoke shareListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode){

            case storagePermissionRequestCode:

                // An empty grantResults array, as when the request is cancelled, counts as denied.
                // permissionHelper is always set here because showSharePopup creates it before
                // requesting.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Opening the popup again now passes the permission check and shows it.
                    showSharePopup();
                }
                else {
                    permissionHelper.showPermissionDenied("文件读写");
                }
                break;

            default:

                break;
        }
    }
}
