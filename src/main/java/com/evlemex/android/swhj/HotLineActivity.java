/*
 * Shows a support contact screen with a dial link, a copyable WeChat id and a barcode image that
 * can be saved to the gallery. setupViews styles three strings with spans and sends the clicks of
 * all four views to the one onClick. Copying and saving each disable their view and post a delayed
 * message (what 1 or 0) to the static HotLineHandler, which re-enables the view after 3000 ms
 * through a weak reference. Saving needs WRITE_EXTERNAL_STORAGE; when it is missing, the request
 * goes out with code 13, and onRequestPermissionsResult repeats the same save on grant or shows a
 * denial tip.
 */
package com.evlemex.android.swhj;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.PermissionHelper;

import java.lang.ref.WeakReference;

public class HotLineActivity extends UmengActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private TextView titleView;
    private TextView hotlineView;
    /**
     * Reached by the static handler through its weak reference to this activity.
     */
    private TextView weiXinIdView;
    private ImageView barcodeView;
    private TextView scanWeiXinView;

    /**
     * Null until a barcode or scan tap, or a denied permission result, creates it.
     */
    private PermissionHelper permissionHelper;
    /**
     * Because this is a final field set from a constant, it is a compile-time constant and can
     * serve as the case label in onRequestPermissionsResult, matching the code sent from onClick.
     */
    private final int permissionRequestCode = 13;

    /**
     * Re-enables the barcode (what == 0) or the WeChat id view (what == 1) after a delay.
     */
    private static class HotLineHandler extends Handler {
        /**
         * A delayed message may sit in the queue for up to 3000 ms. The weak reference keeps it
         * from holding a finished activity alive; once the reference is cleared, messages are
         * ignored.
         */
        WeakReference<HotLineActivity> activityRef;

        public HotLineHandler(HotLineActivity act) {
            activityRef = new WeakReference<HotLineActivity>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            HotLineActivity activity = activityRef.get();
            if(activity != null) {
                switch(msg.what) {
                    case 0:
                        if(activity.barcodeView != null) {
                            activity.barcodeView.setEnabled(true);
                        }
                        break;
                    case 1:
                        if(activity.weiXinIdView != null) {
                            activity.weiXinIdView.setEnabled(true);
                        }
                        break;
                }
            }
        }
    }
    
    /**
     * The no-argument Handler constructor binds to the looper of the thread that builds the
     * activity, so the re-enable calls run on that thread.
     */
    private final HotLineHandler handler = new HotLineHandler(this);

    @Override
    void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_hotline);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.title);
        toolbar.setTitle("");

        titleView.setText(getString(R.string.hotline));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Must run after setContentView, because it looks up views in that layout.
        setupViews();
    }

    @Override
    void initData() {

    }

    @Override
    void initEvents() {

    }

    private void setupViews() {
        weiXinIdView = (TextView) findViewById(R.id.weiXinId);
        scanWeiXinView = (TextView) findViewById(R.id.scanWeiXin);
        hotlineView = (TextView) findViewById(R.id.hotline);
        barcodeView = (ImageView) findViewById(R.id.barcode);

        SpannableString spScanWeiXin = new SpannableString(getString(R.string.scanWeiXin));
        // Colours characters 1 to 5 orange (the end index 6 is exclusive). The ranges are fixed
        // against the string resource, and setSpan throws if the text is shorter than an end
        // index.
        spScanWeiXin.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 1, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        scanWeiXinView.setText(spScanWeiXin);

        SpannableString spHotLine = new SpannableString(getString(R.string.hotline_contact));
        // Underlines characters 5 to 12 of the contact text.
        spHotLine.setSpan(new UnderlineSpan(), 5, 13, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        hotlineView.setText(spHotLine);

        SpannableString spWeiXinId = new SpannableString(getString(R.string.hotline_weixinid));
        // Colours characters 20 to 23; the next line underlines only 21 and 22 inside that range.
        spWeiXinId.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 20, 24, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spWeiXinId.setSpan(new UnderlineSpan(), 21, 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        weiXinIdView.setText(spWeiXinId);

        hotlineView.setOnClickListener(this);
        weiXinIdView.setOnClickListener(this);
        barcodeView.setOnClickListener(this);
        scanWeiXinView.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hotline:
                try {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // ACTION_DIAL only opens the dialer with the number filled in and places no
                    // call. Any failure is printed and gives the user no feedback.
                    intent.setData(Uri.parse("tel:01234567890"));
                    startActivity(intent);
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.weiXinId:
                // Copying happens only while the view is enabled.
                if(weiXinIdView.isEnabled()) {
                    ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setText("ExampleWeChatId");
                    showToast(getResources().getString(R.string.copy_success));
                }
                // Each tap disables the view again and queues another re-enable 3000 ms later.
                weiXinIdView.setEnabled(false);
                handler.sendEmptyMessageDelayed(1, 3000);

                break;
            case R.id.scanWeiXin:
            case R.id.barcode:
                if(barcodeView.isEnabled() || permissionHelper == null) {
                    // The helper is made on an enabled tap, or whenever it does not exist yet.
                    permissionHelper = new PermissionHelper(context);
                }

                // When permission is missing, the request is sent with code 13 and the save
                // happens later in onRequestPermissionsResult, not here.
                if (!permissionHelper.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissionRequestCode, "文件读写");
                } else {
                    try {
                        // Any exception from decoding or saving shows the failure toast and leaves
                        // the barcode enabled. On success it is disabled until message 0 arrives
                        // 3000 ms later.
                        AppUtils.saveImageToGallery(this, BitmapFactory.decodeResource(getResources(), R.drawable.img_fasongerweima));
                        barcodeView.setEnabled(false);
                        handler.sendEmptyMessageDelayed(0, 3000);
                        showToast(getResources().getString(R.string.save_to_phone_success));
                    } catch (Exception e) {
                        showToast(getResources().getString(R.string.save_to_phone_failed));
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
                // An empty result array counts as denied. Only the first entry is checked, because
                // a single permission was requested.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        // Repeats the save steps from onClick; the two copies should be kept
                        // alike.
                        AppUtils.saveImageToGallery(this, BitmapFactory.decodeResource(getResources(), R.drawable.img_fasongerweima));
                        barcodeView.setEnabled(false);
                        handler.sendEmptyMessageDelayed(0, 3000);
                        showToast(getResources().getString(R.string.save_to_phone_success));
                    } catch (Exception e) {
                        showToast(getResources().getString(R.string.save_to_phone_failed));
                    }
                } else {
                    // Makes sure a helper exists before the denial tip is shown.
                    if (permissionHelper == null) {
                        permissionHelper = new PermissionHelper(context);
                    }
                    permissionHelper.showPermissionDeniedTip("文件读写");
                }
                break;
            default:
                break;
        }
    }
}
