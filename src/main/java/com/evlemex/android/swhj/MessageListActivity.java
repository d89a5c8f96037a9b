/*
 * Shows a message screen with a contact panel. On start it fetches the promotion list; if any
 * exist it hosts a two-tab pager of stored text messages and promotion pictures, otherwise a
 * single text-message fragment. A floating button opens or closes the panel over a dim overlay.
 * toggleContactPanel drives shared animator fields, which prepareAnimators creates lazily and
 * cancelAnimators tears down in onStop. Panel entries dial a number, copy an id to the clipboard,
 * or save a bundled image after a storage permission check, and the copy and save views stay
 * disabled for three seconds while EnableHandler waits to re-enable them.
 */
package com.evlemex.android.swhj;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlemex.android.swhj.dto.Message;
import com.evlemex.android.swhj.fragment.MessagePictureFragment;
import com.evlemex.android.swhj.fragment.MessageTextFragment;
import com.evlemex.android.swhj.fragment.ViewPagerFragment;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PermissionHelper;
import com.evlemex.android.swhj.utils.PrefsUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The activity is its own click listener, and onClick dispatches on view id.
 */
public class MessageListActivity extends UmengActivity implements View.OnClickListener {

    private ArrayList<Fragment> fragments;
    private TextView title;
    public ImageView shadow, insideIcon;
    private Toolbar toolbar;
    private FragmentManager fragmentManager;
    /**
     * Begun once in initContent and committed only from the loadMessages response callback.
     */
    private FragmentTransaction transaction;
    private LinearLayout hotlineButton;
    private View hotlineContainer;
    private TextView hotlineText, scanWeiXinText;
    /**
     * These views are held in instance fields. Each initContent overwrites them, and EnableHandler
     * re-enables whichever views they point to when its message arrives.
     */
    private TextView weixinIdText;
    private ImageView barcodeImage;
    /**
     * Built on demand by prepareAnimators and reused across toggles; cancelAnimators nulls the
     * running ones and both sets, so the next toggle rebuilds what is missing.
     */
    private ObjectAnimator showShadowAnimator, hideShadowAnimator, showContainerFade, hideContainerFade,
        showContainerSlide, hideContainerSlide;
    private AnimatorSet showContainerSet, hideContainerSet;
    private EnableHandler enableHandler;
    private ViewPagerFragment viewPagerFragment;
    /**
     * Duration in milliseconds shared by every overlay and panel animator.
     */
    private int animDuration = 400;
    private PermissionHelper permissionHelper;
    /**
     * Request code passed to PermissionHelper and matched in onRequestPermissionsResult; it is
     * final so it can serve as a switch case label.
     */
    private final int permissionRequestCode = 13;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping cancels animations that are in flight, after dropping their end listeners, so
        // no visibility change runs while the screen is stopped.
        cancelAnimators();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // A visible overlay means the panel is open, so back closes the panel instead of leaving
        // the screen.
        if (shadow != null && shadow.getVisibility() == View.VISIBLE)
            toggleContactPanel(false);
        else
            super.onBackPressed();
    }

    @Override
    void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_message);
        enableHandler = new EnableHandler();
        // Checked first because EventBus throws if the same subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        title = (TextView) findViewById(R.id.title);
        toolbar.setTitle("");
        title.setText(this.getString(R.string.message_list_title));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        fragmentManager = getSupportFragmentManager();
        transaction = fragmentManager.beginTransaction();
        hotlineButton = (LinearLayout) findViewById(R.id.message_contact_hotline_button);
        hotlineContainer = findViewById(R.id.hotline_container);
        hotlineButton.setOnClickListener(this);
        findViewById(R.id.message_contact_hotline).setOnClickListener(this);
        shadow = (ImageView) findViewById(R.id.shadow);
        insideIcon = (ImageView) findViewById(R.id.inside_icon);
        weixinIdText = (TextView) findViewById(R.id.weiXinId);
        scanWeiXinText = (TextView) findViewById(R.id.scanWeiXin);
        hotlineText = (TextView) findViewById(R.id.hotline);
        barcodeImage = (ImageView) findViewById(R.id.barcode);
        SpannableString spannableStringScan = new SpannableString(this.getString(R.string.scanWeiXin));
        // Colours characters from index 1 up to but not including 6; setSpan throws if the string
        // resource is shorter than that end.
        spannableStringScan.setSpan(new ForegroundColorSpan(getResources().
            getColor(R.color.orange)), 1, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        scanWeiXinText.setText(spannableStringScan);
        SpannableString spannablePhone = new SpannableString(this.getString(R.string.hotline_contact));
        // Underlines indices 5 through 12 of the hotline text; the resource must be at least 13
        // characters long.
        spannablePhone.setSpan(new UnderlineSpan(), 5, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        hotlineText.setTextColor(getResources().
            getColor(android.R.color.white));
        hotlineText.setText(spannablePhone);
        SpannableString spannableStringWeixin = new SpannableString(this.getString(R.string.hotline_weixinid));
        // The orange span covers indices 20 to 23 and the underline the inner 21 to 22, so the
        // resource text must reach index 24.
        spannableStringWeixin.setSpan(new ForegroundColorSpan(getResources().
            getColor(R.color.orange)), 20, 24, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringWeixin.setSpan(new UnderlineSpan(), 21, 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        weixinIdText.setText(spannableStringWeixin);
        hotlineText.setOnClickListener(this);
        weixinIdText.setOnClickListener(this);
        barcodeImage.setOnClickListener(this);
        scanWeiXinText.setOnClickListener(this);
        insideIcon.setOnClickListener(this);
        // Called last because the callback uses the views and the transaction set up above.
        loadMessages();
    }

    @Override
    void reloadData() {

    }

    @Override
    void onEmptyState() {

    }

    /**
     * 加载消息列表
     */
    void loadMessages() {
        // With no network a dialog is shown and nothing is added to the transaction, so the
        // content area stays empty.
        if (!AppUtils.isNetworkAvailable(context)) {
            DialogUtils.showDialog(context, "", "网络不可用", "确定", "", 0, 0, false, null, null);
            return;
        }
        // Without a stored "cbtk" value nothing is requested and the content area stays empty.
        if (TextUtils.isEmpty(PrefsUtils.getString(context, "cbtk", ""))) {
            return;
        }
        DialogUtils.showLoading(context, "加载中...");
        AppUtils.createApi(String.format(AppConfig.urlFormat, AppConfig.apiHost)
            , PrefsUtils.getString(context, "cbtk", "")).getPromotions().enqueue(new CookieCallBack<List<Map<String, Object>>>(context) {
            @Override
            public void onResponse(Call<List<Map<String, Object>>> call, Response<List<Map<String, Object>>> response) {
                // The loading dialog is dismissed only while the activity is not finishing.
                if (!isFinishing())
                    DialogUtils.dismiss();
                super.onResponse(call, response);
                final List<Map<String, Object>> list = response.body();
                // A missing body returns here and leaves the content area empty, while an empty
                // list falls to the else branch below and shows only text messages.
                if (list == null)
                    return;
                if (list != null && list.size() > 0) {
                    viewPagerFragment = new ViewPagerFragment();
                    fragments = new ArrayList<>();
                    MessageTextFragment messageTextFragment = new MessageTextFragment();
                    // Stored messages are read per "username". When none exist a default message
                    // is added so the text tab has content, and any message with status 0 sets
                    // hasUnread.
                    List<Message> messages = AppUtils.getSavedMessages(MessageListActivity.this.context,
                        PrefsUtils.getString(MessageListActivity.this.context, "username", ""));
                    if(messages == null){
                        messages = new ArrayList<>();
                    }
                    if (messages.size() == 0) {
                        messages.add(messageTextFragment.createDefaultMessage(MessageListActivity.this.context, "11111111111"));
                    }
                    boolean hasUnread = false;
                    for (Message message : messages) {
                        if (message.getStatus() == 0) {
                            hasUnread = true;
                            break;
                        }
                    }
                    fragments.add(messageTextFragment);
                    MessagePictureFragment messagePictureFragment = new MessagePictureFragment();
                    messagePictureFragment.setData(list);
                    fragments.add(messagePictureFragment);
                    findViewById(R.id.tab).setVisibility(View.VISIBLE);
                    final TextView right = (TextView) findViewById(R.id.right);
                    // The last seen promotion time is kept per user under the username followed by
                    // "lastPromotion"; 0 means none has been recorded.
                    long activityTime = PrefsUtils.getLong(MessageListActivity.this.context,
                        PrefsUtils.getString(MessageListActivity.this.context, "username", "") + "lastPromotion", 0L);
                    // The dot on the right tab shows when no time was recorded or the first
                    // promotion's beginDate is later; the cast requires the parsed beginDate to be
                    // a Double.
                    if (activityTime == 0 || ((Double) list.get(0).get("beginDate")).longValue() > activityTime) {
                        right.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Removed first so the dot is placed once, on the first layout
                                // pass where right has a measured size.
                                right.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                // With screenWidth 1080 and right 200 px wide, (1080 - 400) * 2 /
                                // 3 = 453 with integer division; adding 400 gives 853, then the
                                // public_space_value_3 size is subtracted.
                                int dotLeftMargin = (int) (AppConfig.screenWidth - 2 * right.getWidth()) * 2 / 3 + 2 * right.getWidth() - getResources().getDimensionPixelSize(R.dimen.public_space_value_3);
                                View dot = findViewById(R.id.dot);
                                dot.setVisibility(View.VISIBLE);
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dot.getLayoutParams();
                                layoutParams.leftMargin = dotLeftMargin;
                                // Centres the dot against a public_space_value_40 row and lifts it
                                // by public_space_value_2; a 120 px row with 50 px text gives 35
                                // minus that lift.
                                layoutParams.topMargin = (getResources().getDimensionPixelSize(R.dimen.public_space_value_40) - right.getHeight()) / 2 - getResources().getDimensionPixelSize(R.dimen.public_space_value_2);
                                dot.setLayoutParams(layoutParams);
                            }
                        });
                    }
                    // Opens on the second tab only when no text message has status 0 and the
                    // promotion counts as new; otherwise the pager's default tab is used.
                    if (!hasUnread && (activityTime == 0 ||
                        ((Double) list.get(0).get("beginDate")).longValue() > activityTime)) {
                        viewPagerFragment.setSelectedTab(1);
                    }
                    // Titles pair with fragments by position, so setSelectedTab(1) above picks the
                    // picture fragment.
                    viewPagerFragment.setup(fragments, new String[]{"系统消息", "最新活动"}, (TextView) findViewById(R.id.left),
                        right, (ImageView) findViewById(R.id.bottom), findViewById(R.id.weightWith));
                    transaction.add(R.id.contentView, viewPagerFragment);
                    // commitAllowingStateLoss lets the add go through even if state was saved
                    // while the request was pending; when the activity is finishing, the add is
                    // never committed.
                    if (!isFinishing())
                        transaction.commitAllowingStateLoss();
                } else {
                    // With no promotions only the text fragment is shown, and the tab row stays as
                    // laid out.
                    transaction.add(R.id.contentView, new MessageTextFragment());
                    if (!isFinishing())
                        transaction.commitAllowingStateLoss();
                }
            }

            @Override
            public void onFailure(Call<List<Map<String, Object>>> call, Throwable t) {
                super.onFailure(call, t);
                // On failure the content area stays empty and the loading dialog is dismissed.
                DialogUtils.dismiss();
            }
        });
    }

    /**
     * 切换联系客服面板
     */
    public void toggleContactPanel(boolean visibility) {
        // The background and icon switch between two drawables according to the requested state.
        hotlineButton.setBackgroundResource(visibility ? R.drawable.grey_circle : R.drawable.orange_circle);
        insideIcon.setImageResource(visibility ? R.drawable.icon_shouqi : R.drawable.icon_kefumeimei);
        // The panel animators need a measured height, so they stay null until the container has
        // been laid out; the overlay animators only need shadow.
        prepareAnimators();
        if (visibility) {
            // The overlay is made visible before it fades in. On hide, the fade-out's end listener
            // sets it INVISIBLE, and onClick reads that visibility to tell open from closed.
            shadow.setVisibility(View.VISIBLE);
            if (!showShadowAnimator.isRunning())
                showShadowAnimator.start();
        } else {
            if (!hideShadowAnimator.isRunning())
                hideShadowAnimator.start();
        }
        // The panel animates only once layout has given it a height; before that only the overlay
        // changes.
        if (hotlineContainer != null && hotlineContainer.getMeasuredHeight() > 0) {
            if (visibility) {
                hotlineContainer.setVisibility(View.VISIBLE);
                if (!showContainerSet.isRunning())
                    showContainerSet.start();
            } else {
                if (!hideContainerSet.isRunning())
                    hideContainerSet.start();
            }
        }
    }

    /**
     * 预备所需的所有动画，这些动画会在快速点击联系客服按钮时重复使用
     */
    private void prepareAnimators() {
        if (shadow != null) {
            if (showShadowAnimator == null) {
                // 淡入阴影
                showShadowAnimator = ObjectAnimator.ofFloat(shadow, "alpha", 0.0f, 0.6f);
                showShadowAnimator.setDuration(animDuration);
            }
            if (hideShadowAnimator == null) {
                // 淡出阴影
                hideShadowAnimator = ObjectAnimator.ofFloat(shadow, "alpha", 0.6f, 0.0f);
                hideShadowAnimator.setDuration(animDuration);
                hideShadowAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        shadow.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }
        if (hotlineContainer != null && hotlineContainer.getMeasuredHeight() > 0) {
            if (showContainerFade == null) {
                // 淡入联系客服面板
                showContainerFade = ObjectAnimator.ofFloat(hotlineContainer, "alpha", 0.0f, 1.0f);
                showContainerFade.setDuration(animDuration);
            }
            if (showContainerSlide == null) {
                // 上滑联系客服面板
                showContainerSlide = ObjectAnimator.ofFloat(hotlineContainer, "translationY", hotlineContainer.getMeasuredHeight(), 0.0f);
                showContainerSlide.setDuration(animDuration);
            }
            if (showContainerSet == null) {
                showContainerSet = new AnimatorSet();
                // Two play calls with no with or after clause start both animators together.
                showContainerSet.play(showContainerFade);
                showContainerSet.play(showContainerSlide);
            }
            if (hideContainerFade == null) {
                // 淡出联系客服面板
                hideContainerFade = ObjectAnimator.ofFloat(hotlineContainer, "alpha", 1.0f, 0.0f);
                hideContainerFade.setDuration(animDuration);
            }
            if (hideContainerSlide == null) {
                // 下滑联系客服面板
                hideContainerSlide = ObjectAnimator.ofFloat(hotlineContainer, "translationY", 0.0f, hotlineContainer.getMeasuredHeight());
                hideContainerSlide.setDuration(animDuration);
            }
            if (hideContainerSet == null) {
                hideContainerSet = new AnimatorSet();
                hideContainerSet.play(hideContainerFade);
                hideContainerSet.play(hideContainerSlide);
                // When the hide set ends, the panel becomes INVISIBLE and no longer receives
                // touches.
                hideContainerSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        hotlineContainer.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }
    }

    /**
     * 取消并清理所有动画
     */
    private void cancelAnimators() {
        // Single animators are cancelled and cleared only while running, so idle ones are kept for
        // reuse. Listeners are removed before cancel because cancel also fires onAnimationEnd,
        // which would otherwise switch views to INVISIBLE.
        if (hideShadowAnimator != null && hideShadowAnimator.isRunning()) {
            hideShadowAnimator.removeAllListeners();
            hideShadowAnimator.cancel();
            hideShadowAnimator = null;
        }
        if (showShadowAnimator != null && showShadowAnimator.isRunning()) {
            showShadowAnimator.removeAllListeners();
            showShadowAnimator.cancel();
            showShadowAnimator = null;
        }
        if (showContainerFade != null && showContainerFade.isRunning()) {
            showContainerFade.removeAllListeners();
            showContainerFade.cancel();
            showContainerFade = null;
        }
        if (hideContainerFade != null && hideContainerFade.isRunning()) {
            hideContainerFade.removeAllListeners();
            hideContainerFade.cancel();
            hideContainerFade = null;
        }
        if (showContainerSlide != null && showContainerSlide.isRunning()) {
            showContainerSlide.removeAllListeners();
            showContainerSlide.cancel();
            showContainerSlide = null;
        }
        if (hideContainerSlide != null && hideContainerSlide.isRunning()) {
            hideContainerSlide.removeAllListeners();
            hideContainerSlide.cancel();
            hideContainerSlide = null;
        }
        // Both sets are cancelled and cleared whenever they exist, so the next toggle rebuilds
        // them from the animator fields that remain.
        if (showContainerSet != null) {
            showContainerSet.removeAllListeners();
            showContainerSet.cancel();
            showContainerSet = null;
        }
        if (hideContainerSet != null) {
            hideContainerSet.removeAllListeners();
            hideContainerSet.cancel();
            hideContainerSet = null;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.message_contact_hotline:
            case R.id.message_contact_hotline_button:
            case R.id.inside_icon:
                // The overlay's visibility is the open state: INVISIBLE opens the panel, and any
                // other value, including VISIBLE during the fade-out, closes it.
                if (shadow.getVisibility() == View.INVISIBLE)
                    toggleContactPanel(true);
                else
                    toggleContactPanel(false);
                break;
            case R.id.hotline:
                try {
                    // ACTION_DIAL only fills in the dialer and needs no call permission; a device
                    // without a dialer raises ActivityNotFoundException, which is caught.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    Uri data = Uri.parse("tel:01234567890");
                    intent.setData(data);
                    startActivity(intent);
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.weiXinId:
                // Copies only while the view is enabled. The view is then disabled, and message 1,
                // due after 3000 ms, re-enables it.
                if (weixinIdText.isEnabled()) {
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboardManager.setText("example_wechat_id");
                    showMessage(getResources().getString(R.string.copy_success));
                }
                weixinIdText.setEnabled(false);
                enableHandler.sendEmptyMessageDelayed(1, 3000);
                break;
            case R.id.barcode:
            case R.id.scanWeiXin:
                // Both entries use barcodeImage's enabled state as their shared cooldown.
                if (barcodeImage.isEnabled()) {
                    if (permissionHelper == null)
                        permissionHelper = new PermissionHelper(this);
                    // Without WRITE_EXTERNAL_STORAGE the permission is requested and the save
                    // continues in onRequestPermissionsResult.
                    if (!permissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissionRequestCode, "文件读写");
                        return;
                    }
                    try {
                        // On success the image view is disabled and message 0 re-enables it after
                        // 3000 ms; any exception from decoding or saving shows the failure text
                        // instead.
                        AppUtils.saveBitmap(this, BitmapFactory.decodeResource(getResources(),
                            R.drawable.img_fasongerweima));
                        barcodeImage.setEnabled(false);
                        enableHandler.sendEmptyMessageDelayed(0, 3000);
                        showMessage(getResources().getString(R.string.save_to_phone_success));
                    } catch (Exception e) {
                        showMessage(getResources().getString(R.string.save_to_phone_failed));
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case permissionRequestCode:
                // Repeats the save from onClick. An empty grantResults array, as after an
                // interrupted request, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        AppUtils.saveBitmap(this, BitmapFactory.decodeResource(getResources(),
                            R.drawable.img_fasongerweima));
                        barcodeImage.setEnabled(false);
                        enableHandler.sendEmptyMessageDelayed(0, 3000);
                        showMessage(getResources().getString(R.string.save_to_phone_success));
                    } catch (Exception e) {
                        showMessage(getResources().getString(R.string.save_to_phone_failed));
                    }
                } else {
                    if (permissionHelper == null)
                        permissionHelper = new PermissionHelper(this);
                    permissionHelper.showPermissionDenied("文件读写");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Created in initContent and runs on that thread's looper. Message 0 re-enables barcodeImage
     * and message 1 re-enables weixinIdText, reading the fields as they are when the message runs.
     */
    private class EnableHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (this == null)
                return;
            switch (msg.what) {
                case 0:
                    if (barcodeImage != null)
                        barcodeImage.setEnabled(true);
                    break;
                case 1:
                    if (weixinIdText != null)
                        weixinIdText.setEnabled(true);
                    break;
            }
        }
    }
}
