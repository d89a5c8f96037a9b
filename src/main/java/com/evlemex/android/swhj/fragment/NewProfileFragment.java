/*
 * Profile tab that shows the signed-in user's card level, avatar, name, invite and coupon counts,
 * and sends taps to login, help, settings, loan records, coupons, web pages and the
 * installment-opening flow. onResume checks for a token stored under "cbtk": with none it shows
 * the logged-out layout, otherwise loadProfile fills the views and the fields username,
 * headImgUrl, fqChance, allOpen, showOpenFQ and showChangePhone, which onClick and openLoanLoop
 * read later. The invite menu row fetches share content once and builds shareUrl. showSharePopup
 * then asks for storage permission, dims or blurs the host's content behind a share popup, and
 * sends the link with a per-target type suffix. Screens launched from here report back through
 * onActivityResult under request codes 101 to 104, and several steps cast the host activity to
 * MainActivity for its toolbar, blur mask, root layout and tab events.
 */
package com.evlemex.android.swhj.fragment;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlemex.android.swhj.CenterActivity;
import com.evlemex.android.swhj.CouponsActivity;
import com.evlemex.android.swhj.HelpActivity;
import com.evlemex.android.swhj.LoanListActivity;
import com.evlemex.android.swhj.LoginActivity;
import com.evlemex.android.swhj.MainActivity;
import com.evlemex.android.swhj.OpenLoanLoopActiviy;
import com.evlemex.android.swhj.PersonInfoActivity;
import com.evlemex.android.swhj.R;
import com.evlemex.android.swhj.SettingActivity;
import com.evlemex.android.swhj.WebViewActivity;
import com.evlemex.android.swhj.dto.ApplicationTreeResponse;
import com.evlemex.android.swhj.dto.BasicResponse;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PermissionHelper;
import com.evlemex.android.swhj.utils.PrefsUtils;
import com.evlemex.android.swhj.view.MyImageView;
import com.evlemex.android.swhj.view.SharePopupWindow;
import com.qiushui.blurredview.BlurredView;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import library.log.Logger;
import retrofit2.Call;
import retrofit2.Response;

/**
 * A single click listener serves every entry registered in setListeners, so onClick tells them
 * apart by view id.
 */
public class NewProfileFragment extends UmengFragment
        implements View.OnClickListener {
    /**
     * Inflated in onCreateView and searched by nearly every findViewById here, so the other
     * methods depend on onCreateView having run first.
     */
    View rootView;
    private LinearLayout helpLayout, activityLayout, settingLayout, loanRecordLayout, inviteLayout;
    private View contentView;
    /**
     * Taken from the host MainActivity's maskView in onActivityCreated; showSharePopup gives it a
     * snapshot of the content and animates its blur level up, and the dismiss listener animates it
     * back down.
     */
    public BlurredView blurredView;
    /**
     * Only one blur animation is kept: both the show path and the dismiss path cancel a running
     * animator and remove its listeners before creating the next one.
     */
    ValueAnimator blurAnimator;
    private PermissionHelper permissionHelper;
    /**
     * Passed to PermissionHelper when storage access is missing and matched in
     * onRequestPermissionsResult, which retries showSharePopup when access is granted.
     */
    private final int storagePermissionRequestCode = 13;
    /**
     * Created on the first showSharePopup call and reused after that; only its dismiss listener
     * and background are set again on each show.
     */
    SharePopupWindow sharePopup;
    /**
     * Wraps the latest snapshot of contentView that is handed to blurredView.
     */
    BitmapDrawable blurDrawable;
    LinearLayout increaseEntry, couponsEntry, inviteEntry;
    TextView invitationNumText, couponsText, nameText, loginText, levelText;
    LinearLayout noProfileLayout, profileLayout;
    RelativeLayout progressLayout;
    RelativeLayout contentLayout;
    MyImageView avatarImage;
    LinearLayout levelLayout;
    private ImageView levelImage;
    private View levelRow;
    private ImageView activityImage;
    /**
     * Boxed so the value from the profile map can be null; the settings click forwards it as an
     * extra only when it is non-null.
     */
    private Boolean showChangePhone =false;
    /**
     * Set from a successful profile response and set to empty strings after a non-success
     * response. An empty or null username sends the invite entries, and noApply in openLoanLoop,
     * to PersonInfoActivity, and an empty headImgUrl makes the avatar tap open the certification
     * page.
     */
    String username, headImgUrl;
    /**
     * Filled by fetchShareContent. While shareUrl is empty the invite row fetches again; once it
     * is set, later shares reuse these cached values without another request.
     */
    private String shareUrl, shareTitle, shareDescription, shareLogoUrl;
    /**
     * The installment chance count from the profile. openLoanLoop reads it, and a value of 0 shows
     * the no-chance dialog for noApply and for repeat Rejected taps.
     */
    int fqChance = 0;
    /**
     * Profile flags that decide whether the increase entry and its divider are shown (either flag
     * being true shows them); both are forwarded to OpenLoanLoopActiviy.
     */
    boolean showOpenFQ = false, allOpen = false;
    int userLevel = 0;
    /**
     * True while a share-content request is in flight, so repeated invite taps only show a toast
     * instead of sending more requests; both the response and failure callbacks reset it.
     */
    boolean sharing = false;
    /**
     * Given to every ShareAction in the popup; its result, error and cancel callbacks take no
     * action.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA share_media) {

        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {

        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {

        }
    };
    /**
     * Only inflates the layout. Looking up views and casting the host to MainActivity wait until
     * onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile_new, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // setup profile
        progressLayout = (RelativeLayout) rootView.findViewById(R.id.progressBarLayout);
        avatarImage = (MyImageView) rootView.findViewById(R.id.imageUser);
        // The male avatar is the placeholder until a profile loads. The host toolbar is hidden
        // while this tab's view exists, and onDestroyView shows it again.
        avatarImage.setResource(R.drawable.ic_tab3_manavatar_n);
        ((MainActivity) getActivity()).toolbar.setVisibility(View.GONE);

        invitationNumText = (TextView) rootView.findViewById(R.id.tvInvitationNum);
        nameText = (TextView) rootView.findViewById(R.id.tvName);
        couponsText = (TextView) rootView.findViewById(R.id.tvCoupons);
        noProfileLayout = (LinearLayout) rootView.findViewById(R.id.noProfileLayout);
        profileLayout = (LinearLayout) rootView.findViewById(R.id.profileLayout);
        levelLayout = (LinearLayout) rootView.findViewById(R.id.titleLevel);
        levelImage = (ImageView) rootView.findViewById(R.id.titleLevelImg);
        levelText = (TextView) rootView.findViewById(R.id.titleLevelTv);
        inviteEntry = (LinearLayout) rootView.findViewById(R.id.tvLayoutInvite);
        couponsEntry = (LinearLayout)  rootView.findViewById(R.id.tvLayoutCoupons);
        increaseEntry = (LinearLayout) rootView.findViewById(R.id.tvLayoutIncrease);
        loginText = (TextView)  rootView.findViewById(R.id.loginTv);
        contentLayout = (RelativeLayout)  rootView.findViewById(R.id.relativeLayout);
        levelRow = rootView.findViewById(R.id.tvLayout3);
        activityImage = (ImageView) rootView.findViewById(R.id.activityView);
        noProfileLayout = (LinearLayout) rootView.findViewById(R.id.noProfileLayout);

        // The blur mask and the content root are views of MainActivity, not of this fragment's
        // layout, so the blur and the popup anchor cover the whole activity.
        blurredView = ((MainActivity)getActivity()).maskView;
        contentView = ((MainActivity)getActivity()).rootLayout;
        // initMenuItems must run before setListeners because it assigns helpLayout and the other
        // menu rows that setListeners registers; in the reverse order those fields would still be
        // null.
        initMenuItems();
        setListeners();

        // Reads this app's own versionName from the PackageManager. NameNotFoundException is only
        // printed, so the version label keeps its layout text.
        try {
            PackageInfo packageInfo = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0);
            // For a versionName of 2.1.0, the label becomes the fixed prefix followed by _2.1.0.
            String version = String.format("当前版本_%1$s", packageInfo.versionName);
            TextView versionText = (TextView) rootView.findViewById(R.id.versionTv);
            versionText.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers this fragment on the login text, every menu row, the three entry boxes, the level
     * title and the avatar. Each tap then goes through the login check at the top of onClick.
     */
    void setListeners() {
        loginText.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        activityLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        noProfileLayout.setOnClickListener(this);
        loanRecordLayout.setOnClickListener(this);
        inviteLayout.setOnClickListener(this);
        levelLayout.setOnClickListener(this);
        inviteEntry.setOnClickListener(this);
        couponsEntry.setOnClickListener(this);
        increaseEntry.setOnClickListener(this);
        avatarImage.setOnClickListener(this);
    }

    /**
     * Each menu row includes the same child ids, img and profileText, so one lookup pattern gives
     * every row its own icon and label.
     */
    void initMenuItems() {
        helpLayout = (LinearLayout) rootView.findViewById(R.id.helpLayout);
        activityLayout = (LinearLayout) rootView.findViewById(R.id.activitsLayout);
        settingLayout = (LinearLayout) rootView.findViewById(R.id.personSettingLayout);
        loanRecordLayout = (LinearLayout) rootView.findViewById(R.id.loanRecordLayout);
        inviteLayout = (LinearLayout) rootView.findViewById(R.id.inviteLayout);
        ((ImageView) helpLayout.findViewById(R.id.img)).setImageResource(R.drawable.ic_cell_help_n);
        ((ImageView) activityLayout.findViewById(R.id.img)).setImageResource(R.drawable.ic_cell_activities_n);
        ((ImageView) settingLayout.findViewById(R.id.img)).setImageResource(R.drawable.ic_cell_setup_n);
        ((ImageView) loanRecordLayout.findViewById(R.id.img)).setImageResource(R.drawable.ic_cell_record_n);
        ((ImageView) inviteLayout.findViewById(R.id.img)).setImageResource(R.drawable.ic_cell_invitation_n);
        ((TextView)helpLayout.findViewById(R.id.profileText)).setText("帮助中心");
        ((TextView)activityLayout.findViewById(R.id.profileText)).setText("活动中心");
        ((TextView)settingLayout.findViewById(R.id.profileText)).setText("个人设置");
        ((TextView)loanRecordLayout.findViewById(R.id.profileText)).setText("借款记录");
        ((TextView)inviteLayout.findViewById(R.id.profileText)).setText("邀请好友");
    }

    @Override
    public void onResume() {
        super.onResume();

        // An empty or missing token means the user is logged out. The view resets to the login
        // prompt with zeroed counters, the default avatar, and the divider and increase entry
        // hidden, and no network call is made. With a token, every resume reloads the profile.
        if(TextUtils.isEmpty(PrefsUtils.getString(getActivity(),
                "cbtk", ""))) {
            profileLayout.setVisibility(View.GONE);
            noProfileLayout.setVisibility(View.GONE);
            loginText.setVisibility(View.VISIBLE);
            nameText.setText("");
            invitationNumText.setText("0");
            couponsText.setText("0");
            avatarImage.setResource(R.drawable.ic_tab3_manavatar_n);
            rootView.findViewById(R.id.deliver).setVisibility(View.GONE);
            increaseEntry.setVisibility(View.GONE);
            ((TextView)rootView.findViewById(R.id.tvChance)).setText("0");
            // Called after the increase entry is hidden, so the layout pass it waits for uses the
            // two-entry margin formula.
            positionActivityView();
            return;
        }
        loadProfile();
    }  

    /**
     * Places activityImage beside the level row once the row has been measured. Reading levelRow's
     * size before layout would give 0 and misplace the image.
     */
    void positionActivityView() {
        levelRow.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself on its first callback, so the margins are
                        // computed once per call and not on every later layout pass.
                        levelRow.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // Centers the image on a fixed vertical offset. For example, if the
                        // dimension resolves to 426 px and the row is 120 px high, topMargin is
                        // 426 - 60 = 366.
                        int topMargin = (getResources().getDimensionPixelSize(R.dimen.public_space_value_142)
                                - levelRow.getHeight()/2);
                        int leftMargin = 0;
                        // With three entries the screen is split in thirds. For example, with a
                        // 1080 px screen, a 300 px row and a 36 px dimension: 720 + 300 + (360 -
                        // 300)/2 - 36 = 1014.
                        if(increaseEntry.getVisibility() == View.VISIBLE) {
                            leftMargin = (AppConfig.screenWidth *2 /3 + levelRow.getWidth() +
                                    (AppConfig.screenWidth /3 - levelRow.getWidth())/2
                                    - getResources().getDimensionPixelSize(R.dimen.public_space_value_12));
                        } else { // we only have 2 entries in this case
                            // With two entries the screen is split in halves. Using the same
                            // numbers: 540 + 300 + (540 - 300)/2 - 36 = 924.
                            leftMargin = (AppConfig.screenWidth /2 + levelRow.getWidth() +
                                    (AppConfig.screenWidth /2 - levelRow.getWidth())/2
                                    - getResources().getDimensionPixelSize(R.dimen.public_space_value_12));
                        }
                        ((RelativeLayout.LayoutParams)activityImage.getLayoutParams()).leftMargin
                                = leftMargin;
                        ((RelativeLayout.LayoutParams)activityImage.getLayoutParams()).topMargin
                                = topMargin;
                        // Changing the LayoutParams in place does not by itself start a new
                        // layout, so requestLayout is needed. The image becomes visible only after
                        // its margins are set.
                        activityImage.requestLayout();
                        activityImage.setVisibility(View.VISIBLE);
                    }
                });
    }
    /**
     * Loads the user's profile from the server and fills every profile view from the returned map.
     * The progress layout covers the screen until the call returns.
     */
    void loadProfile() {
        // Without network only a notice dialog appears; the progress layout and the current views
        // are left as they were.
        if(!AppUtils.isNetworkAvailable(getActivity())) {
            DialogUtils.showNoticeDialog(getActivity(), "", "网络不可用", "确定", "",
                    0, 0, false, null, null);
            return;
        }
        // The activity image stays hidden while loading and is shown again through
        // positionActivityView only on a successful response.
        activityImage.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        // The stored token and the host built from AppConfig.urlFormat and apiHost are the same
        // pair used by every request in this class.
        final String token = PrefsUtils.getString(getActivity(), "cbtk", "");
        String ip = String.format(AppConfig.urlFormat, AppConfig.apiHost);
        Call<BasicResponse> call = AppUtils.getApiService(ip, token).getUserProfile();
        call.enqueue(new CookieCallBack<BasicResponse>(getActivity()) {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                super.onResponse(call, response);
                BasicResponse body = response.body();
                // The spinner is hidden before the getContext()/getActivity() check, so it clears even when the
                // result is then dropped.
                progressLayout.setVisibility(View.GONE);
                try {
                    // The response is dropped when getContext() returns null or getActivity() is finishing, so no
                    // views are touched after that point.
                    if(getContext() == null || getActivity().isFinishing()) {
                        return;
                    }
                    // Only a non-null body with status SUCCESS fills the profile; any other body
                    // falls to the logged-out layout below.
                    if (body != null && "SUCCESS".equals(body.getStatus())) {
                        // Called before the increase entry's visibility is settled further down.
                        // The listener reads that visibility only on the next layout pass, after
                        // this callback has finished updating the views.
                        positionActivityView();
                        profileLayout.setVisibility(View.VISIBLE);
                        noProfileLayout.setVisibility(View.GONE);
                        loginText.setVisibility(View.GONE);
                        // The object is an untyped map. userLevel and fqChance must arrive as
                        // Double for their casts, and a missing numeric key or a value of another
                        // type throws into the final catch, which leaves the remaining views
                        // unfilled.
                        Map jsonMap = (Map) body.getObject();
                        showChangePhone = (Boolean) jsonMap.get("showChangePhone");
                        headImgUrl = (String) jsonMap.get("headImgUrl");
                        username = (String) jsonMap.get("username");
                        // For example, a JSON value 2 arrives as 2.0, becomes level 2 and selects
                        // the yellow card.
                        userLevel = ((Double) jsonMap.get("userLevel")).intValue();
                        Logger.log("userLevel", "" +userLevel);
                        setLevelCard(userLevel);
                        // With a head image URL, gender only picks the fallback drawable: the
                        // woman avatar when username is set and gender is not M, otherwise the man
                        // avatar. Without a URL the drawable is set directly, and when username is
                        // also empty the avatar keeps its current image.
                        if (!TextUtils.isEmpty(headImgUrl)) {
                            int defRes = R.drawable.ic_tab3_manavatar_n;

                            if (!TextUtils.isEmpty(username)) {
                                if (!"M".equals(jsonMap.get("gender"))) {
                                    defRes = R.drawable.ic_tab3_womanavatar_n;
                                } else {
                                    defRes = R.drawable.ic_tab3_manavatar_n;
                                }
                            } else {
                                defRes = R.drawable.ic_tab3_manavatar_n;
                            }
                            avatarImage.setImageUrlWithDefault(getActivity(), headImgUrl, defRes);
                        } else if (!TextUtils.isEmpty(username)) {
                            if (!"M".equals(jsonMap.get("gender"))) {
                                avatarImage.setResource(R.drawable.ic_tab3_womanavatar_n);
                            } else {
                                avatarImage.setResource(R.drawable.ic_tab3_manavatar_n);
                            }
                        }

                        // The name line is the stored login username, followed by the profile
                        // username when there is one. authImg is looked up through the activity
                        // and is shown only when the profile username is non-empty.
                        if (TextUtils.isEmpty(username)) {
                            noProfileLayout.setVisibility(View.GONE);
                            profileLayout.setVisibility(View.VISIBLE);
                            nameText.setText("" + PrefsUtils.getString(getActivity(), "username", ""));
                            getActivity().findViewById(R.id.authImg).setVisibility(View.GONE);
                        } else {
                            getActivity().findViewById(R.id.authImg).setVisibility(View.VISIBLE);
                            noProfileLayout.setVisibility(View.GONE);
                            profileLayout.setVisibility(View.VISIBLE);
                            nameText.setText(PrefsUtils.getString(getActivity(), "username", "")
                                    + " " + username);
                        }
                        // Counts go through String.valueOf and then Float, so both numeric and
                        // string values parse. For example, 3.0 becomes "3.0", then 3.
                        invitationNumText.setText(""
                                + Float.valueOf(String.valueOf(jsonMap.get("invitationNum"))).intValue());
                        int coupons = Float.valueOf(String.valueOf(jsonMap.get("coupons"))).intValue();
                        couponsText.setText("" + coupons);
                        // The dot shows only while coupons are positive and the "read" flag in the
                        // coupons preferences is false. With 0 coupons the dot's visibility is
                        // left unchanged.
                        if(coupons > 0) {
                            SharedPreferences sPref = getActivity().getSharedPreferences("coupons", Context.MODE_PRIVATE);
                            boolean read = sPref.getBoolean("read", false);
                            if(!read) {
                                rootView.findViewById(R.id.dot).setVisibility(View.VISIBLE);
                            } else {
                                rootView.findViewById(R.id.dot).setVisibility(View.GONE);
                            }
                        }
                        // If either flag is true, the divider, the increase entry and fqChance are
                        // shown. When both are false the entry is hidden and the count shows 0,
                        // while fqChance keeps its earlier value.
                        showOpenFQ = ( Boolean) jsonMap.get("showOpenFQ");
                        allOpen = (Boolean) jsonMap.get("allOpen");
                        if(allOpen) {
                            fqChance = ((Double) jsonMap.get("fqChance")).intValue();
                            rootView.findViewById(R.id.deliver).setVisibility(View.VISIBLE);
                            increaseEntry.setVisibility(View.VISIBLE);
                            ((TextView)rootView.findViewById(R.id.tvChance)).setText(fqChance + "");
                        } else {
                            if(showOpenFQ) {
                                fqChance = ((Double) jsonMap.get("fqChance")).intValue();
                                rootView.findViewById(R.id.deliver).setVisibility(View.VISIBLE);
                                increaseEntry.setVisibility(View.VISIBLE);
                                ((TextView)rootView.findViewById(R.id.tvChance)).setText(fqChance + "");
                            } else {
                                rootView.findViewById(R.id.deliver).setVisibility(View.GONE);
                                increaseEntry.setVisibility(View.GONE);
                                ((TextView)rootView.findViewById(R.id.tvChance)).setText("0");
                            }

                        }
                    } else {
                        // Clears the cached identity so invite, avatar and installment taps treat
                        // the user as having no profile.
                        username = "";
                        headImgUrl = "";
                        profileLayout.setVisibility(View.GONE);
                        noProfileLayout.setVisibility(View.GONE);
                        loginText.setVisibility(View.VISIBLE);
                        activityImage.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    // errors while filling in the profile are ignored
                }

            }

            // On a transport failure only the spinner is hidden, and the views keep their previous
            // contents.
            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
                super.onFailure(call, t);
                progressLayout.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Levels 0 and 1 both map to the green card, 2 to yellow, 3 to red and 4 to black. Any other
     * value leaves the previous image and text in place.
     */
    private void setLevelCard(int level) {
        switch(level) {
            case 0:
                levelImage.setImageResource(R.drawable.ic_tab3_card_green_n);
                levelText.setText("绿卡");
                break;
            case 1:
                levelImage.setImageResource(R.drawable.ic_tab3_card_green_n);
                levelText.setText("绿卡");
                break;
            case 2:
                levelImage.setImageResource(R.drawable.ic_tab3_card_yellow_n);
                levelText.setText("黄卡");
                break;
            case 3:
                levelImage.setImageResource(R.drawable.ic_tab3_card_red_n);
                levelText.setText("红卡");
                break;
            case 4:
                levelImage.setImageResource(R.drawable.ic_tab3_card_black_n);
                levelText.setText("黑卡");
                break;
            default:
                break;
        }
    }
    @Override
    public void onClick(View v) {
        // Every tap first checks the stored token. Without one, any registered view opens
        // LoginActivity and the switch below is skipped.
        boolean loggedin = !TextUtils.isEmpty(PrefsUtils.getString(
                getActivity().getApplicationContext(), "cbtk", "")
        );
        if(!loggedin) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
            return;
        }
        switch (v.getId()) {
            case R.id.loginTv:
                startActivity(new Intent(getActivity(), LoginActivity.class));
                break;
            case R.id.helpLayout:

                startActivity(new Intent(getActivity(), HelpActivity.class));
                break;
            case R.id.activitsLayout:

                startActivity(new Intent(getActivity(), CenterActivity.class));
                break;
            // Uses request code 102. A RESULT_OK from settings is handled in onActivityResult by
            // resetting to the logged-out layout.
            case R.id.personSettingLayout: {
                Intent settingIntent = new Intent(getActivity(), SettingActivity.class);
                if(showChangePhone != null) {
                    settingIntent.putExtra("showChangePhone", showChangePhone);
                }
                startActivityForResult(settingIntent, 102);
            }
                break;
            // Uses request code 101, which onActivityResult ignores; the refreshed profile comes
            // from onResume when this tab returns.
            case R.id.noProfileLayout:
                Intent personInfoIntent = new Intent(getActivity(), PersonInfoActivity.class);
                personInfoIntent.putExtra("activity", "profile");
                startActivityForResult(personInfoIntent, 101);
                break;
            // Asks the server for the installment application status before choosing a screen; see
            // openLoanLoop.
            case R.id.tvLayoutIncrease:
                openLoanLoop();
                break;
            case R.id.loanRecordLayout:
                startActivity(new Intent(getActivity(), LoanListActivity.class));
                break;
            // Needs a profile username. The first tap fetches share content, taps during that
            // fetch only show a toast, and once shareUrl is set later taps open the popup
            // directly.
            case R.id.inviteLayout:

                if (!TextUtils.isEmpty(username)) {
                    if (TextUtils.isEmpty(shareUrl)) {
                        if(sharing) {
                            Toast.makeText(getActivity(), "分享内容获取中...", Toast.LENGTH_SHORT).show();
                        } else {
                            fetchShareContent();
                        }
                    } else {
                        showSharePopup();
                    }
                } else {
                    Intent intent2 = new Intent(getActivity(), PersonInfoActivity.class);
                    intent2.putExtra("activity", "profile");
                    startActivityForResult(intent2, 101);
                }
                break;

            case R.id.tvLayoutInvite:

                // Opens the invite web page at the API host's /#/spread/invite route when a
                // profile username exists; otherwise it sends the user to fill in personal info
                // under code 101.
                if (!TextUtils.isEmpty(username)) {
                    Intent inviteIntent = new Intent(getActivity(), WebViewActivity.class);
                    inviteIntent.putExtra("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost)
                            + "/#/spread/invite");
                    inviteIntent.putExtra("web_activity_title", "邀请好友");
                    startActivity(inviteIntent);
                } else {
                    Intent intent2 = new Intent(getActivity(), PersonInfoActivity.class);
                    intent2.putExtra("activity", "profile");
                    startActivityForResult(intent2, 101);
                }
                break;
            // Tapping the coupons entry stores read = true with commit, so loadProfile keeps the
            // dot hidden afterwards. Request code 104 lets CouponsActivity return a loanType.
            case R.id.tvLayoutCoupons:
                SharedPreferences sPref = getActivity().getSharedPreferences("coupons", Context.MODE_PRIVATE);
                boolean read = sPref.getBoolean("read", false);
                if(!read) {
                    SharedPreferences.Editor editor = sPref.edit();
                    editor.putBoolean("read", true);
                    editor.commit();
                    rootView.findViewById(R.id.dot).setVisibility(View.GONE);
                }
                startActivityForResult(new Intent(getActivity(), CouponsActivity.class), 104);
                break;

            // Opens the level explanation page at the API host's /#/loan/level route.
            case R.id.titleLevel:
                Intent levelIntent = new Intent(getActivity(), WebViewActivity.class);
                levelIntent.putExtra("web_activity_link",
                        String.format(AppConfig.urlFormat, AppConfig.apiHost) + "/#/loan/level");
                levelIntent.putExtra("web_activity_title", "等级说明");
                startActivity(levelIntent);
                break;
            // The avatar opens the certification web page only when no head image URL is known;
            // with a URL the tap does nothing.
            case R.id.imageUser:
                if(TextUtils.isEmpty(headImgUrl)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("web_activity_link",
                            String.format(AppConfig.urlFormat, AppConfig.apiHost) +
                            AppUtils.buildUrl("#/weixinIntro", getActivity()));
                    bundle.putString("web_activity_title",
                            getString(R.string.wx_cert));
                    Intent i = new Intent(getActivity(), WebViewActivity.class);
                    i.putExtras(bundle);
                    startActivity(i);
                }
                break;
            default:
                break;

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, and code 101 is skipped. 102 resets the visible profile to
        // the logged-out layout. 103 switches MainActivity to its first tab and posts a start-loan
        // event when the result has a loan extra. 104 forwards the returned loanType for a
        // can-loan check.
        if (resultCode == android.app.Activity.RESULT_OK && requestCode != 101) {
            if (requestCode == 102) {
                profileLayout.setVisibility(View.GONE);
                noProfileLayout.setVisibility(View.GONE);
                loginText.setVisibility(View.VISIBLE);
                nameText.setText("");
                invitationNumText.setText("0");
                couponsText.setText("0");
                avatarImage.setResource(R.drawable.ic_tab3_manavatar_n);
            } else if(requestCode == 103) {
                ((MainActivity)getActivity()).selectFirstTab();
                if(data != null && data.hasExtra("loan")) {
                    ((MainActivity)getActivity()).postStartLoanEvent();
                }
            } else if(requestCode == 104) {
                ((MainActivity)getActivity()).postCheckCanLoan(data.getStringExtra("loanType"));
            }
        }
    }
    /**
     * Requests the invite share content and builds shareUrl from it, then opens the popup. The
     * sharing flag blocks duplicate requests while this one runs.
     */
    void fetchShareContent() {// get invitation of share
        sharing = true;
        Call<BasicResponse> call = AppUtils.getApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost),
                PrefsUtils.getString(getActivity(), "cbtk", "")).getShareContent();
        call.enqueue(new CookieCallBack<BasicResponse>(getActivity()) {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                super.onResponse(call, response);
                sharing = false;
                BasicResponse body = response.body();
                if (body != null && "SUCCESS".equals(body.getStatus())) {
                    Map dataMap = ((Map) body.getObject());
                    String url = (String) dataMap.get("url");
                    String code = (String) dataMap.get("code");
                    shareTitle = (String) dataMap.get("title");
                    shareDescription = (String) dataMap.get("description");
                    String name = (String) dataMap.get("name");
                    // shareUrl is built and the popup opened only when the name is non-empty. A
                    // success without a name ends quietly, leaving shareUrl as it was.
                    if (!TextUtils.isEmpty(name)) {

                        shareLogoUrl = (String) dataMap.get("shareLogoUrl");
                        try {
                            // Absolute http(s) URLs are used as they are, and relative ones get
                            // the API host prefix; the joiner is ? or & depending on whether a
                            // query already exists. For example, /share with code A1 and name abc
                            // becomes host + /share?code=A1&name=abc&type=, and each share target
                            // appends its own type value.
                            if (url.startsWith("http")) {
                                if (!url.contains("?")) {
                                    shareUrl = url + "?code=" + code + "&name="
                                            + URLEncoder.encode(name, "utf-8") + "&type=";
                                } else {
                                    shareUrl = url + "&code=" + code + "&name="
                                            + URLEncoder.encode(name, "utf-8") + "&type=";
                                }
                            } else {
                                if (!url.contains("?")) {
                                    shareUrl = String.format(AppConfig.urlFormat, AppConfig.apiHost) + url + "?code=" + code + "&name="
                                            + URLEncoder.encode(name, "utf-8") + "&type=";
                                } else {
                                    shareUrl = String.format(AppConfig.urlFormat, AppConfig.apiHost) + url + "&code=" + code + "&name="
                                            + URLEncoder.encode(name, "utf-8") + "&type=";
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Runs even when building the URL threw, and then uses whatever shareUrl
                        // held before.
                        showSharePopup();
                    }
                } else {
                    // The toast covers both a null body and a non-SUCCESS status; the sharing flag
                    // was already reset above.
                    Toast.makeText(getActivity(), "获取分享内容失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
                super.onFailure(call, t);
                sharing = false;
                Toast.makeText(getActivity(), "获取分享内容失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Opens the share popup over a blurred or dimmed activity. It requires write-storage
     * permission and is entered again from onRequestPermissionsResult once the permission is
     * granted.
     */
    void showSharePopup() {
        if(permissionHelper == null) {
            permissionHelper = new PermissionHelper(getActivity());
        }
        // Without the permission, the request is made and the method returns. The grant callback
        // then calls this method again, and the check passes.
        if (!permissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionHelper.requestPermission(NewProfileFragment.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    storagePermissionRequestCode,
                    "文件读写");
            return;
        }
        if (sharePopup == null) {
            sharePopup = new SharePopupWindow(getActivity(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Handling on-click events for the popup window's controllers.
                    switch (v.getId()) {
                        case R.id.sms:
                            // Plain concatenation of the description, then shareUrl, then sms, so
                            // the link's type parameter reads sms.
                            String message = shareDescription + shareUrl + "sms";
                            sendSms(message);
                            break;
                        case R.id.fp_linear_sharetoQQ:

                            // The QQ, WeChat, Qzone and WeChat Circle buttons share the same
                            // title, description and bundled chat-bubble image. They differ only
                            // in the platform and the type value appended to shareUrl.
                            new ShareAction(getActivity())
                                    .setPlatform(SHARE_MEDIA.QQ)
                                    .withText(shareDescription)
                                    .withTitle(shareTitle)
                                    .withMedia(new UMImage(getActivity(), BitmapFactory.decodeResource(getResources(),
                                            R.drawable.img_share_chatbubble_n)))
                                    .withTargetUrl(shareUrl + "qq")
                                    .setCallback(shareListener)
                                    .share();
                            break;
                        case R.id.fp_linear_sharetoWeixin:

                            new ShareAction(getActivity())
                                    .setPlatform(SHARE_MEDIA.WEIXIN)
                                    .withText(shareDescription)
                                    .withTitle(shareTitle)
                                    .withMedia(new UMImage(getActivity(), BitmapFactory.decodeResource(getResources(),
                                            R.drawable.img_share_chatbubble_n)))
                                    .withTargetUrl(shareUrl + "wechatsession")
                                    .setCallback(shareListener)
                                    .share();
                            break;
                        case R.id.fp_linear_sharetoQzone:

                            new ShareAction(getActivity())
                                    .setPlatform(SHARE_MEDIA.QZONE)
                                    .withText(shareDescription)
                                    .withTitle(shareTitle)
                                    .withMedia(new UMImage(getActivity(), BitmapFactory.decodeResource(getResources(),
                                            R.drawable.img_share_chatbubble_n)))
                                    .withTargetUrl(shareUrl + "qqzone")
                                    .setCallback(shareListener)
                                    .share();
                            break;
                        case R.id.fp_linear_sharetoquan:

                            new ShareAction(getActivity())
                                    .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                                    .withText(shareDescription)
                                    .withTitle(shareTitle)
                                    .withMedia(new UMImage(getActivity(), BitmapFactory.decodeResource(getResources(),
                                            R.drawable.img_share_chatbubble_n)))
                                    .withTargetUrl(shareUrl + "wechattimeline")
                                    .setCallback(shareListener)
                                    .share();
                            break;
                        case R.id.microblog:
                            // The microblog share builds a ShareContent field by field and uses
                            // the remote shareLogoUrl image instead of the bundled bubble.
                            ShareContent content = new ShareContent();
                            content.mTargetUrl = shareUrl + "sina";
                            content.mText = shareDescription;
                            content.mTitle = shareTitle;
                            content.mMedia = new UMImage(getActivity(), shareLogoUrl);

                            new ShareAction(getActivity())
                                    .setPlatform(SHARE_MEDIA.SINA)
                                    .setShareContent(content)
                                    .setCallback(shareListener)
                                    .share();
                            break;
                        default:
                            break;
                    }

                    // Dismiss the popup window
                    sharePopup.dismiss();
                }
            });
            // The animation style is set once, when the popup is created.
            sharePopup.setAnimationStyle(R.style.photo_menu_animstyle);
        }

        // The dismiss listener is replaced on every show. It undoes whichever dimming the show
        // path applied: it reverses the blur above API 19 and restores window alpha otherwise.
        sharePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Above API 19 the blur level is animated back from 100 to 0 over 300 ms.
                if (Build.VERSION.SDK_INT > 19) {
                    if (blurAnimator != null && blurAnimator.isRunning()) {
                        blurAnimator.cancel();
                        blurAnimator.removeAllUpdateListeners();
                    }
                    blurAnimator = ValueAnimator.ofInt(100, 0);
                    blurAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int level = (int) animation.getAnimatedValue();
                            blurredView.setBlurredLevel(level);
                            // At level 0 the mask is hidden, its image is replaced with a small
                            // blank 10x10 bitmap, and contentView's drawing cache is turned off,
                            // matching what the show path enabled.
                            if (level == 0) {
                                blurredView.setVisibility(View.GONE);
                                blurredView.setBlurredImg(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
                                contentView.setDrawingCacheEnabled(false);

                            }
                        }
                    });
                    blurAnimator.setInterpolator(new AccelerateInterpolator());
                    blurAnimator.setDuration(300);
                    blurAnimator.start();
                } else {
                    // Better opacity of popup
                    setWindowAlpha(1f);

                }

            }
        });
        // A semi-transparent black background is set on each show, before the popup appears.
        sharePopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#90000000")));

        // Above API 19 the activity content is captured by enabling and building its drawing
        // cache, passing it through Bitmap.createBitmap, and handing it to the mask as a
        // BitmapDrawable.
        if (Build.VERSION.SDK_INT > 19) {
            contentView.setDrawingCacheEnabled(true);
            contentView.buildDrawingCache();

            blurredView.setVisibility(View.VISIBLE);
            Bitmap drawingCache = Bitmap.createBitmap(contentView.getDrawingCache());

            blurDrawable = new BitmapDrawable(drawingCache);
            blurredView.setBlurredImg(blurDrawable);

            if (blurAnimator != null && blurAnimator.isRunning()) {
                blurAnimator.cancel();
                blurAnimator.removeAllUpdateListeners();
            }
            // Ramps the blur from 0 to 100 over 300 ms with acceleration, passing the current
            // integer to setBlurredLevel on each frame.
            blurAnimator = ValueAnimator.ofInt(0, 100);
            blurAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int level = (int) animation.getAnimatedValue();
                    blurredView.setBlurredLevel(level);

                }
            });
            blurAnimator.setInterpolator(new AccelerateInterpolator());
            blurAnimator.setDuration(300);
            blurAnimator.start();
        } else {
            // Better opacity of popup
            setWindowAlpha(0.5f);

        }
        // Shown anchored to the bottom center of the activity content after the dimming has
        // started.
        sharePopup.showAtLocation(contentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
    /**
     * Opens an SMS composer with no recipient and the message prefilled through the sms_body
     * extra.
     */
    public void sendSms(String message) {
        Intent sms = new Intent();
        sms.setAction(Intent.ACTION_SENDTO);
        sms.addCategory(Intent.CATEGORY_DEFAULT);
        sms.setType("vnd.android-dir/mms-sms");
        sms.setData(Uri.parse("smsto:"));
        sms.putExtra("sms_body", message);
        startActivity(sms);
    }
    /**
     * In this class it is called only on API 19 and below: with 0.5 while the popup is open and
     * with 1 after it closes.
     */
    public void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = alpha;
        getActivity().getWindow().setAttributes(lp);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode) {
            // A grant calls showSharePopup again, which now passes the permission check. A denial
            // or an empty result array shows the helper's denied notice.
            case storagePermissionRequestCode: {
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showSharePopup();
                } else {
                    permissionHelper.showPermissionDenied("文件读写");
                }
                break;
            }
        }
    }

    /**
     * Shows the host toolbar again, which onActivityCreated hid.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MainActivity) getActivity()).toolbar.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a progress dialog, asks the server for the installment application status, and picks
     * the next screen by status. Every screen it starts uses request code 103.
     */
    void openLoanLoop( ) {
        DialogUtils.showProgress(getActivity(), "加载中...");
        Call<ApplicationTreeResponse> call = AppUtils.getApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost),
                PrefsUtils.getString(getActivity(), "cbtk", "")).getApplicationTree();
        call.enqueue(new CookieCallBack<ApplicationTreeResponse>(getActivity()) {
            @Override
            public void onResponse(Call<ApplicationTreeResponse> call, Response<ApplicationTreeResponse> response) {
                super.onResponse(call, response);
                // The progress dialog is closed before the body is examined, so it closes even
                // when the body is null.
                DialogUtils.dismissProgress();
                ApplicationTreeResponse appTreeResponse = response.body();
                if (appTreeResponse != null) {
                    // A string switch compares with equals. Any status other than the five listed
                    // falls to default, and nothing further happens.
                    switch (appTreeResponse.getObject().getApplyStatus()) {

                        // noApply needs a chance: with fqChance 0 a dialog explains there is none.
                        // Otherwise a profile username opens OpenLoanLoopActiviy with the chance
                        // and flags, and without one PersonInfoActivity opens.
                        case "noApply": {
                            if(fqChance == 0) {
                                DialogUtils.showMessageDialog(getActivity(), "",
                                        "您没有开启小分期的机会",
                                        "确定",
                                        "",
                                        0, 0, false, null, null);
                            } else {
                                if (!TextUtils.isEmpty(username)) {
                                    Intent intent =new Intent(getActivity(), OpenLoanLoopActiviy.class);
                                    intent.putExtra("chance", fqChance);
                                    intent.putExtra("allOpen", allOpen);
                                    intent.putExtra("showOpenFQ", showOpenFQ);
                                    NewProfileFragment.this.startActivityForResult(intent, 103);
                                } else {
                                    Intent intent2 = new Intent(getActivity(), PersonInfoActivity.class);
                                    intent2.putExtra("activity", "profile");
                                    NewProfileFragment.this.startActivityForResult(intent2,103);
                                }
                            }
                            break;
                        }
                        // A New application only shows the server's message as a toast, or a
                        // fallback toast when the message is empty.
                        case "New": {
                            if (!TextUtils.isEmpty(appTreeResponse.getObject().getMsg())) {
                                Toast.makeText(getActivity(), appTreeResponse.getObject().getMsg(), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getActivity(), "数据异常,请联系客服", Toast.LENGTH_LONG).show();
                            }

                            break;
                        }
                        // Submitted and Approved both open OpenLoanLoopActiviy with the same
                        // extras and do not check fqChance or username.
                        case "Submitted": {
                            Intent intent =new Intent(getActivity(), OpenLoanLoopActiviy.class);
                            intent.putExtra("chance", fqChance);
                            intent.putExtra("allOpen", allOpen);
                            intent.putExtra("showOpenFQ", showOpenFQ);
                            NewProfileFragment.this.startActivityForResult(intent, 103);
                            break;
                        }
                        case "Approved": {

                            Intent intent =new Intent(getActivity(), OpenLoanLoopActiviy.class);
                            intent.putExtra("chance", fqChance);
                            intent.putExtra("allOpen", allOpen);
                            intent.putExtra("showOpenFQ", showOpenFQ);
                            NewProfileFragment.this.startActivityForResult(intent, 103);
                            break;
                        }
                        // The flag key is the stored login username joined with the application
                        // refId; for example, username abc and refId 77 give key abc77. Later taps
                        // skip the reason dialog and behave like noApply, adding isReject and
                        // skipping the username check.
                        case "Rejected": {
                            // remember that the reject reason was shown
                            // so the dialog only appears once
                            if(!PrefsUtils.getBoolean(getActivity(), PrefsUtils.getString(getActivity(), "username", "")
                                    + appTreeResponse.getObject().getRefId(), false)) {
                                PrefsUtils.putBoolean(getActivity(), PrefsUtils.getString(getActivity(), "username", "")
                                        + appTreeResponse.getObject().getRefId(), true);

                                // descriptions[0] is the dialog title and [1] its message. When
                                // the array is null no dialog appears, though the flag has already
                                // been stored.
                                String[] descriptions = appTreeResponse.getObject().getDescriptions();
                                if(descriptions != null) {
                                    DialogUtils.showMessageDialog(getActivity(), descriptions[0],
                                            descriptions[1],
                                            "确定",
                                            "",
                                            0, 0, false, null, null);

                                }
                            } else {
                                if(fqChance == 0) {
                                    DialogUtils.showMessageDialog(getActivity(), "",
                                            "您没有开启小分期的机会",
                                            "确定",
                                            "",
                                            0, 0, false, null, null);
                                } else {
                                    Intent intent =new Intent(getActivity(), OpenLoanLoopActiviy.class);
                                    intent.putExtra("chance", fqChance);
                                    intent.putExtra("isReject", true);
                                    intent.putExtra("allOpen", allOpen);
                                    intent.putExtra("showOpenFQ", showOpenFQ);
                                    NewProfileFragment.this.startActivityForResult(intent, 103);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }

            }
            // A failure only closes the progress dialog, and the fields and views stay unchanged.
            @Override
            public void onFailure(Call<ApplicationTreeResponse> call, Throwable t) {
                super.onFailure(call, t);
                DialogUtils.dismissProgress();
            }
        });
    }

}
