/*
 * Shows the invite-friends screen: it fetches the user's invite statistics and friend list, then
 * fetches the share text and link, and lets the user share that link through a popup menu.
 * refreshData calls loadInviteInfo only when a stored "cbtk" token exists, and loadInviteInfo then
 * chains into loadShareInfo, so the share fields are filled only after the invite request has
 * returned. The share popup reads those fields, and it first requires storage permission. The
 * permission callback re-enters showSharePopup. A Timer and a main-thread Handler share
 * scrollPosition to auto-scroll the friend list, and onDestroy cancels that timer.
 */
package com.evlemex.android.swhj;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlemex.android.swhj.adapter.FriendListAdapter;
import com.evlemex.android.swhj.callback.ScrollViewListener;
import com.evlemex.android.swhj.dto.AdEntity;
import com.evlemex.android.swhj.dto.BasicResponse;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PermissionHelper;
import com.evlemex.android.swhj.utils.PrefsUtils;
import com.evlemex.android.swhj.view.ADTextView;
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
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Response;

public class NewInviteActivity extends UmengActivity {

    ObservableScrollView scrollView;
    RelativeLayout toolBar;
    View alphaView;
    View statusBarView;
    View rootView;

    /**
     * Request code passed to PermissionHelper and matched again in onRequestPermissionsResult to
     * reopen the share popup once the permission is granted.
     */
    private final int permissionRequestCode = 13;
    /**
     * 分享目标url
     */
    private String shareUrl;

    /**
     * 分享的logo url
     */
    private String shareLogoUrl;

    /**
     * Created lazily on the first showSharePopup call and reused for later checks and for the
     * denied-permission hint.
     */
    private PermissionHelper permissionHelper;
    /**
     * Filled by loadShareInfo from the share-info response and read by every share target in the
     * popup menu.
     */
    private String shareTitle, shareDescription , inviterName;
    /**
     * Passed to every ShareAction; its callbacks are empty, so share outcomes are not reported to
     * the user.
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
    /**
     * Built once on the first permitted showSharePopup call and reused on later calls.
     */
    SharePopupWindow shareMenu;
    /**
     * Drives the blur level of maskView; any running instance is cancelled before a new one starts
     * so that two animators never set the level at the same time.
     */
    ValueAnimator blurAnimator;
    BitmapDrawable backgroundDrawable;
    public BlurredView maskView;
    TextView couponsText;
    ListView listView;

    /**
     * Created only when the friend list is non-empty, which is why onDestroy checks it for null
     * before cancelling.
     */
    Timer carouselTimer;
    TimerTask carouselTask;

    /**
     * Index of the friend row currently at the top; the timer task reads it and the handler
     * advances it by one per message.
     */
    int scrollPosition = 0;
    /**
     * Created while the activity is constructed on the main thread, so messages sent from the
     * Timer thread run here, where touching the ListView is allowed.
     */
    Handler scrollHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Scrolls to the next row over 1000 ms, which fits inside the 2000 ms timer period
            // before the next tick.
            listView.smoothScrollToPositionFromTop(scrollPosition + 1, 0, 1000);
            scrollPosition++;
        }
    };
    LinearLayout dashLayout;

    @Override
    void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_new_invite_layout);
        scrollView = (ObservableScrollView) findViewById(R.id.scrollView);
        statusBarView = findViewById(R.id.statuBar);
        toolBar = (RelativeLayout) findViewById(R.id.toolBar);
        statusBarView = findViewById(R.id.statuBar);
        alphaView = findViewById(R.id.alpha);
        rootView =  findViewById(R.id.root);
        maskView = (BlurredView) findViewById(R.id.mask);
        couponsText = (TextView) findViewById(R.id.couponsTv);
        listView = (ListView) findViewById(R.id.listView);
        dashLayout = (LinearLayout) findViewById(R.id.dashLayout);

        // On API 19 and above, the placeholder view is resized to the system status bar height so
        // the toolbar area covers it.
        if(Build.VERSION.SDK_INT >= 19){
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)statusBarView.getLayoutParams();
            params.height = getStatusBarHeight();
            statusBarView.setLayoutParams(params);
        }
        bindListeners();
    }

    void bindListeners(){
        // Fades the toolbar background and status-bar placeholder in over the first 200 px of
        // scrolling; e.g. y = 50 gives alpha 50 / 200 = 0.25.
        scrollView.setScrollViewListener(new ScrollViewListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                if(y >= 200){
                    alphaView.setAlpha(1);
                    statusBarView.setAlpha(1);
                }else{
                    float alpha = 1.0f * y / 200;
                    // Clamps negative scroll offsets to fully transparent.
                    if(alpha < 0){
                        alpha = 0;
                    }
                    alphaView.setAlpha(alpha);
                    statusBarView.setAlpha(alpha);
                }
            }
        });

        //邀请好友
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
     * Requests the share title, description, logo and link, and builds shareUrl so that only a
     * platform suffix needs appending. It also dismisses the loading dialog that loadInviteInfo
     * showed.
     */
    void loadShareInfo(){
        if(!AppUtils.isNetworkAvailable(context)){
            DialogUtils.showAlertDialog(context, "", "网络不可用", "确定", "", 0, 0, false, null, null);
            return;
        }

        // The API service is built from the formatted API host and the stored "cbtk" token.
        Call<BasicResponse> call = AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost), PrefsUtils.getString(context, "cbtk", "")).getShareInfo();
        call.enqueue(new CookieCallBack<BasicResponse>(context) {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                super.onResponse(call, response);
                DialogUtils.dismissDialog();
                BasicResponse body = response.body();
                if(body != null && "SUCCESS".equals(body.getStatus())){
                    Map<String , Object> map = (Map)body.getObject();
                    // This local shareUrl shadows the field; the field is set explicitly through
                    // NewInviteActivity.this below.
                    String shareUrl = (String)map.get("url");
                    String inviterCode = (String)map.get("code");
                    shareTitle = (String)map.get("title");
                    shareDescription = (String)map.get("description");

                    inviterName = (String)map.get("name");
                    // An empty inviter name is treated as a failed load, and in that case neither
                    // shareUrl nor shareLogoUrl is set.
                    if(!TextUtils.isEmpty(inviterName)){
                        shareLogoUrl = (String)map.get("shareLogoUrl");
                        try{
                            // Absolute links are used as given, and relative paths are prefixed
                            // with the API base. The inviter name is URL-encoded as UTF-8. The
                            // trailing "&type=" is left empty so each share target can append its
                            // own value, e.g. "...&type=qq".
                            if(shareUrl.startsWith("http")){
                                NewInviteActivity.this.shareUrl = shareUrl + "?code=" + inviterCode + "&name=" + URLEncoder.encode(inviterName, "utf-8") + "&type=";
                            }else{
                                NewInviteActivity.this.shareUrl = String.format(AppConfig.urlFormat, AppConfig.apiHost) + shareUrl + "?code=" + inviterCode + "&name=" + URLEncoder.encode(inviterName, "utf-8") + "&type=";
                            }
                        }catch (UnsupportedEncodingException e){
                            e.printStackTrace();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }else{
                        NewInviteActivity.this.showMessage("获取分享内容失败");
                    }
                }
            }

            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
                super.onFailure(call, t);
                DialogUtils.dismissDialog();
                NewInviteActivity.this.showMessage("获取分享内容失败");
            }
        });
    }

    /**
     * Shows a loading dialog and requests the invite statistics, carousel lines, rule text and
     * friend list, then fills the screen. Whatever the response, onResponse ends by calling
     * loadShareInfo, whose callbacks close the dialog.
     */
    void loadInviteInfo(){
        if(!AppUtils.isNetworkAvailable(context)){
            DialogUtils.showAlertDialog(context, "", "网络不可用", "确定", "", 0, 0, false, null, null);
            return;
        }

        DialogUtils.showLoading(context, "获取中...");
        Call<BasicResponse> call = AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost), PrefsUtils.getString(context, "cbtk", "")).getInviteInfo();
        call.enqueue(new CookieCallBack<BasicResponse>(context) {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                super.onResponse(call, response);
                BasicResponse basicResponse = response.body();
                if(basicResponse != null && "SUCCESS".equals(basicResponse.getStatus())){
                    //赋值
                    Map<String , Object> map = (Map)basicResponse.getObject();
                    /**广播信息*/
                    List<String> carousels = (List)map.get("carousels");
                    // Each carousel line is split into two parts for ADTextView; a line with
                    // neither marker goes in whole as the first part.
                    if(carousels != null && carousels.size() > 0){
                        List<AdEntity> adEntities = new ArrayList<>();
                        for(int i = 0, size = carousels.size(); i < size; i++){
                            String text = carousels.get(i);
                            int position = -1;
                            // Splits just after "获得", e.g. "AB获得5元" becomes "AB获得" and "5元". The >
                            // 0 test skips lines that start with the marker.
                            if((position = text.indexOf("获得")) > 0){
                                adEntities.add(new AdEntity(text.substring(0, position + 2), text.substring(position + 2, text.length()), ""));
                            }else if((position = text.indexOf("元现金")) > 1){
                                adEntities.add(new AdEntity(text.substring(0, position - 2), text.substring(position - 2, text.length()), ""));
                            }else{
                                adEntities.add(new AdEntity(text.substring(0, text.length()), "", ""));
                            }
                        }
                        ADTextView adTextView = (ADTextView) findViewById(R.id.addView);
                        adTextView.setmTexts(adEntities);
                        adTextView.postInvalidate();
                    }

                    // Each count is cast to Double and truncated with intValue; a missing key
                    // becomes 0.
                    int friendNum;
                    if (map.get("invitationNum") != null) {
                        friendNum = ((Double) map.get("invitationNum")).intValue();
                    }else{
                        friendNum = 0;
                    }

                    int coupons;
                    if(map.get("iniviteCoupons") != null){
                        coupons = ((Double) map.get("iniviteCoupons")).intValue();
                    }else{
                        coupons = 0;
                    }

                    int totalCoupons;
                    if (map.get("coupons") != null) {
                        totalCoupons = ((Double) map.get("coupons")).intValue();
                    } else {
                        totalCoupons = 0;
                    }

                    int billCount;
                    if(map.get("billCount") != null){
                        billCount = ((Double) map.get("billCount")).intValue();
                    }else{
                        billCount = 0;
                    }

                    ((TextView)findViewById(R.id.billTv)).setText("" + billCount);

                    // Span offsets depend on the fixed text: "已成功邀请" is 5 chars, "位好友,获得" is 6,
                    // and the text ends with "张优惠券" (4). With friendNum 3, billCount 10 and
                    // coupons 2, the spans cover indices 5–6 ("3"), 12–14 ("10") and the 2 before
                    // the last four chars.
                    SpannableString spannableString = new SpannableString("已成功邀请" + friendNum + "位好友,获得" + billCount + "元现金话费," + coupons + "张优惠券");
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ff240e")), 5, 5 + String.valueOf(friendNum).length(), Spanned.SPAN_POINT_MARK);
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ff240e")), 5 + String.valueOf(friendNum).length() + 6, 5 + String.valueOf(friendNum).length() + 6 + String.valueOf(billCount).length(), Spanned.SPAN_POINT_MARK);
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ff240e")), spannableString.length() - 4 - String.valueOf(coupons).length(), spannableString.length() - 4, Spanned.SPAN_POINT_MARK);
                    ((TextView)findViewById(R.id.inviteHint)).setText(spannableString);

                    // Rule lines are numbered "1、", "2、" and so on, and are joined with newlines
                    // with no trailing newline.
                    ArrayList<String> list = (ArrayList<String>)map.get("description");
                    final TextView textView = new TextView(NewInviteActivity.this.context);
                    StringBuilder builder = new StringBuilder();

                    for(int i=0,size=list.size();i<size;i++){
                        if(i != size - 1){
                            builder.append(i+1 + "、" + list.get(i) + "\n");
                        }else{
                            builder.append(i+1 + "、" + list.get(i));
                        }
                    }

                    // Highlights and underlines five characters: the two before "元现金" plus the
                    // marker itself. If the marker is missing, indexOf gives -1 and cashIndex is
                    // -3, so the else branch sets plain text.
                    int cashIndex = builder.indexOf("元现金") - 2;
                    if(cashIndex > 0){
                        SpannableString spannableString1 = new SpannableString(builder.toString());
                        spannableString1.setSpan(new ForegroundColorSpan(Color.parseColor("#ff240e")), cashIndex, cashIndex + 5, Spanned.SPAN_POINT_MARK);
                        spannableString1.setSpan(new UnderlineSpan(), cashIndex, cashIndex + 5, Spanned.SPAN_POINT_MARK);
                        textView.setText(spannableString1);
                    }else{
                        textView.setText(builder.toString());
                    }

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                    textView.setTextColor(Color.parseColor("#333333"));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.public_textsize_value_13));
                    textView.setLayoutParams(layoutParams);
                    dashLayout.addView(textView);
                    // The container height can only be computed after the new TextView has been
                    // laid out; the listener removes itself so it runs once.
                    textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            Rect bounds = new Rect();
                            textView.getPaint().getTextBounds("您", 0, 1, bounds);
                            int lineCount;
                            // Falls back to 4 lines when the view reports no lines yet.
                            if(textView.getLineCount() == 0){
                                lineCount = 4;
                            }else{
                                lineCount = textView.getLineCount();
                            }
                            //20是LineSpaceExtra的值
                            textView.setLineSpacing(20,1f);
                            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)dashLayout.getLayoutParams();
                            // Adds 20 px for each gap between lines, matching the extra line
                            // spacing set just above, to the padding dimension and the measured
                            // text height; e.g. 3 lines add 40 px.
                            params2.height = getResources().getDimensionPixelSize(R.dimen.public_space_value_20) + (lineCount - 1) * 20 + textView.getHeight();
                            dashLayout.requestLayout();
                        }
                    });

                    couponsText.setText(totalCoupons + "");

                    final ArrayList<Map<String , String>> friends = (ArrayList<Map<String , String>>)map.get("friends");
                    // With friends, a Timer ticks every 2000 ms after a 1000 ms delay and posts to
                    // scrollHandler; with none, the list is replaced by the noFunded view.
                    if(friends != null && friends.size() > 0){
                        FriendListAdapter adapter = new FriendListAdapter(NewInviteActivity.this.context, friends);
                        listView.setAdapter(adapter);
                        carouselTimer = new Timer();
                        carouselTask = new TimerTask() {
                            @Override
                            public void run() {
                                // Stops advancing once scrollPosition reaches count − 3; e.g. 5
                                // friends scroll twice and then stop. The timer keeps ticking
                                // until onDestroy.
                                if(scrollPosition < listView.getCount() - 3){
                                    scrollHandler.sendEmptyMessage(0);
                                }
                            }
                        };
                        carouselTimer.schedule(carouselTask, 1000, 2000);
                    }else{
                        //noFunded
                        listView.setVisibility(View.GONE);
                        findViewById(R.id.noFunded).setVisibility(View.VISIBLE);
                    }
                }

                // Runs after both successful and unsuccessful responses, so the share request
                // always follows the invite request.
                loadShareInfo();
            }

            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
                super.onFailure(call, t);
                // On failure the share request is not made and the dialog is closed here.
                DialogUtils.dismissDialog();
            }
        });
    }

    @Override
    void initData() {
    }

    @Override
    void refreshData() {
        // Skips loading when no "cbtk" token is stored.
        if(!TextUtils.isEmpty(PrefsUtils.getString(context, "cbtk", ""))){
            loadInviteInfo();
        }
    }

    /**
     * Stops the carousel timer so it does not keep posting scroll messages after the activity is
     * gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(carouselTimer != null){
            carouselTask.cancel();
            carouselTimer.cancel();
        }
    }

    /**
     * Reads the system "status_bar_height" dimension and returns 0 when the resource is not found.
     */
    public int getStatusBarHeight(){
        int statusBarHeight = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * Dims or restores the whole window; used as the fallback for the blur below API 19.
     */
    public void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = alpha;
        getWindow().setAttributes(lp);
    }

    /**
     * Opens the share menu over a blurred snapshot of the screen. If storage permission is
     * missing, it requests it and returns, and onRequestPermissionsResult calls this method again
     * once it is granted.
     */
    void showSharePopup(){
        if(permissionHelper == null){
            permissionHelper = new PermissionHelper(context);
        }

        boolean granted = permissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(!granted){
            permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissionRequestCode, "文件读写");
        }else{
            if (shareMenu == null) {
                shareMenu = new SharePopupWindow(context, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //分享
                        switch (v.getId()) {
                            //分享到微信
                            case R.id.fp_linear_sharetoWeixin:
                                // Each share target appends its own type value to shareUrl, which
                                // ends in "&type=", and then closes the menu.
                                new ShareAction(NewInviteActivity.this).setPlatform(SHARE_MEDIA.WEIXIN)
                                        .withText(shareDescription)
                                        .withTitle(shareTitle)
                                        .withMedia(new UMImage(context, BitmapFactory.decodeResource(getResources(), R.drawable.img_share_chatbubble_n)))
                                        .withTargetUrl(shareUrl + "wechatsession")
                                        .setCallback(shareListener).share();
                                break;

                            //分享到微信朋友圈
                            case R.id.fp_linear_sharetoquan:
                                new ShareAction(NewInviteActivity.this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                                        .withText(shareDescription)
                                        .withTitle(shareTitle)
                                        .withMedia(new UMImage(context, BitmapFactory.decodeResource(getResources(), R.drawable.img_share_chatbubble_n)))
                                        .withTargetUrl(shareUrl + "wechattimeline")
                                        .setCallback(shareListener).share();
                                break;

                            //分享到QQ好友
                            case R.id.fp_linear_sharetoQQ:
                                new ShareAction(NewInviteActivity.this).setPlatform(SHARE_MEDIA.QQ)
                                        .withText(shareDescription)
                                        .withTitle(shareTitle)
                                        .withMedia(new UMImage(context, BitmapFactory.decodeResource(getResources(), R.drawable.img_share_chatbubble_n)))
                                        .withTargetUrl(shareUrl + "qq")
                                        .setCallback(shareListener).share();
                                break;

                            //分享到QQ空间
                            case R.id.fp_linear_sharetoQzone:
                                new ShareAction(NewInviteActivity.this).setPlatform(SHARE_MEDIA.QZONE)
                                        .withText(shareDescription)
                                        .withTitle(shareTitle)
                                        .withMedia(new UMImage(context, BitmapFactory.decodeResource(getResources(), R.drawable.img_share_chatbubble_n)))
                                        .withTargetUrl(shareUrl + "qqzone")
                                        .setCallback(shareListener).share();
                                break;

                            //分享到微博
                            case R.id.microblog:
                                // This target builds a ShareContent and uses the logo URL fetched
                                // by loadShareInfo as its image, not the bundled drawable.
                                ShareContent content = new ShareContent();
                                content.mTargetUrl = shareUrl + "sina";
                                content.mText = shareDescription;
                                content.mTitle = shareTitle;
                                content.mMedia = new UMImage(context, shareLogoUrl);
                                new ShareAction(NewInviteActivity.this).setPlatform(SHARE_MEDIA.SINA)
                                        .setShareContent(content)
                                        .setCallback(shareListener).share();
                                break;
                            case R.id.sms:
                                // The SMS body is the description directly followed by the link
                                // with type "sms".
                                sendSms(shareDescription + shareUrl + "sms");
                                break;
                        }
                        shareMenu.dismiss();
                    }
                });
                shareMenu.setAnimationStyle(R.style.photo_menu_animstyle);
            }

            // The dismiss listener is set again on every call. It reverses the effect that was
            // applied when the menu opened: it animates the blur from 100 to 0, or restores window
            // alpha below API 19.
            shareMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if(Build.VERSION.SDK_INT >= 19){
                        if (blurAnimator != null && blurAnimator.isRunning()) {
                            blurAnimator.cancel();
                            blurAnimator.removeAllUpdateListeners();
                        }
                        blurAnimator = ValueAnimator.ofInt(100, 0);
                        blurAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                int level = (int)animation.getAnimatedValue();
                                maskView.setBlurredLevel(level);
                                // At level 0 the mask is hidden, its image is replaced with a
                                // small blank bitmap, and the root drawing cache is turned off.
                                if(level == 0){
                                    maskView.setVisibility(View.GONE);
                                    maskView.setBlurredImg(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
                                    rootView.setDrawingCacheEnabled(false);
                                }
                            }
                        });
                        blurAnimator.setInterpolator(new AccelerateInterpolator());// 非线性变化
                        blurAnimator.setDuration(300);
                        blurAnimator.start();
                    }else{
                        setWindowAlpha(1.0f);
                    }
                }
            });

            shareMenu.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#90000000")));

            // Snapshots the root view's drawing cache into a bitmap copy, shows it in maskView,
            // and animates the blur from 0 to 100 over 300 ms.
            if(Build.VERSION.SDK_INT >= 19){
                rootView.setDrawingCacheEnabled(true);
                rootView.buildDrawingCache();
                maskView.setVisibility(View.VISIBLE);
                Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
                backgroundDrawable =  new BitmapDrawable(bitmap);
                maskView.setBlurredImg(backgroundDrawable);
                if (blurAnimator != null && blurAnimator.isRunning()) {
                    blurAnimator.cancel();
                    blurAnimator.removeAllUpdateListeners();
                }
                blurAnimator = ValueAnimator.ofInt(0, 100);
                blurAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int level = (int)animation.getAnimatedValue();
                        maskView.setBlurredLevel(level);
                    }
                });
                blurAnimator.setInterpolator(new AccelerateInterpolator());// 非线性变化
                blurAnimator.setDuration(300);
                blurAnimator.start();
            }else{
                // Below API 19 the window is dimmed to half alpha instead.
                setWindowAlpha(0.5f);
            }
            shareMenu.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    /**
     * Forwards activity results to UMShareAPI so the share SDK receives results from the platform
     * apps it launched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(NewInviteActivity.this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case permissionRequestCode:
                // On grant, retries showSharePopup, which now passes the permission check. On
                // denial or an empty result, it shows the denied hint.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showSharePopup();
                }else{
                    // Permission Denied
                    permissionHelper.showDeniedHint("文件读写");
                }
                break;
            default:
                break;
        }
    }
}
