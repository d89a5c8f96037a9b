/*
 * Runs identity checks along two routes. In the automatic route, an id-card scan and a
 * face-liveness result are uploaded through uploadAuthPics. In the manual route, a hand-held id
 * photo and a selfie are uploaded separately. Camera and picker results arrive in
 * onActivityResult, which either uploads at once or passes image files to worker threads; these
 * re-save the files and signal the main-thread handler with a message code, and the handler
 * updates previews or starts the manual uploads. On a fresh start, loadAuthStatus fetches server
 * status, downloads already submitted images for preview and then chains into loadIdentityInfo.
 * Server statuses become label text, icons and four pass flags, each commit button acts only when
 * both flags of its route are set, and retry and tap counters with a one-day reset window live in
 * shared preferences.
 */
package com.evlemex.android.swhj;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlemex.android.swhj.callback.ActionCallback;
import com.evlemex.android.swhj.callback.SelectCallback;
import com.evlemex.android.swhj.dto.CommonResponse;
import com.evlemex.android.swhj.dto.NameAndIdentifyResponse;
import com.evlemex.android.swhj.dto.PicResponse;
import com.evlemex.android.swhj.dto.PicStatusInfo;
import com.evlemex.android.swhj.dto.UIAction;
import com.evlemex.android.swhj.dto.UploadAuthPicResponse;
import com.evlemex.android.swhj.task.ApiService;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PermissionHelper;
import com.evlemex.android.swhj.utils.PrefsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import library.widget.TipHelper;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as the click listener for every tappable view that initViews registers. The context field
 * and showToast are not declared here and come from UmengActivity, along with the initViews,
 * onPageStart and onPageEnd hooks overridden below.
 */
public class FaceAuthActivity extends UmengActivity implements View.OnClickListener {
    /**
     * Set as the support action bar in initViews, so its up arrow reaches onOptionsItemSelected as
     * android.R.id.home.
     */
    Toolbar toolbar;
    /**
     * Hidden in initViews, so the page title is shown through nameText instead.
     */
    TextView titleView;
    /**
     * Always shows the fixed heading set in initViews; the "name" value saved in
     * onSaveInstanceState is not read back into it.
     */
    TextView nameText;
    /**
     * Shows the masked name and card number from loadIdentityInfo, or the text restored from the
     * saved bundle; on any lookup failure it is made invisible rather than cleared.
     */
    TextView identifyText;

    /**
     * Their backgrounds are switched between the enabled and disabled drawables by
     * setAutoSubmitState and setManualSubmitState. The click handlers check the pass flags
     * themselves, so the drawable only reflects the state and does not block taps.
     */
    Button commitButton, manualCommitButton;

    /**
     * Act as a two-tab toggle; tapping the tab that is not active calls switchToAuto or
     * switchToManual, and tapping the active one does nothing.
     */
    RelativeLayout personLayout, autoLayout;

    /**
     * false -- auto
     * true -- person
     */
    boolean manualMode;

    /**
     * Tab captions whose colours are swapped between green and white by the two switch methods to
     * mark the active route.
     */
    TextView autoText, personText;
    /**
     * Status labels for the four upload steps: face and id for the automatic route, faceManual and
     * idManual for the manual route. Every status response or upload result rewrites the label and
     * the matching icon together.
     */
    TextView faceSubmitText, idSubmitText, faceManualSubmitText, idManualSubmitText;
    /**
     * Icons paired one-to-one with the status labels above: a submit icon for 前往提交, a submitted
     * icon for 已提交, and a success icon for the passed states.
     */
    ImageView faceSubmitIcon, idSubmitIcon, faceManualSubmitIcon, idManualSubmitIcon;

    /**
     * Preview slots. Each holds either a placeholder drawable or a bitmap decoded from one of the
     * four path fields below, and each is also a click target that starts the matching capture.
     */
    ImageView identifyImage, faceImage, faceManualImage, idManualImage;

    /**
     * Local file of the manual selfie shown in faceManualImage. It is written by the status
     * download thread before message 3 is sent, and by uploadSelfiePhoto after a successful
     * upload.
     */
    private String selfiePath;//手持自拍
    /**
     * Local file shown in faceImage for the automatic route. It comes from the downloaded face
     * image or from the last entry (the env image) of a face upload list, and it is saved across
     * recreation.
     */
    private String facePath;
    /**
     * Local file shown in identifyImage. It is saved in onSaveInstanceState, and
     * onRequestPermissionsResult checks it when deciding whether the status must be reloaded from
     * the server.
     */
    private String idcardPath;//身份证
    /**
     * Local file of the manual id photo, previewed in idManualImage through handler message 2 or
     * after uploadIdcardPhoto succeeds.
     */
    private String selfieIdcardPath;//手动服务识别身份证

    /**
     * Request code for TakePhotoActivity. Its result carries the picked file path under the extra
     * "path" and is handled by the worker thread that ends in handler message 5.
     */
    final int photoRequestCode = 200;

    /**
     * Permission request codes matched in onRequestPermissionsResult. A camera grant chains into
     * the storage request when storage permission is still missing.
     */
    private final int cameraRequestCode = 12;
    private final int storageRequestCode = 13;

    /**
     * Created in initViews before any click can reach onClick, which calls it without a null
     * check.
     */
    PermissionHelper permissionHelper;
    /**
     * Gate for startFaceCapture, which refuses face capture with a prompt until this is true. It
     * turns true when an id-card image is shown, or whenever setAutoSubmitState receives true as
     * its first argument. It is cleared only by the id-card failure branches of uploadAuthPics.
     */
    boolean hasIdcardImage = false;
    /**
     * Pass flags for each route, written only through setAutoSubmitState and setManualSubmitState.
     * btnCommit needs both automatic flags and btnManualCommit needs both manual flags. None of
     * them is saved across recreation.
     */
    boolean faceAuthPassed = false, idcardAuthPassed = false, idcardManualPassed = false, faceManualPassed = false;

    /**
     * Set at the top of startIdcardCapture and startFaceCapture, before the permission checks, so
     * it reflects the last tapped slot even when a permission prompt interrupts that tap.
     */
    int captureType = 0;//0 -- idcard  1 -- face

    /**
     * Events built by AppUtils.buildAction from the screen key, a flag value and a label. They are
     * kept in memory and sent as one batch from onDestroy.
     */
    ArrayList<UIAction> actionLog = new ArrayList<>();

    /**
     * Closes the loading dialog on the main thread, for an upload thread whose photo file is missing.
     */
    final Runnable dismissLoadingTask = new Runnable() {
        @Override
        public void run() {
            DialogUtils.dismissLoading();
        }
    };

    /**
     * The handler is created as a field on the main thread, so its default constructor binds it to
     * the main looper and worker threads can hand UI work to it. Message codes: 0 shows the auto
     * id preview, 1 the auto face preview, 2 the manual id preview and 3 the manual selfie
     * preview. Code 4 starts uploadSelfiePhoto on the fixed selfphoto.jpg, and code 5 starts
     * uploadIdcardPhoto with the saved path carried in msg.obj.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs first for every code, so each preview download that finishes closes the spinner
            // even if other downloads started by loadAuthStatus are still running. Codes 4 and 5
            // then open a new spinner inside their upload methods.
            DialogUtils.dismissLoading();
            if (msg.what == 0) {
                //idcard
                if (!TextUtils.isEmpty(idcardPath)) {
                    // An empty idcardPath skips this block, leaving the placeholder in place and
                    // hasIdcardImage unchanged.
                    Bitmap bitmap = null;
                    BitmapDrawable bd;
                    bitmap = BitmapFactory.decodeFile(idcardPath);
                    bd = new BitmapDrawable(bitmap);
                    identifyImage.setImageDrawable(bd);
                    hasIdcardImage = true;
                }
            } else if (msg.what == 1) {
                //face
                if (msg.arg1 == 1) {
                    // With arg1 equal to 1, the id-card image is shown and the face slot goes back
                    // to its placeholder. Any other arg1, including the 0 set by loadAuthStatus,
                    // shows facePath in the face slot.
                    if (!TextUtils.isEmpty(idcardPath)) {
                        Bitmap bitmap = null;
                        BitmapDrawable bd;
                        bitmap = BitmapFactory.decodeFile(idcardPath);
                        bd = new BitmapDrawable(bitmap);
                        identifyImage.setImageDrawable(bd);
                        hasIdcardImage = true;
                        faceImage.setImageResource(R.drawable.ic_identityau_face_n);
                    }
                } else {
                    if (!TextUtils.isEmpty(facePath)) {
                        Bitmap bitmap = null;
                        BitmapDrawable bd;
                        bitmap = BitmapFactory.decodeFile(facePath);
                        bd = new BitmapDrawable(bitmap);
                        faceImage.setImageDrawable(bd);
                    }
                }
            } else if (msg.what == 2) {
                //手动服务 id
                if (!TextUtils.isEmpty(selfieIdcardPath)){
                    // The path was written by the download thread just before message 2 was sent,
                    // so it is read here only after the save has returned.
                    Bitmap bitmap = null;
                    BitmapDrawable bd;
                    bitmap = BitmapFactory.decodeFile(selfieIdcardPath);
                    bd = new BitmapDrawable(bitmap);
                    idManualImage.setImageDrawable(bd);
                }
            } else if (msg.what == 3) {
                //手动服务 face
                if (!TextUtils.isEmpty(selfiePath)){
                    // Like code 2, but for the manual selfie slot, filled after the selfie
                    // download in loadAuthStatus.
                    Bitmap bitmap = null;
                    BitmapDrawable bd;
                    bitmap = BitmapFactory.decodeFile(selfiePath);
                    bd = new BitmapDrawable(bitmap);
                    faceManualImage.setImageDrawable(bd);
                }
            } else if (msg.what == 4) {
                //upload photo
                uploadSelfiePhoto();
            } else if (msg.what == 5) {
                //上传身份证
                uploadIdcardPhoto((String)msg.obj);
            }
        }
    };

    /**
     * Binds every view and listener before any state branch runs, because both the bundle restore
     * and loadAuthStatus write into these views.
     */
    @Override
    void initViews(Bundle bundle) {
        setContentView(R.layout.face_auth_layout);
        // The screen-open event is logged first, so actionLog holds at least one entry whenever
        // this method has run, and onDestroy will report it.
        actionLog.add(AppUtils.buildAction("loanIdentityCtrl", "", "init"));
        permissionHelper = new PermissionHelper(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.title);
        toolbar.setTitle("");
        titleView.setVisibility(View.GONE);
        // Shows the authentication header block and turns the right-hand toolbar text into a link
        // to the hotline screen.
        findViewById(R.id.authLayout).setVisibility(View.VISIBLE);
        TextView rightTv = (TextView) findViewById(R.id.rightTv);
        rightTv.setText(getResources().getString(R.string.hotline));
        rightTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, HotLineActivity.class));
            }
        });

        // The toolbar must be installed before getSupportActionBar is used. The up arrow enabled
        // here is handled as android.R.id.home in onOptionsItemSelected.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        idManualSubmitText = (TextView) findViewById(R.id.idManualSubmit);
        faceManualSubmitText = (TextView) findViewById(R.id.faceManualSubmit);
        idManualSubmitIcon = (ImageView) findViewById(R.id.idManualSubmitImg);
        faceManualSubmitIcon = (ImageView) findViewById(R.id.faceManualSubmitImg);

        manualCommitButton = (Button) findViewById(R.id.btnManualCommit);
        commitButton = (Button) findViewById(R.id.btnCommit);
        autoLayout = (RelativeLayout) findViewById(R.id.autoLayout);
        personLayout = (RelativeLayout) findViewById(R.id.personLayout);

        autoText = (TextView) findViewById(R.id.autoTv);
        personText = (TextView) findViewById(R.id.personTv);

        faceManualImage = (ImageView) findViewById(R.id.identifyFaceManualImg);
        idManualImage = (ImageView) findViewById(R.id.identifyManualImg);
        identifyImage = (ImageView) findViewById(R.id.identifyImg);
        faceImage = (ImageView) findViewById(R.id.identifyFaceImg);

        faceSubmitText = (TextView) findViewById(R.id.faceSubmit);
        idSubmitText = (TextView) findViewById(R.id.idSubmit);
        idSubmitIcon = (ImageView) findViewById(R.id.idSubmitImg);
        faceSubmitIcon = (ImageView) findViewById(R.id.faceSubmitImg);

        nameText = (TextView) findViewById(R.id.tvTitle);
        identifyText = (TextView) findViewById(R.id.tvIdentify);

        // The heading is fixed text; it is not taken from the saved bundle.
        nameText.setText("身份认证");

        // All eight views send their taps to onClick below, which branches on the view id.
        idManualImage.setOnClickListener(this);
        faceManualImage.setOnClickListener(this);
        autoLayout.setOnClickListener(this);
        personLayout.setOnClickListener(this);
        identifyImage.setOnClickListener(this);
        faceImage.setOnClickListener(this);
        manualCommitButton.setOnClickListener(this);
        commitButton.setOnClickListener(this);

        // A non-null bundle is treated as saved state: previews, the masked identity text and the
        // last upload path list are restored from the keys written by onSaveInstanceState, and no
        // request is made. A null bundle fetches status from the server.
        if (bundle != null) {
            // Each restore runs only while its field is still empty, so a path already set is not
            // replaced by the saved one.
            if (TextUtils.isEmpty(idcardPath)) {
                idcardPath = bundle.getString("idcardPath");

                Bitmap bitmap = null;
                BitmapDrawable bd;
                bitmap = BitmapFactory.decodeFile(idcardPath);
                bd = new BitmapDrawable(bitmap);
                identifyImage.setImageDrawable(bd);
                // hasIdcardImage follows whether a saved id-card path exists, so face capture is
                // unlocked again after recreation without a server round trip.
                hasIdcardImage = !TextUtils.isEmpty(idcardPath);
            }
            if (TextUtils.isEmpty(facePath)) {
                facePath = bundle.getString("facePath");

                Bitmap bitmap = null;
                BitmapDrawable bd;
                bitmap = BitmapFactory.decodeFile(facePath);
                bd = new BitmapDrawable(bitmap);
                faceImage.setImageDrawable(bd);
            }
            // Only the masked identity text comes back. The submit labels, icons and pass flags
            // are not in the bundle and keep their layout defaults until a new upload or status
            // load sets them.
            identifyText.setText(bundle.getString("identify"));
            // pathList is declared below this method, but its initializer runs at construction, so
            // this assignment replaces the empty list created there.
            pathList = bundle.getStringArrayList("pathArrList");
        } else {
            // Fresh start: fetches server-side status, which then chains into loadIdentityInfo for
            // the masked identity line.
            loadAuthStatus();
        }
    }

    /**
     * Paths of the most recent uploadAuthPics call. They are stored before the request goes out
     * and written to the bundle in onSaveInstanceState.
     */
    ArrayList<String> pathList = new ArrayList<>();

    /**
     * Both page hooks are empty, so this screen adds no work at page start or end.
     */
    @Override
    void onPageStart() {

    }

    @Override
    void onPageEnd() {

    }

    /**
     * Dispatches on the request code. Codes 101 and the non-"ok" case of 98 parse a face-liveness
     * JSON result. Codes 200 and 110 re-save a captured image on a worker thread before uploading
     * it. Code 99 saves raw id-card bytes and uploads them at once. Codes 98 and 99 require
     * RESULT_OK in the outer test, while 200 and 110 check it inside their branch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101 && Activity.RESULT_OK == resultCode) {
            // The "result" extra is a JSON object string with a "result" message; on success it
            // also holds an "imgs" array and the "best", "env" and "delta" strings read below.
            String result = data.getStringExtra("result");
            int faceFailedTimes = 0;
            Intent intent = new Intent(this, FaceResultActivity.class);
            try {
                JSONObject jsonObject = new JSONObject(result);
                String resultMsg = jsonObject.optString("result");
                // Only the exact message 验证成功 counts as success. Any other text, including the
                // empty string that optString returns for a missing key, takes the failure branch.
                if (resultMsg.equals("验证成功")) {
                    //成功
                    JSONArray array = jsonObject.optJSONArray("imgs");
                    intent.putExtra("success", true);
                    // Builds the list in the order uploadAuthPics expects for a face set: every
                    // action image first, then best, then env. For example, two entries in imgs
                    // give four paths: indices 0 and 1 are action images, 2 is best and 3 is env.
                    ArrayList<String> list = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        list.add(array.optString(i));
                    }
                    list.add(jsonObject.optString("best"));
                    list.add(jsonObject.optString("env"));
                    // The upload is queued asynchronously while the result screen below is
                    // started, so its response dialog arrives independently of that screen.
                    uploadAuthPics("face", jsonObject.optString("delta"), list, "action-");
                } else {
                    //失败
                    intent.putExtra("success", false);
                    //失败次数
                    PrefsUtils.putInt(context, "face_failed_times", PrefsUtils.getInt(context,"face_failed_times", 0) + 1);
                }
                // face_failed_times has already been raised for a failure at this point, so
                // failedTimes includes the current attempt. face_failed_twice_time marks the start
                // of a one-day window opened by the second failure.
                long failedTwiceTime = PrefsUtils.getLong(context, "face_failed_twice_time", 0);
                int failedTimes = PrefsUtils.getInt(context, "face_failed_times", 0);
                //是否失败两次以上
                if (failedTwiceTime != 0) {
                    // Integer division by the milliseconds in a day gives whole elapsed days. For
                    // example, 23 hours gives 0 and keeps the window, while 25 hours gives 1 and
                    // clears both keys, leaving faceFailedTimes at 0.
                    if ((System.currentTimeMillis() - failedTwiceTime) / (24 * 60 * 60 * 1000) >= 1) {
                        PrefsUtils.putLong(context, "face_failed_twice_time", 0l);
                        PrefsUtils.putInt(context, "face_failed_times", 0);
                    } else {
                        // still within one day of the second failure
                        faceFailedTimes = 2;
                    }
                } else {
                    // The timestamp is written only when the count is exactly 2. Trace: the first
                    // failure passes 1. The second passes 2 and stamps now. Any failure within a
                    // day of that stamp passes 2 from the branch above, even though the stored
                    // count keeps rising. After a full day both keys reset and 0 is passed.
                    if (failedTimes == 2) {
                        PrefsUtils.putLong(context, "face_failed_twice_time", System.currentTimeMillis());
                        faceFailedTimes = failedTimes;
                    } else {
                        //两次以内
                        faceFailedTimes = failedTimes;
                    }
                }
                // The result screen is started with code 98, so its reply returns to the 98 branch
                // of this method.
                intent.putExtra("faceFailedTimes", faceFailedTimes);
                startActivityForResult(intent, 98);
            } catch (JSONException e) {
                // A string that cannot be parsed stops at the JSONObject constructor, before any
                // counter changes, and no result screen is opened.
                e.printStackTrace();
            }
        } else if (requestCode == photoRequestCode) {
            //copy photo
            if (resultCode == Activity.RESULT_OK) {
                // Network is checked before the thread starts. When offline, only a tip is shown
                // and the picked photo is not kept, so the user must pick it again.
                if (!AppUtils.isNetworkAvailable(context)) {
                    DialogUtils.showTip(context, "网络不可用", "确定", "", 0, 0, false, null, null);
                } else {
                    // The spinner opened here is closed either by handler message 5, which then
                    // opens the upload spinner, or by dismissLoadingTask when the file is missing.
                    DialogUtils.showLoading(context, "上传中...");
                    // Loading and saving the image run off the main thread. The re-saved path goes
                    // back through handler code 5, and only the loading dialog is closed when the
                    // picked file does not exist.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String filePath = data.getStringExtra("path");
                            File file = new File(filePath);
                            // The picked image is loaded and written under /lendapp/photo/ with
                            // the base name selfidphoto, and this returned path, not the picked
                            // one, is what gets uploaded.
                            String idphotoPath = AppUtils.saveImage(AppUtils.loadImage(file.toString()), Environment.getExternalStorageDirectory() + "/lendapp/photo/",
                                    "selfidphoto");
                            // Existence is tested on the picked file after the load and save above
                            // have already run.
                            if (file.exists()) {
                                Message msg = handler.obtainMessage();
                                msg.what = 5;
                                msg.obj = idphotoPath;
                                handler.sendMessage(msg);
                            } else {
                                handler.post(dismissLoadingTask);
                            }
                        }
                    }).start();
                }
            }
        } else if (requestCode == 110) {
            //copy photo
            if (resultCode == Activity.RESULT_OK) {
                // Camera result for the manual selfie. The camera was told in onClick to write
                // selfphoto.jpg directly, so nothing is read from data here.
                if (!AppUtils.isNetworkAvailable(context)) {
                    DialogUtils.showTip(context, "网络不可用", "确定", "", 0, 0, false, null, null);
                } else {
                    DialogUtils.showLoading(context, "上传中...");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Fixed location matching the EXTRA_OUTPUT file chosen in onClick and
                            // the file that uploadSelfiePhoto reads.
                            File file = new File(Environment.getExternalStorageDirectory() + "/lendapp/photo/selfphoto.jpg");
                            // Re-saved under the base name selfphoto in the same folder. Message 4
                            // then uploads the fixed selfphoto.jpg rather than the returned path.
                            String facePhotoPath = AppUtils.saveImage(AppUtils.loadImage(file.toString()), Environment.getExternalStorageDirectory() + "/lendapp/photo/",
                                    "selfphoto");
                            if (file.exists()) {
                                handler.sendEmptyMessage(4);
                            } else {
                                handler.post(dismissLoadingTask);
                            }
                        }
                    }).start();
                }
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 99) {
            // The id-card scan arrives as raw bytes under "idcardImg"; a missing extra leaves this
            // branch without any visible effect.
            byte[] bytes = data.getByteArrayExtra("idcardImg");
            if (bytes != null) {
                // Writing the file needs storage permission. Without it only a tip is shown and
                // the scanned bytes are dropped, so the scan must be repeated after the grant.
                if (!permissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    //申请文件读取授权
                    TipHelper.show(this, "请打开文件读写权限后重试", null);
                } else {
                    // The bytes are written under /lendapp/photo/ with the base name idcard,
                    // separate from the idcrad name used for downloaded status images.
                    String path = AppUtils.saveImageBytes(bytes, Environment.getExternalStorageDirectory() + "/lendapp/photo/", "idcard").toString();
                    ArrayList<String> paths = new ArrayList<String>();
                    paths.add(path);
                    // A one-element list makes uploadAuthPics take its id-card branch, where the
                    // "action-" prefix goes in front of the file name and delta is sent empty.
                    uploadAuthPics("idcard", "", paths, "action-");
                }
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 98) {
            // Reply from FaceResultActivity. The plain string "ok" sends the stored selfphoto.jpg
            // through the selfie upload; any other value is treated as a new liveness JSON result.
            String result = data.getStringExtra("result");
            if (result.equals("ok")) {
                if (!AppUtils.isNetworkAvailable(context)) {
                    DialogUtils.showTip(context, "网络不可用", "确定", "", 0, 0, false, null, null);
                } else {
                    DialogUtils.showLoading(context, "上传中...");
                    // Same re-save and message-4 path as the 110 branch, applied to the selfie
                    // file already on disk.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            File file = new File(Environment.getExternalStorageDirectory() + "/lendapp/photo/selfphoto.jpg");
                            String facePhotoPath = AppUtils.saveImage(AppUtils.loadImage(file.toString()), Environment.getExternalStorageDirectory() + "/lendapp/photo/",
                                    "selfphoto");
                            if (file.exists()) {
                                handler.sendEmptyMessage(4);
                            } else {
                                handler.post(dismissLoadingTask);
                            }
                        }
                    }).start();
                }
            } else {
                // Same success and failure parsing as the 101 branch, but the result screen
                // receives a boolean faceFailedTwice in addition to the raw count.
                Intent intent = new Intent(this, FaceResultActivity.class);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String resultMsg = jsonObject.optString("result");
                    if (resultMsg.equals("验证成功")) {
                        //成功
                        JSONArray array = jsonObject.optJSONArray("imgs");
                        intent.putExtra("success", true);
                        ArrayList<String> list = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            list.add(array.optString(i));
                        }
                        list.add(jsonObject.optString("best"));
                        list.add(jsonObject.optString("env"));
                        uploadAuthPics("face", jsonObject.optString("delta"), list, "action-");
                    } else {
                        //失败
                        intent.putExtra("success", false);
                        //失败次数
                        PrefsUtils.putInt(context, "face_failed_times", PrefsUtils.getInt(context,"face_failed_times", 0) + 1);
                    }
                    // The stamp is read once here, and the same local value is reused by the check
                    // at the end, even after the keys are reset or newly stamped below.
                    long failedTwiceTime = PrefsUtils.getLong(context, "face_failed_twice_time", 0);
                    //是否失败两次以上
                    if (failedTwiceTime != 0) {
                        // With a stamp at least a full day old, both keys are cleared and
                        // faceFailedTwice is set to false. A younger stamp is left for the check
                        // below.
                        if ((System.currentTimeMillis() - failedTwiceTime) / (24 * 60 * 60 * 1000) >= 1) {
                            PrefsUtils.putLong(context, "face_failed_twice_time", 0l);
                            PrefsUtils.putInt(context, "face_failed_times", 0);
                            intent.putExtra("faceFailedTwice", false);
                        }
                    } else {
                        int failedTimes = PrefsUtils.getInt(context, "face_failed_times", 0);
                        if (failedTimes == 2) {
                            PrefsUtils.putLong(context, "face_failed_twice_time", System.currentTimeMillis());
                        }
                        // With no window running, true is passed once the stored count reaches 2
                        // or more. The stamp itself is written only at exactly 2, so the first
                        // time the count reaches 2 both happen together.
                        intent.putExtra("faceFailedTwice", failedTimes >= 2);
                    }
                    // Forces the flag to true while the locally read stamp is under a day old.
                    // With no stamp the local value is 0, so the elapsed days count from the epoch
                    // and the test is false. After a reset above, the old stamp is already a day
                    // or more old, so the test is false there too.
                    if ((System.currentTimeMillis() - failedTwiceTime) / (24 * 60 * 60 * 1000) < 1) {
                        intent.putExtra("faceFailedTwice", true);
                    }
                    // Sends the raw stored count, which is 0 after a reset and otherwise can grow
                    // past 2.
                    intent.putExtra("faceFailedTimes", PrefsUtils.getInt(context, "face_failed_times", 0));
                    // Reopens the result screen with code 98, so the user can keep retrying until
                    // the screen answers "ok".
                    startActivityForResult(intent, 98);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uploads one automatic-route submission as multipart images plus type, delta and the stored
     * username, then maps the returned status onto labels, previews and pass flags. The list size
     * picks the branch: more than one path means a face set whose last two entries are best and
     * env, and exactly one means an id card. An empty list reaches paths.get(0) and throws.
     */
    void uploadAuthPics(final String type, String delta, final ArrayList<String> paths, String prefix) {
        if (!AppUtils.isNetworkAvailable(context)) {
            DialogUtils.showTip(context, "网络不可用", "确定", "", 0, 0, false, null, null);
        } else {
            DialogUtils.showLoading(context, "上传中...");
            // Stored before the request is sent, so onSaveInstanceState keeps the attempted paths
            // whether or not the upload succeeds.
            this.pathList = paths;
            // The token is read from the "cbtk" preference with an empty default and handed to
            // createApiService with the formatted API host.
            final String token = PrefsUtils.getString(context, "cbtk", "");

            ApiService apiService = AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost),
                    token);

            // Keys are part names, so two files whose prefixed names match collapse into one
            // entry, and the later file replaces the earlier.
            Map<String, RequestBody> images = new HashMap<>();
            // With exactly two paths the loop below runs zero times and only best and env are
            // sent.
            if (paths.size() > 1) {
                //人脸
                for (int i = 0; i < paths.size() - 2; i++) {
                    // The loop stops two short of the end so best and env are not also sent as
                    // action images. For example, five paths send indices 0 to 2 with the prefix,
                    // index 3 as best- and index 4 as env-.
                    File file = new File(paths.get(i));
                    RequestBody body = RequestBody.create(MediaType.parse("image/*"), file);
                    // The key closes the part's name value and appends a filename attribute, so
                    // the server receives the prefixed file name as the uploaded file name.
                    images.put("file\"; filename=\"" + prefix + file.getName(), body);
                }
                // best and env always carry their own fixed prefixes; the prefix argument applies
                // only to action images and to a lone id-card file.
                File best = new File(paths.get(paths.size() - 2));
                RequestBody bestBody = RequestBody.create(MediaType.parse("image/*"), best);
                images.put("file\"; filename=\"" + "best-" + best.getName(), bestBody);
                File env = new File(paths.get(paths.size() - 1));
                RequestBody envBody = RequestBody.create(MediaType.parse("image/*"), env);
                images.put("file\"; filename=\"" + "env-" + env.getName(), envBody);
            } else {
                // Single-path case: the only file is sent with the caller's prefix, and the server
                // type is taken from the type argument.
                File file = new File(paths.get(0));
                RequestBody body = RequestBody.create(MediaType.parse("image/*"), file);
                images.put("file\"; filename=\"" + prefix + file.getName(), body);
            }
            // delta carries the liveness result's value for face sets; the id-card call passes an
            // empty string.
            retrofit2.Call<UploadAuthPicResponse> resultCall = apiService.uploadAuthPics(images, type,
                    delta,
                    PrefsUtils.getString(context, "username", ""));
            resultCall.enqueue(new CookieCallBack<UploadAuthPicResponse>(context) {
                @Override
                public void onResponse(Call<UploadAuthPicResponse> call, Response<UploadAuthPicResponse> response) {
                    // The spinner is closed before the base callback runs, for every HTTP status.
                    DialogUtils.dismissLoading();
                    super.onResponse(call, response);
                    // Only HTTP 200 is examined further. For a face set, any other code resets the
                    // face slot to 前往提交 without a dialog; for an id card nothing changes.
                    if (response.code() == 200) {
                        UploadAuthPicResponse result = response.body();
                        if (result != null) {
                            // Statuses upload, submitted and passed show the uploaded image.
                            // Failed, unpassedOcr and unpassedIdFace reset previews and flags. Any
                            // other status string changes nothing and shows no dialog.
                            if (result.getStatus().equals("upload")) {
                                //上传状态
                                if (paths.size() > 1) {
                                    //人脸
                                    faceSubmitText.setText("已提交");
                                    faceSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                    faceSubmitIcon.setImageResource(R.drawable.ic_tabau_submitted_n);
                                    // setAutoSubmitState keeps its first flag and sets its second
                                    // to true, which updates the commit button look.
                                    setAutoSubmitState(faceAuthPassed, true);

                                    // The face preview shows the env image, the last list entry,
                                    // not the best image.
                                    facePath = paths.get(paths.size() - 1);
                                    Bitmap bitmap = null;
                                    BitmapDrawable bd;
                                    bitmap = BitmapFactory.decodeFile(facePath);
                                    bd = new BitmapDrawable(bitmap);
                                    faceImage.setImageDrawable(bd);
                                } else {
                                    //身份证
                                    idSubmitText.setText("已提交");
                                    idSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                    idSubmitIcon.setImageResource(R.drawable.ic_tabau_submitted_n);
                                    // The id-card branch passes true as the first argument, which
                                    // also sets hasIdcardImage inside setAutoSubmitState and so
                                    // unlocks face capture.
                                    setAutoSubmitState(true, idcardAuthPassed);
                                    idcardPath = paths.get(0);
                                    Bitmap bitmap = null;
                                    BitmapDrawable bd;
                                    bitmap = BitmapFactory.decodeFile(idcardPath);
                                    bd = new BitmapDrawable(bitmap);
                                    identifyImage.setImageDrawable(bd);
                                    hasIdcardImage = true;
                                }
                                if (!TextUtils.isEmpty(result.getMsg())) {
                                    DialogUtils.showDialog(context, "", result.getMsg(), "确定", "", 0, 0, false,
                                            null, null);
                                } else {
                                    DialogUtils.showDialog(context, "", "上传成功", "确定", "", 0, 0,
                                            false, null, null);
                                }
                            } else if (result.getStatus().equals("failed")) {
                                // A failed face set clears the second auto flag and puts both
                                // previews back to placeholders but leaves hasIdcardImage set. A
                                // failed id card clears the first flag and hasIdcardImage.
                                if (paths.size() > 1) {
                                    //人脸
                                    faceSubmitText.setText("前往提交");
                                    faceSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                    faceSubmitIcon.setImageResource(R.drawable.ic_tabau_submit_n);

                                    setAutoSubmitState(faceAuthPassed, false);
                                    faceImage.setImageResource(R.drawable.ic_identityau_face_n);
                                    identifyImage.setImageResource(R.drawable.ic_identityau_id_n);
                                } else {
                                    //身份证
                                    idSubmitText.setText("前往提交");
                                    idSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                    idSubmitIcon.setImageResource(R.drawable.ic_tabau_submit_n);
                                    setAutoSubmitState(false, idcardAuthPassed);
                                    identifyImage.setImageResource(R.drawable.ic_identityau_id_n);
                                    hasIdcardImage = false;
                                    // Counts failed id-card uploads in preferences. The first time
                                    // the count exceeds 1 with no stamp stored, the current time
                                    // is saved. Example: the first failure gives count 1 and no
                                    // stamp, the second gives count 2 and stamps now, and later
                                    // failures keep that first stamp.
                                    PrefsUtils.putInt(context, "id_failed_times", PrefsUtils.getInt(context, "id_failed_times",0) + 1);
                                    int idFailedTimes = PrefsUtils.getInt(context, "id_failed_times",0);
                                    long idFailedTwiceTime = PrefsUtils.getLong(context, "id_failed_twice_time",0);
                                    if (idFailedTimes > 1 && idFailedTwiceTime == 0) {
                                        PrefsUtils.putLong(context, "id_failed_twice_time",System.currentTimeMillis());
                                    }
                                }
                                if (!TextUtils.isEmpty(result.getMsg())) {
                                    DialogUtils.showDialog(context, "", result.getMsg(), "确定", "", 0, 0, false,
                                            null, null);
                                } else {
                                    DialogUtils.showDialog(context, "", "上传失败", "确定", "", 0, 0,
                                            false, null, null);
                                }
                            } else if (result.getStatus().equals("passed")) {
                                // The passed labels use dark text and the success icon, while the
                                // flag updates match the upload and submitted branches.
                                if (paths.size() > 1) {
                                    //人脸
                                    faceSubmitText.setText("已认证");
                                    faceSubmitText.setTextColor(Color.parseColor("#333333"));
                                    faceSubmitIcon.setImageResource(R.drawable.ic_tabau_success_n);
                                    setAutoSubmitState(faceAuthPassed, true);

                                    facePath = paths.get(paths.size() - 1);
                                    Bitmap bitmap = null;
                                    BitmapDrawable bd;
                                    bitmap = BitmapFactory.decodeFile(facePath);
                                    bd = new BitmapDrawable(bitmap);
                                    faceImage.setImageDrawable(bd);
                                } else {
                                    //身份证
                                    idSubmitText.setText("已认证");
                                    idSubmitText.setTextColor(Color.parseColor("#333333"));
                                    idSubmitIcon.setImageResource(R.drawable.ic_tabau_success_n);
                                    setAutoSubmitState(true, idcardAuthPassed);

                                    idcardPath = paths.get(0);
                                    Bitmap bitmap = null;
                                    BitmapDrawable bd;
                                    bitmap = BitmapFactory.decodeFile(idcardPath);
                                    bd = new BitmapDrawable(bitmap);
                                    identifyImage.setImageDrawable(bd);
                                    hasIdcardImage = true;
                                }
                                // Only a passed face set ends the screen, because its dialog
                                // action calls finish(). A passed id card just shows the message
                                // and stays.
                                if (paths.size() > 1) {
                                    //人脸
                                    if (!TextUtils.isEmpty(result.getMsg())) {
                                        DialogUtils.showDialog(context, "", result.getMsg(), "确定", "", 0, 0, false,
                                                new ActionCallback() {
                                                    @Override
                                                    public void onAction() {
                                                        finish();
                                                    }
                                                }, null);
                                    } else {
                                        DialogUtils.showDialog(context, "", "图片校验成功!", "确定", "", 0, 0,
                                                false, new ActionCallback() {
                                                    @Override
                                                    public void onAction() {
                                                        finish();
                                                    }
                                                }, null);
                                    }
                                } else {
                                    if (!TextUtils.isEmpty(result.getMsg())) {
                                        DialogUtils.showDialog(context, "", result.getMsg(), "确定", "", 0, 0, false,
                                                null, null);
                                    } else {
                                        DialogUtils.showDialog(context, "", "图片校验成功!", "确定", "", 0, 0,
                                                false, null, null);
                                    }
                                }
                            } else if (result.getStatus().equals("submitted")) {
                                // Same handling as the upload status, kept as a separate branch
                                // for the submitted value.
                                if (paths.size() > 1) {
                                    //人脸
                                    faceSubmitText.setText("已提交");
                                    faceSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                    faceSubmitIcon.setImageResource(R.drawable.ic_tabau_submitted_n);
                                    setAutoSubmitState(faceAuthPassed, true);

                                    facePath = paths.get(paths.size() - 1);
                                    Bitmap bitmap = null;
                                    BitmapDrawable bd;
                                    bitmap = BitmapFactory.decodeFile(facePath);
                                    bd = new BitmapDrawable(bitmap);
                                    faceImage.setImageDrawable(bd);
                                } else {
                                    //身份证
                                    idSubmitText.setText("已提交");
                                    idSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                    idSubmitIcon.setImageResource(R.drawable.ic_tabau_submitted_n);
                                    setAutoSubmitState(true, idcardAuthPassed);

                                    idcardPath = paths.get(0);
                                    Bitmap bitmap = null;
                                    BitmapDrawable bd;
                                    bitmap = BitmapFactory.decodeFile(idcardPath);
                                    bd = new BitmapDrawable(bitmap);
                                    identifyImage.setImageDrawable(bd);
                                    hasIdcardImage = true;
                                }
                                if (!TextUtils.isEmpty(result.getMsg())) {
                                    DialogUtils.showDialog(context, "", result.getMsg(), "确定", "", 0, 0, false,
                                            null, null);
                                } else {
                                    DialogUtils.showDialog(context, "", "上传成功", "确定", "", 0, 0,
                                            false, null, null);
                                }
                            } else if (result.getStatus().equals("unpassedOcr")) {
                                // Both steps are reset here: both auto flags false, both labels
                                // back to 前往提交 and both previews back to placeholders.
                                setAutoSubmitState(false, false);

                                faceSubmitText.setText("前往提交");
                                faceSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                idSubmitText.setText("前往提交");
                                idSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                faceSubmitIcon.setImageResource(R.drawable.ic_tabau_submit_n);
                                idSubmitIcon.setImageResource(R.drawable.ic_tabau_submit_n);

                                if (paths.size() > 1) {
                                    //人脸
                                    faceImage.setImageResource(R.drawable.ic_identityau_face_n);
                                    identifyImage.setImageResource(R.drawable.ic_identityau_id_n);
                                    hasIdcardImage = false;
                                } else {
                                    // For an id card, idcardPath still records the uploaded file
                                    // while hasIdcardImage is cleared. A later permission grant in
                                    // onRequestPermissionsResult therefore decodes that file into
                                    // identifyImage again.
                                    idcardPath = paths.get(0);
                                    identifyImage.setImageResource(R.drawable.ic_identityau_id_n);
                                    hasIdcardImage = false;
                                    faceImage.setImageResource(R.drawable.ic_identityau_face_n);
                                }
                                if (!TextUtils.isEmpty(result.getMsg())) {
                                    DialogUtils.showDialog(context, "", result.getMsg(), "确定", "", 0, 0, false,
                                            null, null);
                                } else {
                                    DialogUtils.showDialog(context, "", "身份证校验失败", "确定", "", 0, 0,
                                            false, null, null);
                                }
                            } else if (result.getStatus().equals("unpassedIdFace")) {
                                // Both flags are cleared, but only the face label and icon are
                                // reset; the id-card label keeps whatever it showed before.
                                faceSubmitText.setText("前往提交");
                                faceSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                faceSubmitIcon.setImageResource(R.drawable.ic_tabau_submit_n);
                                setAutoSubmitState(false, false);

                                // The face-set branch resets both previews without touching
                                // hasIdcardImage, so face capture stays unlocked.
                                if (paths.size() > 1) {
                                    //人脸
                                    faceImage.setImageResource(R.drawable.ic_identityau_face_n);
                                    identifyImage.setImageResource(R.drawable.ic_identityau_id_n);
                                } else {
                                    setAutoSubmitState(false, false);
                                    idcardPath = paths.get(0);
                                    identifyImage.setImageResource(R.drawable.ic_identityau_id_n);
                                    hasIdcardImage = false;
                                    faceImage.setImageResource(R.drawable.ic_identityau_face_n);
                                }
                                if (!TextUtils.isEmpty(result.getMsg())) {
                                    DialogUtils.showDialog(context, "", result.getMsg(), "确定", "", 0, 0, false,
                                            null, null);
                                } else {
                                    DialogUtils.showDialog(context, "", "未通过认证", "确定", "", 0, 0,
                                            false, null, null);
                                }
                            }
                        } else {
                            // A 200 with no body counts as a failed upload: the face slot is reset
                            // for face sets, and 上传失败 is shown in either case.
                            if (paths.size() > 1) {
                                //人脸
                                faceSubmitText.setText("前往提交");
                                faceSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                faceSubmitIcon.setImageResource(R.drawable.ic_tabau_submit_n);
                                faceImage.setImageResource(R.drawable.ic_identityau_face_n);
                                setAutoSubmitState(faceAuthPassed, false);
                            }
                            DialogUtils.showDialog(context, "", "上传失败", "确定", "", 0, 0,
                                    false, null, null);
                        }
                    } else {
                        if (paths.size() > 1) {
                            //人脸
                            faceSubmitText.setText("前往提交");
                            faceSubmitText.setTextColor(Color.parseColor("#1372e0"));
                            faceSubmitIcon.setImageResource(R.drawable.ic_tabau_submit_n);
                            setAutoSubmitState(faceAuthPassed, false);

                            faceImage.setImageResource(R.drawable.ic_identityau_face_n);
                        }
                    }
                }

                @Override
                public void onFailure(Call<UploadAuthPicResponse> call, Throwable t) {
                    // On a transport failure the spinner is closed and the base callback handles
                    // the error; labels, previews and flags stay as they were.
                    DialogUtils.dismissLoading();
                    super.onFailure(call, t);
                }
            });
        }
    }

    /**
     * Fetches per-step review status for both routes. Labels and pass flags are set at once, and
     * one worker thread per submitted or passed image downloads and saves it, then signals the
     * handler with its preview code. Once a request is made, loadIdentityInfo follows whether the
     * response succeeds, is rejected or fails.
     */
    void loadAuthStatus() {
        if (!AppUtils.isNetworkAvailable(context)) {
            DialogUtils.showTip(context, "网络不可用", "确定", "", 0, 0, false, null, null);
        } else {
            // This spinner is not closed in onResponse. The next close comes from a handler
            // preview message or from loadIdentityInfo, which opens and closes its own.
            DialogUtils.showLoading(context, "获取中...");
            final String token = PrefsUtils.getString(context, "cbtk", "");

            ApiService apiService = AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost),
                    token);

            // The call takes no user argument; the account is identified through the token given
            // to createApiService.
            retrofit2.Call<PicResponse> resultCall = apiService.getAuthPics();
            resultCall.enqueue(new CookieCallBack<PicResponse>(context) {
                @Override
                public void onResponse(Call<PicResponse> call, Response<PicResponse> response) {
                    super.onResponse(call, response);
                    if (response.code() == 200) {
                        PicResponse pic = response.body();
                        // The status must be exactly "SUCCESS". A null body or any other status
                        // shows 数据异常, while a non-200 code skips both checks silently.
                        if (pic != null && "SUCCESS".equals(pic.getStatus())) {
                            if (pic.getObject() != null) {
                                // The object map is keyed "idface" for the automatic route and
                                // "selfie" for the manual route, and each entry has separate face
                                // and idcard parts.
                                final PicStatusInfo idface = pic.getObject().get("idface");
                                final PicStatusInfo selfie = pic.getObject().get("selfie");

                                // Only "passed" and "submitted" are handled. Any other status, or
                                // a missing part, leaves that step at its layout default.
                                if (selfie != null && selfie.getFace() != null) {
                                    if ("passed".equals(selfie.getFace().getStatus())) {
                                        //已经通过
                                        faceManualSubmitText.setText("已认证");
                                        faceManualSubmitText.setTextColor(Color.parseColor("#333333"));
                                        faceManualSubmitIcon.setImageResource(R.drawable.ic_tabau_success_n);
                                        // The manual selfie flag is set true for both passed and
                                        // submitted; only the label text, colour and icon differ
                                        // between the two.
                                        setManualSubmitState(faceManualPassed, true);

                                        // Download and save run off the main thread. selfiePath is
                                        // assigned in this thread before message 3 is sent, and
                                        // the handler reads it on the main thread.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Message msg = handler.obtainMessage();
                                                msg.what = 3;
                                                selfiePath = AppUtils.saveImage(AppUtils.downloadImage(selfie.getFace().getUrl(), false),
                                                        Environment.getExternalStorageDirectory() + "/lendapp/photo/",
                                                        "selfphoto");
                                                handler.sendMessage(msg);
                                            }
                                        }).start();
                                    } else if ("submitted".equals(selfie.getFace().getStatus())) {
                                        //已经提交
                                        faceManualSubmitText.setText("已提交");
                                        faceManualSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                        faceManualSubmitIcon.setImageResource(R.drawable.ic_tabau_submitted_n);
                                        setManualSubmitState(faceManualPassed, true);

                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Message msg = handler.obtainMessage();
                                                msg.what = 3;
                                                selfiePath = AppUtils.saveImage(AppUtils.downloadImage(selfie.getFace().getUrl(), false),
                                                        Environment.getExternalStorageDirectory() + "/lendapp/photo/",
                                                        "selfphoto");
                                                handler.sendMessage(msg);
                                            }
                                        }).start();
                                    }
                                }
                                // Same pattern for the manual id photo, ending in handler message
                                // 2 and the selfidphoto file name.
                                if (selfie != null && selfie.getIdcard() != null) {
                                    if ("passed".equals(selfie.getIdcard().getStatus())) {
                                        //已经通过
                                        idManualSubmitText.setText("已认证");
                                        idManualSubmitText.setTextColor(Color.parseColor("#333333"));
                                        idManualSubmitIcon.setImageResource(R.drawable.ic_tabau_success_n);
                                        // Passes true as the first manual flag; together with the
                                        // selfie step above it can enable the manual commit
                                        // button.
                                        setManualSubmitState(true, idcardManualPassed);

                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Message msg = handler.obtainMessage();
                                                msg.what = 2;
                                                selfieIdcardPath = AppUtils.saveImage(AppUtils.downloadImage(selfie.getIdcard().getUrl(), false),
                                                        Environment.getExternalStorageDirectory() + "/lendapp/photo/",
                                                        "selfidphoto");
                                                handler.sendMessage(msg);
                                            }
                                        }).start();
                                    } else if ("submitted".equals(selfie.getIdcard().getStatus())) {
                                        //已经提交
                                        idManualSubmitText.setText("已提交");
                                        idManualSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                        idManualSubmitIcon.setImageResource(R.drawable.ic_tabau_submitted_n);
                                        setManualSubmitState(true, idcardManualPassed);

                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Message msg = handler.obtainMessage();
                                                msg.what = 2;
                                                selfieIdcardPath = AppUtils.saveImage(AppUtils.downloadImage(selfie.getIdcard().getUrl(), false),
                                                        Environment.getExternalStorageDirectory() + "/lendapp/photo/",
                                                        "selfidphoto");
                                                handler.sendMessage(msg);
                                            }
                                        }).start();
                                    }
                                }

                                // Automatic face step: the image is downloaded under the base name
                                // face and previewed through message 1.
                                if (idface != null && idface.getFace() != null) {
                                    if ("passed".equals(idface.getFace().getStatus())) {
                                        //已经通过
                                        faceSubmitText.setText("已认证");
                                        faceSubmitText.setTextColor(Color.parseColor("#333333"));
                                        faceSubmitIcon.setImageResource(R.drawable.ic_tabau_success_n);
                                        // Keeps the first auto flag and sets the second true, the
                                        // same call the face branches of uploadAuthPics make.
                                        setAutoSubmitState(faceAuthPassed, true);

                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Message msg = handler.obtainMessage();
                                                msg.what = 1;
                                                // arg1 stays 0, so the handler shows facePath rather
                                                // than taking its id-card branch.
                                                msg.arg1 = 0;
                                                facePath = AppUtils.saveImage(AppUtils.downloadImage(idface.getFace().getUrl(), false),
                                                        Environment.getExternalStorageDirectory() + "/lendapp/photo/",
                                                        "face");
                                                handler.sendMessage(msg);
                                            }
                                        }).start();
                                    } else if ("submitted".equals(idface.getFace().getStatus())) {
                                        //已经提交
                                        faceSubmitText.setText("已提交");
                                        faceSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                        faceSubmitIcon.setImageResource(R.drawable.ic_tabau_submitted_n);
                                        setAutoSubmitState(faceAuthPassed, true);

                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Message msg = handler.obtainMessage();
                                                msg.what = 1;
                                                msg.arg1 = 0;
                                                facePath = AppUtils.saveImage(AppUtils.downloadImage(idface.getFace().getUrl(), false),
                                                        Environment.getExternalStorageDirectory() + "/lendapp/photo/",
                                                        "face");
                                                handler.sendMessage(msg);
                                            }
                                        }).start();
                                    }
                                }
                                // Automatic id-card step: the image is saved under the base name
                                // idcrad and previewed through message 0.
                                if (idface != null && idface.getIdcard() != null) {
                                    if ("passed".equals(idface.getIdcard().getStatus())) {
                                        //已经通过
                                        idSubmitText.setText("已认证");
                                        idSubmitText.setTextColor(Color.parseColor("#333333"));
                                        idSubmitIcon.setImageResource(R.drawable.ic_tabau_success_n);
                                        // Sets the first auto flag, which also sets hasIdcardImage
                                        // inside setAutoSubmitState before the image has
                                        // downloaded, so face capture is unlocked at once.
                                        setAutoSubmitState(true, idcardAuthPassed);

                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Message msg = handler.obtainMessage();
                                                msg.what = 0;
                                                // idcardPath is written in the worker thread and
                                                // read by the handler after message 0, the same
                                                // hand-off used for the other three images.
                                                idcardPath = AppUtils.saveImage(AppUtils.downloadImage(idface.getIdcard().getUrl(), false),
                                                        Environment.getExternalStorageDirectory() + "/lendapp/photo/",
                                                        "idcrad");
                                                handler.sendMessage(msg);
                                            }
                                        }).start();
                                    } else if ("submitted".equals(idface.getIdcard().getStatus())) {
                                        //已经提交
                                        idSubmitText.setText("已提交");
                                        idSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                        idSubmitIcon.setImageResource(R.drawable.ic_tabau_submitted_n);
                                        setAutoSubmitState(true, idcardAuthPassed);

                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Message msg = handler.obtainMessage();
                                                msg.what = 0;
                                                idcardPath = AppUtils.saveImage(AppUtils.downloadImage(idface.getIdcard().getUrl(), false),
                                                        Environment.getExternalStorageDirectory() + "/lendapp/photo/",
                                                        "idcrad");
                                                handler.sendMessage(msg);
                                            }
                                        }).start();
                                    }
                                }
                            }
                        } else {
                            // Shown for a null body or a non-"SUCCESS" status; the flags and
                            // labels stay at their defaults.
                            showToast("数据异常");
                        }
                    }

                    // Runs after every response, including non-200 codes and bodies the checks
                    // above reject.
                    loadIdentityInfo();
                }

                @Override
                public void onFailure(Call<PicResponse> call, Throwable t) {
                    // On failure the spinner is closed before loadIdentityInfo opens its own.
                    DialogUtils.dismissLoading();
                    super.onFailure(call, t);
                    loadIdentityInfo();
                }
            });
        }
    }

    /**
     * Looks up the user's name and card number by the stored username and shows them masked. Any
     * failure hides the text view instead of leaving stale content.
     */
    void loadIdentityInfo() {
        if (!AppUtils.isNetworkAvailable(context)) {
            DialogUtils.showTip(context, "网络不可用", "确定", "", 0, 0, false, null, null);
        } else {
            DialogUtils.showLoading(context, "获取中...");
            final String token = PrefsUtils.getString(context, "cbtk", "");

            ApiService apiService = AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost),
                    token);

            // Uses the same token and host as the other calls; the username defaults to an empty
            // string when none is stored.
            apiService.getNameAndIdentify(PrefsUtils.getString(context, "username", "")).enqueue(new CookieCallBack<NameAndIdentifyResponse>(context) {
                @Override
                public void onResponse(Call<NameAndIdentifyResponse> call, Response<NameAndIdentifyResponse> response) {
                    super.onResponse(call, response);
                    if (response.code() == 200) {
                        NameAndIdentifyResponse res = response.body();
                        if (res != null) {
                            // Keeps the first three characters and everything from index 14 on,
                            // with ten stars between. For an 18-character number,
                            // ABCDEFGHIJKLMNOPQR becomes ABC**********OPQR. The card number must
                            // have at least 14 characters for the second substring.
                            identifyText.setText(res.getName() + "/" + res.getCardNo().substring(0, 3) + "**********" + res.getCardNo().substring(14));
                        } else {
                            // A 200 with no body hides the line and shows 数据异常; other codes only
                            // hide it.
                            identifyText.setVisibility(View.INVISIBLE);
                            showToast("数据异常");
                        }
                    } else {
                        identifyText.setVisibility(View.INVISIBLE);
                    }
                    // Closed after the text is set, for every response code, which also closes the
                    // spinner left open by loadAuthStatus.
                    DialogUtils.dismissLoading();
                }

                @Override
                public void onFailure(Call<NameAndIdentifyResponse> call, Throwable t) {
                    identifyText.setVisibility(View.INVISIBLE);
                    DialogUtils.dismissLoading();
                    super.onFailure(call, t);
                }
            });
        }
    }

    /**
     * Uploads the fixed selfphoto.jpg for the manual route, passing the token both to
     * createApiService and as a call argument. On SUCCESS it shows the file in faceManualImage and
     * marks the manual selfie step. In this class it is started only by handler message 4, so it
     * runs on the main thread. An exception while building the request closes the spinner and
     * shows a failure toast.
     */
    private void uploadSelfiePhoto() {
        try {
            if (!AppUtils.isNetworkAvailable(context)) {
                DialogUtils.showTip(context, "网络不可用", "确定", "", 0, 0, false,
                        null, null);
            } else {
                DialogUtils.showLoading(context, "上传中...");
                final String token = PrefsUtils.getString(context, "cbtk", "");

                ApiService
                        apiService = AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost),
                        token);
                // Always this fixed file, the same one the camera writes and the 110 and 98
                // branches re-save.
                File file = new File(Environment.getExternalStorageDirectory()
                        + "/lendapp/photo/selfphoto.jpg");
                RequestBody body = RequestBody.create(MediaType.parse("image/*"),
                        file);

                final Map<String, RequestBody> images = new HashMap<>();
                // The part key carries the bare file name with no prefix, unlike uploadAuthPics.
                images.put("file\"; filename=\"" + file.getName(), body);

                Call<CommonResponse> call = apiService.uploadSelfie(images, token);
                call.enqueue(new CookieCallBack<CommonResponse>(context) {
                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                        DialogUtils.dismissLoading();
                        super.onResponse(call, response);
                        // A null body only closes the spinner; labels and flags stay unchanged.
                        if (response != null && response.body() != null) {
                            CommonResponse commonResponse = response.body();
                            if ("SUCCESS".equals(commonResponse.getStatus())) {
                                DialogUtils
                                        .showDialog(context, "", !TextUtils
                                                .isEmpty(commonResponse.getMsg()) ? commonResponse
                                                .getMsg() : getString(R.string.upload_photo_succeeded), "确定", "", 0, 0,
                                                false, null, null);
                                // The preview path is set only after a successful upload, so a
                                // rejected selfie never becomes the stored preview.
                                selfiePath = Environment.getExternalStorageDirectory()
                                        + "/lendapp/photo/selfphoto.jpg";
                                Bitmap bitmap = null;
                                BitmapDrawable bd;
                                bitmap = BitmapFactory.decodeFile(selfiePath);
                                bd = new BitmapDrawable(bitmap);
                                faceManualImage.setImageDrawable(bd);

                                // The object is read as a raw Map. Only a "status" of exactly
                                // "passed" gives 已认证; anything else, including a missing map,
                                // gives 已提交.
                                Map map = (Map) commonResponse.getObject();
                                if (map != null) {
                                    if ("passed".equals(map.get("status"))) {
                                        //已经通过
                                        faceManualSubmitText.setText("已认证");
                                        faceManualSubmitText.setTextColor(Color.parseColor("#333333"));
                                        faceManualSubmitIcon.setImageResource(R.drawable.ic_tabau_success_n);
                                    } else {
                                        faceManualSubmitText.setText("已提交");
                                        faceManualSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                        faceManualSubmitIcon.setImageResource(R.drawable.ic_tabau_submitted_n);
                                    }
                                } else {
                                    faceManualSubmitText.setText("已提交");
                                    faceManualSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                    faceManualSubmitIcon.setImageResource(R.drawable.ic_tabau_submitted_n);
                                }
                                // Called after either label, so a successful upload counts toward
                                // the manual commit whatever the review state.
                                setManualSubmitState(faceManualPassed, true);
                            } else {
                                DialogUtils
                                        .showNoticeDialog(context, "", !TextUtils
                                                .isEmpty(commonResponse.getMsg()) ? commonResponse
                                                .getMsg() : "上传照片失败", "确定", "", 0, 0,
                                                false, null, null);
                                // On a rejected upload the selfie placeholder returns, but
                                // setManualSubmitState is not called, so an earlier pass flag
                                // stays as it was.
                                faceManualSubmitText.setText("前往提交");
                                faceManualSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                faceManualSubmitIcon.setImageResource(R.drawable.ic_tabau_submit_n);
                                faceManualImage.setImageResource(R.drawable.ic_identityau_selfie_n);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        super.onFailure(call, t);
                        DialogUtils.dismissLoading();
                    }
                });
            }
        } catch (Exception e) {
            // Catches failures raised while the request is built, such as file or service setup
            // errors, not errors in the asynchronous response.
            DialogUtils.dismissLoading();
            showToast(getString(R.string.upload_photo_failed));
        }
    }

    /**
     * Uploads the re-saved hand-held id photo at path for the manual route. In this class it is
     * started only by handler message 5, with the path produced by the photo picker worker.
     */
    private void uploadIdcardPhoto(final String path) {
        try {
            if (!AppUtils.isNetworkAvailable(context)) {
                DialogUtils.showTip(context, "网络不可用", "确定", "", 0, 0, false,
                        null, null);
            } else {
                DialogUtils.showLoading(context, "上传中...");
                final String token = PrefsUtils.getString(context, "cbtk", "");

                ApiService
                        apiService = AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost),
                        token);
                File file = new File(path);
                // A missing file is reported as a storage-permission problem and returns before
                // any request; the spinner opened above is closed first.
                if (!file.exists()) {
                    DialogUtils.dismissLoading();
                    TipHelper.show(this, "请打开文件读写权限后重试", null);
                    return;
                }
                RequestBody body = RequestBody.create(MediaType.parse("image/*"), file);

                Map<String, RequestBody> images = new HashMap<>();
                // As in the selfie upload, the key carries only the bare file name, and this call
                // sends no token argument.
                images.put("file\"; filename=\"" + file.getName(), body);

                Call<CommonResponse> call = apiService.uploadIdcard(images);
                call.enqueue(new CookieCallBack<CommonResponse>(context) {
                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                        DialogUtils.dismissLoading();
                        super.onResponse(call, response);
                        if (response != null && response.body() != null) {
                            CommonResponse commonResponse = response.body();
                            if ("SUCCESS".equals(commonResponse.getStatus())) {
                                DialogUtils
                                        .showNoticeDialog(context, "", !TextUtils
                                                .isEmpty(commonResponse.getMsg()) ? commonResponse
                                                .getMsg() : "上传身份证成功!", "确定", "", 0, 0,
                                                false, null, null);
                                // The preview path is taken from the uploaded file only after the
                                // server accepts it.
                                selfieIdcardPath = path;
                                Bitmap bitmap = null;
                                BitmapDrawable bd;
                                bitmap = BitmapFactory.decodeFile(selfieIdcardPath);
                                bd = new BitmapDrawable(bitmap);
                                idManualImage.setImageDrawable(bd);
                                Map map = (Map) commonResponse.getObject();
                                if (map != null) {
                                    // A "status" of "passed" shows 已完成 here, not the 已认证 used by
                                    // loadAuthStatus; any other value or a missing map shows 已提交.
                                    if ("passed".equals(map.get("status"))) {
                                        //已经通过
                                        idManualSubmitText.setText("已完成");
                                        idManualSubmitText.setTextColor(Color.parseColor("#333333"));
                                        idManualSubmitIcon.setImageResource(R.drawable.ic_tabau_success_n);
                                    } else {
                                        idManualSubmitText.setText("已提交");
                                        idManualSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                        idManualSubmitIcon.setImageResource(R.drawable.ic_tabau_submitted_n);
                                    }
                                } else {
                                    idManualSubmitText.setText("已提交");
                                    idManualSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                    idManualSubmitIcon.setImageResource(R.drawable.ic_tabau_submitted_n);
                                }
                                // Sets the first manual flag whatever the review state, the same
                                // as the selfie upload does for its flag.
                                setManualSubmitState(true, idcardManualPassed);
                            } else {
                                // A rejection uses a toast rather than a dialog; the id
                                // placeholder returns and the pass flag is left untouched.
                                showToast(!TextUtils
                                        .isEmpty(commonResponse.getMsg()) ? commonResponse
                                        .getMsg() : "上传身份证失败");
                                idManualSubmitText.setText("前往提交");
                                idManualSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                idManualSubmitIcon.setImageResource(R.drawable.ic_tabau_submit_n);
                                idManualImage.setImageResource(R.drawable.ic_identityau_id2_n);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        super.onFailure(call, t);
                        DialogUtils.dismissLoading();
                    }
                });
            }
        } catch (Exception e) {
            // Covers exceptions raised while the request is built; the response callbacks handle
            // their own outcomes.
            DialogUtils.dismissLoading();
            showToast(getString(R.string.upload_photo_failed));
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow finishes the screen; every item still reaches the base
        // implementation afterwards.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the two automatic preview paths, the last upload path list and both header texts.
        // initViews reads back all of them except "name". The manual paths and the pass flags are
        // not saved.
        super.onSaveInstanceState(outState);
        outState.putString("facePath", facePath);
        outState.putStringArrayList("pathArrList", pathList);
        outState.putString("idcardPath", idcardPath);
        outState.putString("name", nameText.getText().toString());
        outState.putString("identify", identifyText.getText().toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Restores previews after a grant instead of resuming the tapped action, so the user taps
     * again to capture.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // status is reloaded only when neither saved image could be shown
        boolean restored = true;
        // restored starts true and only becomes false when idcardPath is empty and no face preview
        // was restored, which is the case the existing note describes.
        boolean faceRestored = false;
        switch (requestCode) {
            case cameraRequestCode:
                // An empty grant array, which can happen when the request is interrupted, is
                // treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Recreated if absent so the storage check below can run.
                    if (permissionHelper == null) {
                        permissionHelper = new PermissionHelper(context);
                    }
                    // A camera grant without storage permission chains into the storage request.
                    // Previews are restored only once that request is granted or storage is
                    // already allowed.
                    if (!permissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, storageRequestCode,
                                "文件读写");
                    } else {
                        if (!TextUtils.isEmpty(facePath)) {
                            Bitmap bitmap = null;
                            BitmapDrawable bd;
                            bitmap = BitmapFactory.decodeFile(facePath);
                            bd = new BitmapDrawable(bitmap);
                            faceImage.setImageDrawable(bd);
                            faceRestored = true;
                        }

                        // Example: facePath set and idcardPath empty gives restored = true through
                        // faceRestored. Both empty gives false and a status reload. A set
                        // idcardPath always keeps restored true.
                        if (!TextUtils.isEmpty(idcardPath)) {
                            Bitmap bitmap = null;
                            BitmapDrawable bd;
                            bitmap = BitmapFactory.decodeFile(idcardPath);
                            bd = new BitmapDrawable(bitmap);
                            identifyImage.setImageDrawable(bd);
                        } else {
                            restored = faceRestored;
                        }
                        if (!restored) {
                            loadAuthStatus();
                        }
                    }
                } else {
                    // A denial only shows the helper's notice naming the permission; nothing else
                    // changes.
                    permissionHelper.showPermissionDenied("照相机");
                }
                break;
            case storageRequestCode:
                // Same restore rules as the camera branch, without any further permission
                // chaining.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!TextUtils.isEmpty(facePath)) {
                        Bitmap bitmap = null;
                        BitmapDrawable bd;
                        bitmap = BitmapFactory.decodeFile(facePath);
                        bd = new BitmapDrawable(bitmap);
                        faceImage.setImageDrawable(bd);
                        faceRestored = true;
                    }

                    if (!TextUtils.isEmpty(idcardPath)) {
                        Bitmap bitmap = null;
                        BitmapDrawable bd;
                        bitmap = BitmapFactory.decodeFile(idcardPath);
                        bd = new BitmapDrawable(bitmap);
                        identifyImage.setImageDrawable(bd);
                    } else {
                        restored = faceRestored;
                    }
                    // A reload here also runs loadIdentityInfo afterwards and overwrites labels
                    // and flags from the server.
                    if (!restored) {
                        loadAuthStatus();
                    }
                } else {
                    permissionHelper.showPermissionDenied("文件读写");
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Reports the collected events before the base teardown. The list itself is not cleared.
        if (actionLog.size() > 0) {
            AppUtils.reportActions(context, actionLog);
        }
        super.onDestroy();
    }

    /**
     * Every capture path checks camera first and then storage, and asks only for the first missing
     * permission on each tap.
     */
    @Override
    public void onClick(View v) {
        // The ids handled here are the eight views registered in initViews; any other id falls
        // through with no effect.
        switch (v.getId()) {
            case R.id.identifyManualImg:
                //手动服务身份证
                if (!permissionHelper.hasPermission(Manifest.permission.CAMERA)) {
                    // The tap ends with the permission request; the capture itself needs another
                    // tap after the grant.
                    permissionHelper.requestPermission(Manifest.permission.CAMERA, cameraRequestCode, "照相机");
                } else if (!permissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, storageRequestCode, "文件读写");
                } else {
                    actionLog.add(AppUtils.buildAction("loanIdentityCtrl", "", "手动扫描"));
                    // The picked photo returns under photoRequestCode and is re-saved and uploaded
                    // through the worker thread and handler message 5.
                    startActivityForResult(new Intent(context, TakePhotoActivity.class), photoRequestCode);
                }
                break;
            case R.id.identifyFaceManualImg:
                //手动服务face
                if (!permissionHelper.hasPermission(Manifest.permission.CAMERA)) {
                    permissionHelper.requestPermission(Manifest.permission.CAMERA, cameraRequestCode, "照相机");
                } else if (!permissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, storageRequestCode, "文件读写");
                } else {
                    // The camera opens only from the guide's action callback, so leaving the guide
                    // without choosing it starts nothing.
                    DialogUtils.showSelfieGuide(context, new ActionCallback() {
                        @Override
                        public void onAction() {
                            actionLog.add(AppUtils.buildAction("loanIdentityCtrl", "", "持证自拍"));
                            //take photo
                            try {
                                // Captured up front and compared below to choose how the output
                                // location is handed to the camera app.
                                int sdkVersion = Build.VERSION.SDK_INT;
                                // External storage must be mounted, because the capture is written
                                // to /lendapp/photo/selfphoto.jpg, the fixed file later uploaded
                                // by uploadSelfiePhoto.
                                if (Environment.getExternalStorageState().equals(
                                        Environment.MEDIA_MOUNTED)) {
                                    // The folder is created on demand, since the camera app writes
                                    // into it and the later re-save expects it.
                                    File path = new File(
                                            Environment.getExternalStorageDirectory()
                                                    + "/lendapp/photo/");
                                    if (!path.exists()) {
                                        path.mkdirs();
                                    }
                                    File file = new File(path, "selfphoto.jpg");
                                    // This file Uri is used only below API 24; the newer path
                                    // passes a content Uri instead.
                                    Uri photoUri = Uri.fromFile(file);
                                    Intent intent = new Intent(
                                            MediaStore.ACTION_IMAGE_CAPTURE);

                                    if (sdkVersion < 24) {
                                        intent.putExtra("orientation", 1);
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                                        startActivityForResult(intent, 110);
                                    } else {
                                        ContentValues contentValues = new ContentValues(
                                                1);
                                        contentValues.put(MediaStore.Images.Media.DATA,
                                                file.getAbsolutePath());

                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, getContentResolver()
                                                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                        contentValues));
                                        startActivityForResult(intent, 110);
                                    }
                                } else {
                                    Toast.makeText(context, "没有找到储存目录", Toast.LENGTH_SHORT).show();
                                }
                            } catch (ActivityNotFoundException anf) {
                                Toast.makeText(context, "没有找到储存目录", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                Toast.makeText(context, e.getMessage(),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                break;
            case R.id.autoLayout:
                // Tapping the tab that is already active does nothing, so no duplicate switch
                // event is logged.
                if (manualMode) {
                    switchToAuto();
                }
                break;
            case R.id.personLayout:
                if (!manualMode) {
                    switchToManual();
                }
                break;
            case R.id.btnCommit:
                // Finishes only when both automatic flags are set; otherwise the tap does nothing
                // beyond the disabled look.
                if (faceAuthPassed && idcardAuthPassed) {
                    actionLog.add(AppUtils.buildAction("loanIdentityCtrl","","自动审核提交"));
                    finish();
                }
                break;
            case R.id.btnManualCommit:
                //go to submit
                if (faceManualPassed && idcardManualPassed) {
                    // Only reachable with both manual flags set. The first callback logs value 0
                    // and switches back to automatic review; the second logs 1 and closes the
                    // screen.
                    DialogUtils
                            .showChoiceDialog(context, "", "提交后24小时内会有审核员进行人工审核，您也可以继续尝试自动审核", "再试试自动审核", "我知道了", 17, false,
                                    new ActionCallback() {
                                        @Override
                                        public void onAction() {
                                            actionLog.add(AppUtils.buildAction("loanIdentityCtrl","0","人工审核提交"));
                                            switchToAuto();
                                        }
                                    }, new ActionCallback() {
                                        @Override
                                        public void onAction() {
                                            actionLog.add(AppUtils.buildAction("loanIdentityCtrl","1","人工审核提交"));
                                            finish();
                                        }
                                    });
                }
                break;
            case R.id.identifyImg:
                //idcard自动
                startIdcardCapture();
                break;
            case R.id.identifyFaceImg:
                //face自动
                startFaceCapture();
                break;
        }

    }

    /**
     * Shows the id-card scan menu, or the wider auth menu once the scan-tap counter has reached 3
     * within a day. The counter is kept in id_click_five_times with its start time in
     * id_click_five_time, and each 扫描点击 selection in either menu increments it.
     */
    void startIdcardCapture() {
        // Written before the permission checks, so a tap interrupted by a prompt still updates it.
        captureType = 0;
        if (!permissionHelper.hasPermission(Manifest.permission.CAMERA)) {
            permissionHelper.requestPermission(Manifest.permission.CAMERA, cameraRequestCode, "照相机");
        } else if (!permissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, storageRequestCode, "文件读写");
        } else {
            // 0 means no window has started; any other value is the time the count reached 3.
            long idClickGivenTime = PrefsUtils.getLong(context, "id_click_five_time", 0);
            boolean twiceTimeout = false;
            // Expiry is checked before the count is used: a stamp at least one whole day old
            // resets both keys. A stamp 30 hours old gives 1 day and is reset; one 10 hours old
            // gives 0 and the count is kept.
            if (idClickGivenTime != 0) {
                twiceTimeout = ((System.currentTimeMillis() - idClickGivenTime) / (24 * 60 * 60 * 1000) >= 1);
                if (twiceTimeout) {
                    PrefsUtils.putLong(context, "id_click_five_time", 0l);
                    PrefsUtils.putInt(context, "id_click_five_times", 0);
                }
            }
            // Stamps the window start when the count is exactly 3 and no stamp exists yet, so a
            // count that reached 3 without a stamp still starts its one-day window here.
            if (PrefsUtils.getInt(context, "id_click_five_times", 0)== 3) {
                if (idClickGivenTime == 0) {
                    PrefsUtils.putLong(context, "id_click_five_time", System.currentTimeMillis());
                }
            }
            // Read again after any reset above, so an expired window falls back to the plain
            // id-card menu.
            boolean clickedThreeTimes = PrefsUtils.getInt(context, "id_click_five_times", 0) >= 3;
            if (clickedThreeTimes) {
                // The wider menu is always opened with true here, offering the entries that switch
                // to the manual route.
                DialogUtils.showAuthMenu(this, true, new SelectCallback() {
                    @Override
                    public void onSelect(String scanState) {
                        if (!TextUtils.isEmpty(scanState)) {
                            // Either manual entry label switches the screen to the manual route
                            // before any counting below.
                            if (scanState.equals("持证自拍-自动扫描入口") || scanState.equals("持证自拍-人脸识别入口")) {
                                switchToManual();
                            }
                            if (scanState.equals("扫描点击")) {
                                // The increment comes before the expiry check, so a tap after an
                                // expired window is wiped by the reset. For example, a count of 3
                                // stamped 25 hours ago becomes 4 and then 0.
                                PrefsUtils.putInt(context, "id_click_five_times",PrefsUtils.getInt(context, "id_click_five_times",0) + 1);
                                long idClickGivenTime = PrefsUtils.getLong(context, "id_click_five_time", 0);
                                boolean twiceTimeout = false;

                                if (idClickGivenTime != 0) {
                                    twiceTimeout = ((System.currentTimeMillis() - idClickGivenTime) / (24 * 60 * 60 * 1000) >= 1);
                                    if (twiceTimeout) {
                                        PrefsUtils.putLong(context, "id_click_five_time", 0l);
                                        PrefsUtils.putInt(context, "id_click_five_times", 0);
                                    }
                                }
                                // idClickGivenTime holds the value read before any reset. After a
                                // reset the count is 0, so this block cannot stamp in the same
                                // tap.
                                if (PrefsUtils.getInt(context, "id_click_five_times",0) == 3) {
                                    if (idClickGivenTime == 0) {
                                        PrefsUtils.putLong(context, "id_click_five_time", System.currentTimeMillis());
                                    }
                                }
                            } else if (scanState.equals("常见问题")) {
                                actionLog.add(AppUtils.buildAction("loanIdentityCtrl", "", scanState));
                            } else if (scanState.equals("自动扫描")) {
                                actionLog.add(AppUtils.buildAction("loanIdentityCtrl", "", scanState));
                            }
                        }
                    }
                });
            } else {
                // Below the threshold only the id-card menu is offered, and its selections are
                // logged or counted below.
                DialogUtils.showIdcardMenu(context, new SelectCallback() {
                    @Override
                    public void onSelect(String scanState) {
                        if (!TextUtils.isEmpty(scanState)) {
                            // Only these labels are logged to actionLog; 扫描点击 is counted in
                            // preferences instead.
                            if (scanState.equals("人脸识别") || scanState.equals("人脸识别取消") ||
                                    scanState.equals("持证自拍-人脸识别入口") || scanState.equals("自动扫描")
                                    || scanState.equals("身份认证取消") || scanState.equals("身份认证常见问题")
                                    || scanState.equals("持证自拍-自动扫描入口")) {
                                actionLog.add(AppUtils.buildAction("loanIdentityCtrl", "", scanState));
                            }
                            // Same increment, expiry and stamp steps as the wider menu, so taps
                            // from either menu feed one shared counter.
                            if (scanState.equals("扫描点击")) {
                                PrefsUtils.putInt(context, "id_click_five_times",PrefsUtils.getInt(context, "id_click_five_times",0) + 1);
                                long idClickGivenTime = PrefsUtils.getLong(context, "id_click_five_time", 0);
                                boolean twiceTimeout = false;

                                if (idClickGivenTime != 0) {
                                    twiceTimeout = ((System.currentTimeMillis() - idClickGivenTime) / (24 * 60 * 60 * 1000) >= 1);
                                    if (twiceTimeout) {
                                        PrefsUtils.putLong(context, "id_click_five_time", 0l);
                                        PrefsUtils.putInt(context, "id_click_five_times", 0);
                                    }
                                }
                                if (PrefsUtils.getInt(context, "id_click_five_times",0) == 3) {
                                    if (idClickGivenTime == 0) {
                                        PrefsUtils.putLong(context, "id_click_five_time", System.currentTimeMillis());
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Like startIdcardCapture, but for the face scan. It also requires hasIdcardImage, uses the
     * face_click_five_* keys, and always shows the auth menu, with the extended entries enabled
     * once the count reaches 3.
     */
    void startFaceCapture() {
        captureType = 1;
        if (!permissionHelper.hasPermission(Manifest.permission.CAMERA)) {
            permissionHelper.requestPermission(Manifest.permission.CAMERA, cameraRequestCode, "照相机");
        } else if (!permissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, storageRequestCode, "文件读写");
        } else if (!hasIdcardImage) {
            //提示先认证
            DialogUtils.showDialog(context, "", "请先做身份认证", "确定", "", 0, 0, false,
                    null, null);
        } else {

            // Expiry and stamping follow the id-card rules: a stamp a whole day old resets both
            // keys, and a count of exactly 3 with no stamp starts the window.
            long faceClickGivenTime = PrefsUtils.getLong(context, "face_click_five_time", 0);
            boolean twiceTimeout = false;
            if (faceClickGivenTime != 0) {
                twiceTimeout = ((System.currentTimeMillis() - faceClickGivenTime) / (24 * 60 * 60 * 1000) >= 1);
                if (twiceTimeout) {
                    PrefsUtils.putLong(context, "face_click_five_time", 0l);
                    PrefsUtils.putInt(context, "face_click_five_times", 0);
                }
            }
            if (PrefsUtils.getInt(context, "face_click_five_times", 0) == 3) {
                if (faceClickGivenTime == 0) {
                    PrefsUtils.putLong(context, "face_click_five_time", System.currentTimeMillis());
                }
            }
            // The flag is computed after the reset and stamp steps above, so an expired window
            // opens the menu without the extended entries.
            DialogUtils.showAuthMenu(context, PrefsUtils.getInt(context, "face_click_five_times", 0) >= 3, new SelectCallback() {
                @Override
                public void onSelect(String scanState) {
                    if (!TextUtils.isEmpty(scanState)) {
                        // As in the id-card menu, either manual entry label switches the screen to
                        // the manual route.
                        if (scanState.equals("持证自拍-自动扫描入口") || scanState.equals("持证自拍-人脸识别入口")) {
                            switchToManual();
                        }

                        // 人脸扫描 counts toward the face threshold with the same
                        // increment-then-expiry order as the id-card callback; 人脸识别 is only
                        // logged.
                        if (scanState.equals("人脸扫描")) {
                            PrefsUtils.putInt(context, "face_click_five_times",PrefsUtils.getInt(context, "face_click_five_times",0) + 1);
                            long faceClickGivenTime = PrefsUtils.getLong(context, "face_click_five_time", 0);
                            boolean twiceTimeout = false;
                            if (faceClickGivenTime != 0) {
                                twiceTimeout = ((System.currentTimeMillis() - faceClickGivenTime) / (24 * 60 * 60 * 1000) >= 1);
                                if (twiceTimeout) {
                                    PrefsUtils.putLong(context, "face_click_five_time", 0l);
                                    PrefsUtils.putInt(context, "face_click_five_times", 0);
                                }
                            }

                            if (PrefsUtils.getInt(context, "face_click_five_times", 0) == 3) {
                                if (faceClickGivenTime == 0) {
                                    PrefsUtils.putLong(context, "face_click_five_time", System.currentTimeMillis());
                                }
                            }
                        } else if (scanState.equals("人脸识别")) {
                            actionLog.add(AppUtils.buildAction("loanIdentityCtrl", "", scanState));
                        }
                    }
                }
            });
        }
    }

    /**
     * Sets both automatic flags and the commit button look; the button shows as enabled only when
     * both are true. A true first argument also sets hasIdcardImage, while false never clears it
     * here.
     */
    void setAutoSubmitState(boolean face, boolean id) {
        faceAuthPassed = face;
        idcardAuthPassed = id;
        if (face && id) {
            commitButton.setBackgroundResource(R.drawable.btn_next_r30_able);
        } else {
            commitButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
        }

        if (face) {
            hasIdcardImage = true;
        }
    }

    /**
     * Sets both manual flags and the manual commit button look; unlike setAutoSubmitState it
     * touches no other field.
     */
    void setManualSubmitState(boolean face, boolean id) {
        faceManualPassed = face;
        idcardManualPassed = id;
        if (face && id) {
            manualCommitButton.setBackgroundResource(R.drawable.btn_next_r30_able);
        } else {
            manualCommitButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
        }
    }

    /**
     * Logs the switch with value 1, highlights the person tab and shows the manual layout in place
     * of the automatic one. The flags, labels and previews of both routes are kept.
     */
    void switchToManual() {
        actionLog.add(AppUtils.buildAction("loanIdentityCtrl", "1", "切换审核页面"));
        manualMode = true;
        personLayout.setBackgroundResource(R.drawable.auth_choose_right);
        autoLayout.setBackground(null);
        autoText.setTextColor(Color.parseColor("#ffffff"));
        personText.setTextColor(Color.parseColor("#3aa33a"));
        findViewById(R.id.manualLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.idfaceLayout).setVisibility(View.GONE);
    }

    /**
     * Mirror of switchToManual: logs value 0, highlights the auto tab and shows the automatic
     * layout. It is also the target of the first choice in the manual commit dialog.
     */
    void switchToAuto() {
        actionLog.add(AppUtils.buildAction("loanIdentityCtrl", "0", "切换审核页面"));
        manualMode = false;
        autoLayout.setBackgroundResource(R.drawable.auth_choose_left);
        personLayout.setBackground(null);
        autoText.setTextColor(Color.parseColor("#3aa33a"));
        personText.setTextColor(Color.parseColor("#ffffff"));
        findViewById(R.id.idfaceLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.manualLayout).setVisibility(View.GONE);
    }
}
