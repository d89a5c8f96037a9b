/*
 * Runs a two-mode identity check screen: an automatic audit built from an ID front scan, an ID
 * back scan and a face liveness scan, and a manual audit built from camera photos of both ID sides
 * and a selfie holding the ID. Taps in onClick check camera and storage permissions and open
 * capture screens, and onActivityResult takes their results, compresses and saves images on worker
 * threads, and posts codes to handler, which starts uploads and draws previews on the main thread.
 * The upload callbacks and fetchAuthStatus set status text and icons and feed
 * updateAutoSubmitState or updateManualSubmitState, whose flags gate the two commit buttons and,
 * through idCardUploaded, the face and back scans. On a fresh start fetchAuthStatus reloads each
 * item's server status, then loadNameAndIdentity shows the masked name and ID number. Counters
 * kept in preferences limit repeated scans and failed face checks per 24-hour window, and
 * actionList gathers user steps that onDestroy hands to AppHelper.uploadActions.
 */
package com.evlemex.android.swhj.activity.certification;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.aj;
import com.blankj.utilcode.util.p;
import com.evlemex.android.swhj.R;
import com.evlemex.android.swhj.activity.TakeBackPhotoActivity;
import com.evlemex.android.swhj.activity.TakePhotoActivity;
import com.evlemex.android.swhj.activity.WebViewActivity;
import com.evlemex.android.swhj.api.ApiService;
import com.evlemex.android.swhj.base.BaseActivity;
import com.evlemex.android.swhj.callback.ConfirmCallback;
import com.evlemex.android.swhj.callback.ScanResultCallback;
import com.evlemex.android.swhj.db.EvleMexDbManager;
import com.evlemex.android.swhj.dto.CommonResponse;
import com.evlemex.android.swhj.dto.NameAndIdentifyResponse;
import com.evlemex.android.swhj.dto.PicResponse;
import com.evlemex.android.swhj.dto.PicStatusInfo;
import com.evlemex.android.swhj.dto.UIAction;
import com.evlemex.android.swhj.dto.UploadAuthPicResponse;
import com.evlemex.android.swhj.utils.ApiConfig;
import com.evlemex.android.swhj.utils.AppHelper;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PermissionHelper;
import com.evlemex.android.swhj.utils.PrefUtil;
import com.evlemex.android.swhj.utils.UserUtils;
import com.megvii.demo.util.b;

import io.wesd.com.wesdtrack.WesdIO;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * One onClick serves every view registered with this listener in onCreate and dispatches on the
 * view id, so a newly registered view needs its own case there or its taps do nothing.
 */
public class FaceAuthActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleView;
    private Toolbar toolbar;
    /**
     * Request codes for single-permission requests; onRequestPermissionsResult switches on them,
     * so the two values must stay distinct.
     */
    private final int CAMERA_PERMISSION_REQUEST = 12;
    private final int STORAGE_PERMISSION_REQUEST = 13;

    /**
     * Compared against requestCode in onActivityResult, where the first matching branch wins, so
     * these must differ from each other and from takePhotoRequest (200) and takeBackPhotoRequest
     * (300).
     */
    private static final int FACE_SCAN_REQUEST = 101;  //人脸识别请求
    private static final int SELFIE_REQUEST = 110;//自拍照片请求
    /**
     * Both ID scans return their image as bytes under the same extra name, "idcardImg", so only
     * these two codes tell the front from the back.
     */
    private static final int ID_FRONT_REQUEST = 99;  //身份证正面请求码
    private static final int ID_BACK_REQUEST = 97;  //身份证背面请求码
    /**
     * Used both to open FaceResultActivity and to handle its return, and that handler can reopen
     * it under the same code, which makes the branch repeat.
     */
    private static final int FACE_RESULT_REQUEST = 98;//人脸识别结果请求码
    /**
     * Status rows of the automatic audit, one text and icon per item, switched between the
     * to-submit, submitted and certified looks by the upload and fetch callbacks.
     */
    private TextView idFrontSubmitText, idBackSubmitText, faceSubmitText;
    private ImageView faceStatusImage, idFrontStatusImage, idBackStatusImage;

    /**
     * Preview images; the automatic ones double as tap targets for the scans and fall back to
     * placeholder drawables when the server rejects an upload.
     */
    private ImageView faceImage, selfieManualImage;
    private ImageView idFrontImage, idFrontManualImage;
    private ImageView idBackImage, idBackManualImage;
    private ImageView idFrontVerifiedIcon, idBackVerifiedIcon, faceVerifiedIcon;
    private ImageView idFrontManualIcon, idBackManualIcon, faceManualIcon;
    private TextView titleText;
    private TextView hotlineText;
    private TextView nameIdentifyText;

    /**
     * Created in onCreate and consulted before every capture screen opens, for the camera first
     * and storage second.
     */
    private PermissionHelper permissionHelper;
    /**
     * Decode options used only for the previews drawn after a manual upload; inSampleSize 2 halves
     * each side, so a 4000x3000 photo decodes to 2000x1500, a quarter of the pixels.
     */
    private BitmapFactory.Options bitmapOptions;

    /**
     * The update methods change only these buttons' backgrounds, while onClick checks the flags
     * again itself, so a tap while items are still missing does nothing.
     */
    Button manualCommitButton;
    Button commitButton;

    /**
     * Status rows of the manual audit, set by fetchAuthStatus and by the three manual upload
     * callbacks.
     */
    TextView idManualSubmitText, idBackManualSubmitText, faceManualSubmitText;

    ImageView faceManualSubmitImage, idBackManualSubmitImage, idManualSubmitImage;

    //人脸识别返回的数据
    ArrayList<String> facePhotos;
    /**
     * Delta string from the last successful face scan, kept with facePhotos until
     * FaceResultActivity returns; the upload runs only when this is non-empty and facePhotos is
     * set.
     */
    private String deltaValue;

    /**
     * Local files behind the automatic previews, set after uploads, by the download threads in
     * fetchAuthStatus, or from the saved state; the permission handlers redraw from any that are
     * non-empty.
     */
    private String idCardPath, selfiePath, facePath, idBackPath;  // 身份证图片，自拍图片，人脸图片，身份证反面图片
    /**
     * Manual ID image paths, written on download threads or after a successful manual upload, then
     * read by handler codes 2 and 9 to draw previews.
     */
    private String idCardPhotoPath, idBackPhotoPath; //手工录入的身份证正面和背面图片

    /**
     * True once the matching side is uploaded, verified or restored; onFaceClick and onIdBackClick
     * refuse to open their scans until idCardUploaded is true.
     */
    boolean idCardUploaded = false;
    boolean idBackUploaded = false;
    /**
     * Tab headers and their labels; switchToAutoAudit and switchToManualAudit swap their
     * backgrounds and text colours.
     */
    private RelativeLayout autoLayout, personLayout;
    private TextView autoTitleText, personTitleText;

    int currentSide = 0;  //0为正面，1为人脸，2为背面

    /**
     * User steps recorded during this visit, in the order they happen; onDestroy hands the whole
     * list to AppHelper.uploadActions.
     */
    ArrayList<UIAction> actionList = new ArrayList<>();

    /**
     * Inflates the layout, records the init step, loads stored face failure data, binds views and
     * listeners, then either restores paths from the saved state or asks the server for the
     * current status.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.face_auth_layout);

        // Added before anything else so the init step is first in the list sent on destroy.
        actionList.add(AppHelper.createAction("loanIdentityCtrl", "", "init"));

        permissionHelper = new PermissionHelper(this);

        // Runs before any scan so the failure count and timestamp in preferences mirror the
        // database record by the time onActivityResult reads them.
        loadFailedTimes();  //读取人脸识别失败次数
        initToolbar();

        // 自动审核各项的完成标记
        idFrontVerifiedIcon = (ImageView) findViewById(2131821099);
        idBackVerifiedIcon = (ImageView) findViewById(2131821101);
        faceVerifiedIcon = (ImageView) findViewById(2131821103);
        idFrontManualIcon = (ImageView) findViewById(R.id.identifyIvManual);
        idBackManualIcon = (ImageView) findViewById(R.id.identifyOppositeIvManual);
        faceManualIcon = (ImageView) findViewById(R.id.identifyFaceIvManual);
        hotlineText = (TextView) findViewById(R.id.hotline);


        idManualSubmitText = (TextView) findViewById(R.id.idManualSubmit);  //身份证正面提交状态
        idBackManualSubmitText = (TextView) findViewById(R.id.idOppositeManualSubmit);  //身份证反面提交状态
        faceManualSubmitText = (TextView) findViewById(R.id.faceManualSubmit);  //自拍提交状态

        idManualSubmitImage = (ImageView) findViewById(R.id.idManualSubmitImg);  //身份证正面提交图标
        idBackManualSubmitImage = (ImageView) findViewById(R.id.idOppositeManualSubmitImg);  //身份证反面提交图标
        faceManualSubmitImage = (ImageView) findViewById(R.id.faceManualSubmitImg); //自拍提交图标

        manualCommitButton = (Button) findViewById(R.id.btnManualCommit);
        commitButton = (Button) findViewById(R.id.btnCommit);

        // Tapping a header reaches onClick, which switches panels only when the other one is
        // showing.
        autoLayout = (RelativeLayout) findViewById(R.id.autoLayout);
        personLayout = (RelativeLayout) findViewById(R.id.personLayout);

        autoTitleText = (TextView) findViewById(R.id.autoTv);  //自动审核
        personTitleText = (TextView) findViewById(R.id.personTv);  //人工审核

        selfieManualImage = (ImageView) findViewById(R.id.identifyFaceManualImg);  //自拍照片
        idFrontManualImage = (ImageView) findViewById(R.id.identifyManualImg);  //身份证正面照
        idBackManualImage = (ImageView) findViewById(R.id.identifyOppositeManualImg);  //身份证反面照片

        idFrontImage = (ImageView) findViewById(R.id.identifyImg);  //身份证图片（自动审核）
        idBackImage = (ImageView) findViewById(R.id.identifyOppositeImg);  //身份证反面图片（自动审核）
        faceImage = (ImageView) findViewById(R.id.identifyFaceImg); //自拍图片（自动审核）

        faceSubmitText = (TextView) findViewById(R.id.faceSubmit);
        idFrontSubmitText = (TextView) findViewById(R.id.idSubmit);
        idBackSubmitText = (TextView) findViewById(R.id.idOppositeSubmit);

        idFrontStatusImage = (ImageView) findViewById(R.id.idSubmitImg);
        idBackStatusImage = (ImageView) findViewById(R.id.idOppositeSubmitImg);
        faceStatusImage = (ImageView) findViewById(R.id.faceSubmitImg);
        // The title view is looked up with an id from another package's R class; its text is also
        // what onSaveInstanceState stores under "name".
        titleText = (TextView) findViewById(com.sobot.chat.R.id.tvTitle);
        titleText.setText("身份认证");
        nameIdentifyText = (TextView) findViewById(R.id.tvIdentify);

        // Each of these taps lands in onClick, where the view id picks the action.
        idFrontManualImage.setOnClickListener(this);
        idBackManualImage.setOnClickListener(this);
        selfieManualImage.setOnClickListener(this);
        autoLayout.setOnClickListener(this);
        personLayout.setOnClickListener(this);
        idFrontImage.setOnClickListener(this);
        idBackImage.setOnClickListener(this);
        faceImage.setOnClickListener(this);
        manualCommitButton.setOnClickListener(this);
        commitButton.setOnClickListener(this);

        bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = 2;

        // setFlags replaces the paint's whole flag set with just the underline flag, which is why
        // anti-aliasing is switched back on in the next call and not before this one.
        hotlineText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        hotlineText.getPaint().setAntiAlias(true);
        //如果自动审核不能通过就点击跳转到常见问题界面
        hotlineText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WesdIO.track("身份认证-自动审核常见问题");
                Intent intent = new Intent(activityContext, WebViewActivity.class);
                Bundle bundle = new Bundle();

                bundle.putString("web_activity_link",
                        "https://help.example/identity-faq");

                bundle.putString("web_activity_title", "常见问题");
                intent.putExtras(bundle);
                activityContext.startActivity(intent);
            }
        });

        // Restores state after recreation. Fields on a fresh instance start null, so the saved
        // paths are always taken, and the front and back are marked uploaded when a path was
        // saved. The server fetch runs only on first creation.
        if (savedInstanceState != null) {
            //恢复之前保存的数据
            if(TextUtils.isEmpty(idCardPath)){
                // The saved path is read first and then decoded straight into the preview, so the
                // image matches the file shown before recreation.
                idCardPath = savedInstanceState.getString("idcardPath");
                BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeFile(idCardPath));
                idFrontImage.setImageDrawable(drawable);
                // Restoring the uploaded flag keeps the face and back scans unlocked after a
                // rotation, since both clicks test idCardUploaded.
                idCardUploaded = !TextUtils.isEmpty(idCardPath);

            }
            if (TextUtils.isEmpty(idBackPath)) {
                idBackPath = savedInstanceState.getString("idBackCardPath");
                BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeFile(idBackPath));
                idBackImage.setImageDrawable(drawable);
                idBackUploaded = !TextUtils.isEmpty(idBackPath);
            }
            // The face has no uploaded flag of its own, so only its preview comes back.
            if (TextUtils.isEmpty(facePath)) {
                facePath = savedInstanceState.getString("facePath");
                BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeFile(facePath));
                faceImage.setImageDrawable(drawable);
            }

            // Only the text is restored; loadNameAndIdentity is not called again on recreation, so
            // the masked name and number come from the bundle.
            nameIdentifyText.setText(savedInstanceState.getString("identify"));

            // Keeping the last upload list here lets the next onSaveInstanceState write it out
            // again.
            pathList = savedInstanceState.getStringArrayList("pathArrList");

        } else {
            // Runs only on a fresh start; its callbacks chain to loadNameAndIdentity, so the
            // status request and the name request follow in that order.
            fetchAuthStatus();  //查询此用户认证状态
        }

    }

    /**
     * Copies this user's stored face-failure record from the local database into preferences,
     * where onActivityResult reads and updates it. The map carries a count under "times" and a
     * time under "time"; a non-empty map must hold both, because each value is unboxed. An empty
     * map leaves the preferences as they were.
     */
    private void loadFailedTimes() {
        EvleMexDbManager dbManager = new EvleMexDbManager(activityContext);
        Map<String, Long> failedInfo = dbManager.queryFailedTime(UserUtils.getInstance().getUserId());
        if (failedInfo.size() > 0) {
            PrefUtil.putInt(activityContext, "face_failed_times", failedInfo.get("times").intValue());
            PrefUtil.putLong(activityContext, "face_failed_twice_time", failedInfo.get("time").longValue());
        }
        // Each call opens its own manager, so it is closed here once the single query is done.
        dbManager.closeDB();
    }


    /**
     * Clears the toolbar title, hides the plain title view, shows the auth header with a customer
     * service link, and installs the toolbar as the action bar with a home arrow.
     */
    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.title);
        toolbar.setTitle("");
        titleView.setVisibility(View.GONE);
        findViewById(R.id.authLayout).setVisibility(View.VISIBLE);

        // The link text comes from the hotline string resource; a tap is tracked and then opens
        // customer service through the base class.
        TextView customServiceText = (TextView) findViewById(R.id.customService);
        customServiceText.setText(getResources().getString(R.string.hotline));
        customServiceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WesdIO.track("身份认证-联系客服");
                goToContactCustomerService();  //跳转到客服
            }
        });

        // getSupportActionBar returns the toolbar only after setSupportActionBar, so these two
        // calls must stay in this order; the home arrow they enable finishes the screen in
        // onOptionsItemSelected.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Last list handed to uploadAuthPics, kept so onSaveInstanceState can save it and onCreate
     * restore it.
     */
    ArrayList<String> pathList = new ArrayList<>();

    //上传各种照片，人脸照片时pathList中的最后两个是best和env
    void uploadAuthPics(final String type, String delta, final ArrayList<String> pathList, String prefix) {

        // Uploads one ID image or a full face set as multipart parts, then maps the returned
        // status onto the matching row. A list of one path is an ID side chosen by type, "idcard"
        // for the front and any other type for the back; a longer list is a face set whose last
        // two entries are the best and env images. The list must not be empty, since both branches
        // read index 0 or the tail.
        DialogUtils.showLoading(activityContext, "上传中...");
        // Stored before the request goes out, so state saved during the upload names the files
        // being sent.
        this.pathList = pathList;
        // The token saved under "cbtk" goes into the API client; an empty default still builds and
        // sends the request.
        String authToken = PrefUtil.getString(activityContext, "cbtk", "");
        ApiService apiService = AppHelper.createApi(String.format(ApiConfig.BASE_URL_FORMAT, ApiConfig.HOST), authToken);

        // Keys act as part names; HashMap replaces a key already present, so two files with the
        // same prefix and name leave only the last one in the upload.
        Map<String, RequestBody> params = new HashMap<>();
        // For a face list of five paths, indexes 0 to 2 go out with the prefix, index 3 as best-
        // and index 4 as env-; a list of exactly two sends only best- and env- because the loop
        // runs zero times.
        if (pathList.size() > 1) {
            for (int i = 0; i < pathList.size() - 2; i++) {
                File file = new File(pathList.get(i));
                RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), file);
                // The key closes the part name with a quote and adds a filename attribute, so
                // every part is named file and they differ by filename: prefix action- with
                // idcard.jpg gives file"; filename="action-idcard.jpg.
                params.put("file\"; filename=\"" + prefix + file.getName(), requestBody);
            }
            File bestFile = new File(pathList.get(pathList.size() - 2));
            RequestBody bestRequestBody = RequestBody.create(MediaType.parse("image/*"), bestFile);
            params.put("file\"; filename=\"best-" + bestFile.getName(), bestRequestBody);

            File envFile = new File(pathList.get(pathList.size() - 1));
            RequestBody envRequestBody = RequestBody.create(MediaType.parse("image/*"), envFile);
            params.put("file\"; filename=\"env-" + envFile.getName(), envRequestBody);
        } else {
            File file = new File(pathList.get(0));
            RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), file);
            params.put("file\"; filename=\"" + prefix + file.getName(), requestBody);
        }
        // The username saved in preferences goes along with type and delta; the Retrofit callback
        // runs on the main thread, which is why it can change views directly.
        apiService.uploadAuthPics(params, type, delta, PrefUtil.getString(activityContext, "username", "")).enqueue(new CookieCallBack<UploadAuthPicResponse>(activityContext) {
            @Override
            public void onResponse(Call<UploadAuthPicResponse> call, Response<UploadAuthPicResponse> response) {
                // The spinner is closed first on every response, before the base callback runs.
                DialogUtils.dismissLoading();
                super.onResponse(call, response);
                // Only HTTP 200 reads the body; any other code resets the face row, when this was
                // a face set, and shows no dialog from here.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    UploadAuthPicResponse data = response.body();
                    if (data != null) {
                        //上传的状态，成功或者失败
                        if (data.getStatus().equals("upload")) {//已上传
                            // The row is chosen by list size first and type second, so a face set
                            // never falls into the ID branches whatever type is passed. "upload"
                            // is treated as a success: blue submitted text, submitted icon, flag
                            // set and preview shown.
                            if (pathList.size() > 1) {  //人脸照片
                                faceSubmitText.setText("已提交");
                                faceSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                faceStatusImage.setImageResource(R.drawable.ic_tabau_submitted_n);
                                updateAutoSubmitState(idCardVerified, true, idBackVerified);
                                // The face preview shows the last list entry, which is the env
                                // image, not the best one.
                                facePath = pathList.get(pathList.size() - 1);
                                BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeFile(facePath));
                                faceImage.setImageDrawable(drawable);
                            } else if ("idcard".equals(type)) {  //身份证照片（正面）
                                idFrontSubmitText.setText("已提交");
                                idFrontSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                idFrontStatusImage.setImageResource(R.drawable.ic_tabau_submitted_n);
                                updateAutoSubmitState(true, faceVerified, idBackVerified);
                                idCardPath = pathList.get(0);
                                BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeFile(idCardPath));
                                idFrontImage.setImageDrawable(drawable);
                                idCardUploaded = true;
                            } else { //身份证反面图片
                                idBackSubmitText.setText("已提交");
                                idBackSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                idBackStatusImage.setImageResource(R.drawable.ic_tabau_submitted_n);
                                updateAutoSubmitState(idCardVerified, faceVerified, true);
                                idBackPath = pathList.get(0);
                                BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeFile(idBackPath));
                                idBackImage.setImageDrawable(drawable);
                                idBackUploaded = true;
                            }
                            // A non-empty server message wins over the default text; every branch
                            // below ends with the same choice.
                            if(!TextUtils.isEmpty(data.getMsg())){
                                DialogUtils.showDialog(activityContext, "", data.getMsg(), "确定", "", 0, 0, false, null, null);
                            }else{
                                DialogUtils.showDialog(activityContext, "", "上传成功", "确定", "", 0, 0, false, null, null);
                            }
                        } else if (data.getStatus().equals("failed")) {//失败
                            if (pathList.size() > 1) {//人脸照片
                                faceSubmitText.setText("前往提交");
                                faceSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                faceStatusImage.setImageResource(R.drawable.ic_tabau_submit_n);
                                updateAutoSubmitState(idCardVerified, false, idBackVerified);
                                // A failed face resets all three previews to placeholders even
                                // though only the face flag is cleared.
                                faceImage.setImageResource(R.drawable.ic_identityau_face_n);
                                idFrontImage.setImageResource(R.drawable.ic_identityau_id_n);
                                idBackImage.setImageResource(R.drawable.ic_identityau_idback_n);
                            } else if ("idcard".equals(type)) {  //身份证正面
                                idFrontSubmitText.setText("前往提交");
                                idFrontSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                idFrontStatusImage.setImageResource(R.drawable.ic_tabau_submit_n);
                                updateAutoSubmitState(false, faceVerified, idBackVerified);
                                idFrontImage.setImageResource(R.drawable.ic_identityau_id_n);
                                idCardUploaded = false;
                                // Counts front failures in preferences and stamps the time when
                                // the count first exceeds one: the first failure gives 1 and no
                                // stamp, the second gives 2 and stamps now, later ones keep that
                                // first stamp.
                                PrefUtil.putInt(activityContext, "id_failed_times", PrefUtil.getInt(activityContext, "id_failed_times", 0) + 1);
                                if (PrefUtil.getInt(activityContext, "id_failed_times", 0) > 1 && PrefUtil.getLong(activityContext, "id_failed_twice_time", 0L) == 0) {
                                    PrefUtil.putLong(activityContext, "id_failed_twice_time", System.currentTimeMillis());
                                }
                            } else {  //身份证背面
                                idBackSubmitText.setText("前往提交");
                                idBackSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                idBackStatusImage.setImageResource(R.drawable.ic_tabau_submit_n);
                                updateAutoSubmitState(idCardVerified, faceVerified, false);
                                idBackImage.setImageResource(R.drawable.ic_identityau_idback_n);
                                idBackUploaded = false;
                                // The back side keeps its own counter and stamp under separate
                                // keys, following the same rule.
                                PrefUtil.putInt(activityContext, "id_back_failed_times", PrefUtil.getInt(activityContext, "id_back_failed_times", 0) + 1);
                                if (PrefUtil.getInt(activityContext, "id_back_failed_times", 0) > 1 && PrefUtil.getLong(activityContext, "id_back_failed_twice_time", 0L) == 0) {
                                    PrefUtil.putLong(activityContext, "id_back_failed_twice_time", System.currentTimeMillis());
                                }
                            }
                            if(!TextUtils.isEmpty(data.getMsg())){
                                DialogUtils.showDialog(activityContext, "", data.getMsg(), "确定", "", 0, 0, false, null, null);
                            }else{
                                DialogUtils.showDialog(activityContext, "", "上传失败", "确定", "", 0, 0, false, null, null);
                            }
                        } else if (data.getStatus().equals("passed")) { //校验结果passed
                            if (pathList.size() > 1) {  //人脸照片结果
                                faceSubmitText.setText("已认证");
                                faceSubmitText.setTextColor(Color.parseColor("#333333"));
                                faceStatusImage.setImageResource(R.drawable.ic_tabau_success_n);
                                updateAutoSubmitState(idCardVerified, true, idBackVerified);
                                facePath = pathList.get(pathList.size() - 1);
                                BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeFile(facePath));
                                faceImage.setImageDrawable(drawable);
                            } else if ("idcard".equals(type)) {  //身份证结果
                                idFrontSubmitText.setText("已认证");
                                idFrontSubmitText.setTextColor(Color.parseColor("#333333"));
                                idFrontStatusImage.setImageResource(R.drawable.ic_tabau_success_n);
                                updateAutoSubmitState(true, faceVerified, idBackVerified);
                                idCardPath = pathList.get(0);
                                BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeFile(idCardPath));
                                idFrontImage.setImageDrawable(drawable);
                                idCardUploaded = true;
                            } else { //身份证背面结果
                                idBackSubmitText.setText("已认证");
                                idBackSubmitText.setTextColor(Color.parseColor("#333333"));
                                idBackStatusImage.setImageResource(R.drawable.ic_tabau_success_n);
                                updateAutoSubmitState(idCardVerified, faceVerified, true);
                                idBackPath = pathList.get(0);
                                BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeFile(idBackPath));
                                idBackImage.setImageDrawable(drawable);
                                idBackUploaded = true;
                            }

                            // Face passes get a confirm callback with an empty body while ID
                            // passes get none; in both cases the dialog just closes on confirm.
                            if (pathList.size() > 1) {
                                if(!TextUtils.isEmpty(data.getMsg())){
                                    DialogUtils.showDialog(activityContext, "", data.getMsg(), "确定", "", 0, 0, false, new ConfirmCallback() {
                                        @Override
                                        public void onConfirm() {

                                        }
                                    }, null);
                                }else{
                                    DialogUtils.showDialog(activityContext, "", "图片校验成功!", "确定", "", 0, 0, false, new ConfirmCallback() {
                                        @Override
                                        public void onConfirm() {

                                        }
                                    }, null);
                                }

                            } else {
                                if(!TextUtils.isEmpty(data.getMsg())){
                                    DialogUtils.showDialog(activityContext, "", data.getMsg(), "确定", "", 0, 0, false, null, null);
                                }else{
                                    DialogUtils.showDialog(activityContext, "", "图片校验成功!", "确定", "", 0, 0, false, null, null);
                                }
                            }
                        } else if (data.getStatus().equals("submitted")) { //已提交
                            if (pathList.size() > 1) {
                                faceSubmitText.setText("已提交");
                                faceSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                faceStatusImage.setImageResource(R.drawable.ic_tabau_submitted_n);
                                updateAutoSubmitState(idCardVerified, true, idBackVerified);
                                facePath = pathList.get(pathList.size() - 1);
                                BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeFile(facePath));
                                faceImage.setImageDrawable(drawable);
                            } else if ("idcard".equals(type)) {
                                idFrontSubmitText.setText("已提交");
                                idFrontSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                idFrontStatusImage.setImageResource(R.drawable.ic_tabau_submitted_n);
                                updateAutoSubmitState(true, faceVerified, idBackVerified);
                                idCardPath = pathList.get(0);
                                BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeFile(idCardPath));
                                idFrontImage.setImageDrawable(drawable);
                                idCardUploaded = true;
                            } else {
                                idBackSubmitText.setText("已提交");
                                idBackSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                idBackStatusImage.setImageResource(R.drawable.ic_tabau_submitted_n);
                                updateAutoSubmitState(idCardVerified, faceVerified, true);
                                idBackPath = pathList.get(0);
                                BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeFile(idBackPath));
                                idBackImage.setImageDrawable(drawable);
                                idBackUploaded = true;
                            }
                            if(!TextUtils.isEmpty(data.getMsg())){
                                DialogUtils.showDialog(activityContext, "", data.getMsg(), "确定", "", 0, 0, false, null, null);
                            }else{
                                DialogUtils.showDialog(activityContext, "", "上传成功", "确定", "", 0, 0, false, null, null);
                            }
                        } else if (data.getStatus().equals("unpassedOcr")) {  //身份证或者人脸识别未通过
                            updateAutoSubmitState(false, false, false);
                            faceSubmitText.setText("前往提交");
                            faceSubmitText.setTextColor(Color.parseColor("#1372e0"));
                            idFrontSubmitText.setText("前往提交");
                            idFrontSubmitText.setTextColor(Color.parseColor("#1372e0"));
                            idBackSubmitText.setText("前往提交");
                            idBackSubmitText.setTextColor(Color.parseColor("#1372e0"));
                            faceStatusImage.setImageResource(R.drawable.ic_tabau_submit_n);
                            idFrontStatusImage.setImageResource(R.drawable.ic_tabau_submit_n);
                            idBackStatusImage.setImageResource(R.drawable.ic_tabau_submit_n);
                            // A rejected face set also clears both uploaded flags, so the front
                            // has to be scanned again before the face or back scan will open.
                            if (pathList.size() > 1) {
                                faceImage.setImageResource(R.drawable.ic_identityau_face_n);
                                idFrontImage.setImageResource(R.drawable.ic_identityau_id_n);
                                idBackImage.setImageResource(R.drawable.ic_identityau_idback_n);
                                idCardUploaded = false;
                                idBackUploaded = false;
                            } else if ("idcard".equals(type)) {
                                // The rejected front path is still stored, so a later permission
                                // grant that redraws non-empty paths would show it again; here
                                // only idCardUploaded is cleared.
                                idCardPath = pathList.get(0);
                                idCardUploaded = false;
                                idFrontImage.setImageResource(R.drawable.ic_identityau_id_n);
                                idBackImage.setImageResource(R.drawable.ic_identityau_idback_n);
                                faceImage.setImageResource(R.drawable.ic_identityau_face_n);
                            } else {
                                idBackPath = pathList.get(0);
                                idBackUploaded = false;
                                idFrontImage.setImageResource(R.drawable.ic_identityau_id_n);
                                idBackImage.setImageResource(R.drawable.ic_identityau_idback_n);
                                faceImage.setImageResource(R.drawable.ic_identityau_face_n);
                            }

                            if(!TextUtils.isEmpty(data.getMsg())){
                                DialogUtils.showDialog(activityContext, "", data.getMsg(), "确定", "", 0, 0, false, null, null);
                            }else{
                                DialogUtils.showDialog(activityContext, "", "身份证校验失败", "确定", "", 0, 0, false, null, null);
                            }
                        } else if (data.getStatus().equals("unpassedIdFace")) {  // 未通过人脸识别
                            faceSubmitText.setText("前往提交");
                            faceSubmitText.setTextColor(Color.parseColor("#1372e0"));
                            faceStatusImage.setImageResource(R.drawable.ic_tabau_submit_n);
                            updateAutoSubmitState(false, false, false);
                            if (pathList.size() > 1) {
                                faceImage.setImageResource(R.drawable.ic_identityau_face_n);
                                idFrontImage.setImageResource(R.drawable.ic_identityau_id_n);
                                idBackImage.setImageResource(R.drawable.ic_identityau_idback_n);
                            } else if ("idcard".equals(type)) {
                                updateAutoSubmitState(false, false, false);
                                idCardPath = pathList.get(0);
                                idFrontImage.setImageResource(R.drawable.ic_identityau_id_n);
                                idCardUploaded = false;
                                faceImage.setImageResource(R.drawable.ic_identityau_face_n);
                            } else {
                                updateAutoSubmitState(false, false, false);
                                idBackPath = pathList.get(0);
                                idBackImage.setImageResource(R.drawable.ic_identityau_idback_n);
                                idBackUploaded = false;
                                faceImage.setImageResource(R.drawable.ic_identityau_face_n);
                            }
                            if(!TextUtils.isEmpty(data.getMsg())){
                                DialogUtils.showDialog(activityContext, "", data.getMsg(), "确定", "", 0, 0, false, null, null);
                            }else{
                                DialogUtils.showDialog(activityContext, "", "未通过认证", "确定", "", 0, 0, false, null, null);
                            }
                        }

                        //response.body  == null
                    } else {
                        // A 200 with no body counts as a failed upload: the face row resets if
                        // this was a face set, and the failure dialog shows either way.
                        if (pathList.size() > 1) {//pathList长度为1表示只上传了一张身份证照片
                            faceSubmitText.setText("前往提交");
                            faceSubmitText.setTextColor(Color.parseColor("#1372e0"));
                            faceStatusImage.setImageResource(R.drawable.ic_tabau_submit_n);
                            updateAutoSubmitState(idCardVerified, false, idBackVerified);  //人脸没有认证成功
                            faceImage.setImageResource(R.drawable.ic_identityau_face_n);
                        }
                        DialogUtils.showDialog(activityContext, "", "上传失败", "确定", "", 0, 0, false, null, null);
                    }
                } else {
                    if (pathList.size() > 1) {
                        faceSubmitText.setText("前往提交");
                        faceSubmitText.setTextColor(Color.parseColor("#1372e0"));
                        faceStatusImage.setImageResource(R.drawable.ic_tabau_submit_n);
                        updateAutoSubmitState(idCardVerified, false, idBackVerified);
                        faceImage.setImageResource(R.drawable.ic_identityau_face_n);
                    }
                }
            }

            @Override
            public void onFailure(Call<UploadAuthPicResponse> call, Throwable t) {
                // A network error closes the spinner and leaves every row as it was; anything
                // further is left to the base callback.
                DialogUtils.dismissLoading();
                super.onFailure(call, t);
            }
        });

    }

    // 查询各张照片的认证状态
    void fetchAuthStatus() {
        // With no network only a dialog shows, and loadNameAndIdentity is not reached. Otherwise
        // every item's status is requested, and each item that is passed or submitted gets its row
        // set, its flag marked and its image downloaded on a worker thread that posts a code to
        // handler.
        if (!AppHelper.isNetworkAvailable(activityContext)) {
            DialogUtils.showMessageDialog(activityContext, "网络不可用", "确定", "", 0, 0, false, null, null);
        } else {
            // onResponse never closes this spinner itself; handler closes it on the first download
            // message, and loadNameAndIdentity then shows and closes its own.
            DialogUtils.showLoading(activityContext, "获取中...");
            String authToken = PrefUtil.getString(activityContext, "cbtk", "");
            ApiService apiService = AppHelper.createApi(String.format(ApiConfig.BASE_URL_FORMAT, ApiConfig.HOST), authToken);
            Call<PicResponse> call = apiService.getAuthPics();
            call.enqueue(new CookieCallBack<PicResponse>(activityContext) {
                @Override
                public void onResponse(Call<PicResponse> call, Response<PicResponse> response) {

                    super.onResponse(call, response);

                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        PicResponse picResponse = response.body();
                        // A missing body or a status other than SUCCESS only shows a toast; the
                        // name request still follows below.
                        if (picResponse == null || !"SUCCESS".equals(picResponse.getStatus())) {
                            FaceAuthActivity.this.showToast("数据异常");
                        } else {
                            if (picResponse.getObject() != null) {
                                // The object maps "idface" to the automatic items and "selfie" to
                                // the manual ones; either may be absent, so each block below
                                // checks for null first.
                                final PicStatusInfo statusInfo = picResponse.getObject().get("idface");
                                final PicStatusInfo selfieInfo = picResponse.getObject().get("selfie");

                                if (selfieInfo != null && selfieInfo.getFace() != null) {
                                    // Passed and submitted differ only in text, colour and icon,
                                    // and both count the item as done; any other status leaves the
                                    // row at its defaults.
                                    if ("passed".equals(selfieInfo.getFace().getStatus())) {
                                        faceManualSubmitText.setText("已认证");
                                        faceManualSubmitText.setTextColor(Color.parseColor("#333333"));
                                        faceManualSubmitImage.setImageResource(R.drawable.ic_tabau_success_n);
                                        // The current values go in for the other two manual items,
                                        // so only the selfie flag changes.
                                        updateManualSubmitState(idManualDone, true, idBackManualDone);
                                        //异步加载到ImageView中
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The message is taken before the slow download;
                                                // code 3 makes handler draw the selfie preview.
                                                Message msg = handler.obtainMessage();
                                                msg.what = 3;
                                                // The field is written before sendMessage, so
                                                // handler, which reads the field rather than the
                                                // message, finds the path once the message reaches
                                                // the main thread.
                                                selfiePath = AppHelper.saveBitmap(AppHelper.loadImage(selfieInfo.getFace().getUrl(), false),
                                                        activityContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/evlemex/photo/", "selfphoto");
                                                handler.sendMessage(msg);
                                            }
                                        }).start();

                                    } else if ("submitted".equals(selfieInfo.getFace().getStatus())) {
                                        faceManualSubmitText.setText("已提交");
                                        faceManualSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                        faceManualSubmitImage.setImageResource(R.drawable.ic_tabau_submitted_n);
                                        updateManualSubmitState(idManualDone, true, idBackManualDone);
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Message msg = handler.obtainMessage();
                                                msg.what = 3;
                                                selfiePath = AppHelper.saveBitmap(AppHelper.loadImage(selfieInfo.getFace().getUrl(), false),
                                                        activityContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/evlemex/photo/", "selfphoto");
                                                handler.sendMessage(msg);
                                            }
                                        }).start();
                                    }
                                }

                                // Manual front: both statuses set the front flag and download into
                                // "selfidphoto", then code 2 draws idFrontManualImage.
                                if (selfieInfo != null && selfieInfo.getIdcard() != null) {
                                    if ("passed".equals(selfieInfo.getIdcard().getStatus())) {
                                        idManualSubmitText.setText("已认证");
                                        idManualSubmitText.setTextColor(Color.parseColor("#333333"));
                                        idManualSubmitImage.setImageResource(R.drawable.ic_tabau_success_n);
                                        // Current values go in for the selfie and back, so only
                                        // the front flag moves.
                                        updateManualSubmitState(true, faceManualDone, idBackManualDone);
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Message msg = handler.obtainMessage();
                                                msg.what = 2;
                                                idCardPhotoPath = AppHelper.saveBitmap(AppHelper.loadImage(selfieInfo.getIdcard().getUrl(), false),
                                                        activityContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/evlemex/photo/", "selfidphoto");
                                                handler.sendMessage(msg);
                                            }
                                        }).start();
                                    } else if ("submitted".equals(selfieInfo.getIdcard().getStatus())) {
                                        idManualSubmitText.setText("已提交");
                                        idManualSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                        idManualSubmitImage.setImageResource(R.drawable.ic_tabau_submitted_n);
                                        updateManualSubmitState(true, faceManualDone, idBackManualDone);
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Message msg = handler.obtainMessage();
                                                msg.what = 2;
                                                idCardPhotoPath = AppHelper.saveBitmap(AppHelper.loadImage(selfieInfo.getIdcard().getUrl(), false),
                                                        activityContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/evlemex/photo/", "selfidphoto");
                                                handler.sendMessage(msg);
                                            }
                                        }).start();
                                    }
                                }

                                // Manual back: saved as "selfidbackphoto", then code 9 draws
                                // idBackManualImage.
                                if (selfieInfo != null && selfieInfo.getIdBackCard() != null) {
                                    if ("passed".equals(selfieInfo.getIdBackCard().getStatus())) {
                                        idBackManualSubmitText.setText("已认证");
                                        idBackManualSubmitText.setTextColor(Color.parseColor("#333333"));
                                        idBackManualSubmitImage.setImageResource(R.drawable.ic_tabau_success_n);
                                        updateManualSubmitState(idManualDone, faceManualDone, true);
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Message msg = handler.obtainMessage();
                                                msg.what = 9;
                                                idBackPhotoPath = AppHelper.saveBitmap(AppHelper.loadImage(selfieInfo.getIdBackCard().getUrl(), false),
                                                        activityContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/evlemex/photo/", "selfidbackphoto");
                                                handler.sendMessage(msg);
                                            }
                                        }).start();
                                    } else if ("submitted".equals(selfieInfo.getIdBackCard().getStatus())) {
                                        idBackManualSubmitText.setText("已提交");
                                        idBackManualSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                        idBackManualSubmitImage.setImageResource(R.drawable.ic_tabau_submitted_n);
                                        updateManualSubmitState(idManualDone, faceManualDone, true);
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Message msg = handler.obtainMessage();
                                                msg.what = 9;
                                                idBackPhotoPath = AppHelper.saveBitmap(AppHelper.loadImage(selfieInfo.getIdBackCard().getUrl(), false),
                                                        activityContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/evlemex/photo/", "selfidbackphoto");
                                                handler.sendMessage(msg);
                                            }
                                        }).start();
                                    }
                                }

                                // Automatic face: code 1 with arg1 0 tells handler to draw
                                // faceImage rather than the front ID.
                                if (statusInfo != null && statusInfo.getFace() != null) {
                                    if ("passed".equals(statusInfo.getFace().getStatus())) {
                                        faceSubmitText.setText("已认证");
                                        faceSubmitText.setTextColor(Color.parseColor("#333333"));
                                        faceStatusImage.setImageResource(R.drawable.ic_tabau_success_n);
                                        updateAutoSubmitState(idCardVerified, true, idBackVerified);
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Message msg = handler.obtainMessage();
                                                msg.what = 1;
                                                msg.arg1 = 0;  //表示的是人脸部分
                                                facePath = AppHelper.saveBitmap(AppHelper.loadImage(statusInfo.getFace().getUrl(),
                                                        false), activityContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/evlemex/photo/", "face");
                                                handler.sendMessage(msg);
                                            }
                                        }).start();
                                    } else if ("submitted".equals(statusInfo.getFace().getStatus())) {
                                        faceSubmitText.setText("已提交");
                                        faceSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                        faceStatusImage.setImageResource(R.drawable.ic_tabau_submitted_n);
                                        updateAutoSubmitState(idCardVerified, true, idBackVerified);
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Message msg = handler.obtainMessage();
                                                msg.what = 1;
                                                msg.arg1 = 0;
                                                facePath = AppHelper.saveBitmap(AppHelper.loadImage(statusInfo.getFace().getUrl(),
                                                        false), activityContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/evlemex/photo/", "face");
                                                handler.sendMessage(msg);
                                            }
                                        }).start();
                                    }
                                }

                                // Automatic front: updateAutoSubmitState sets idCardUploaded at
                                // once, before the image arrives, so the face and back scans
                                // unlock straight away; code 0 draws the preview later.
                                if (statusInfo != null && statusInfo.getIdcard() != null) {
                                    if ("passed".equals(statusInfo.getIdcard().getStatus())) {
                                        idFrontSubmitText.setText("已认证");
                                        idFrontSubmitText.setTextColor(Color.parseColor("#333333"));
                                        idFrontStatusImage.setImageResource(R.drawable.ic_tabau_success_n);
                                        updateAutoSubmitState(true, faceVerified, idBackVerified);
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Message msg = handler.obtainMessage();
                                                msg.what = 0;
                                                idCardPath = AppHelper.saveBitmap(AppHelper.loadImage(statusInfo.getIdcard().getUrl(),
                                                        false), activityContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/evlemex/photo/", "idcrad");
                                                handler.sendMessage(msg);
                                            }
                                        }).start();
                                    } else if ("submitted".equals(statusInfo.getIdcard().getStatus())) {
                                        idFrontSubmitText.setText("已提交");
                                        idFrontSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                        idFrontStatusImage.setImageResource(R.drawable.ic_tabau_submitted_n);
                                        updateAutoSubmitState(true, faceVerified, idBackVerified);
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Message msg = handler.obtainMessage();
                                                msg.what = 0;
                                                idCardPath = AppHelper.saveBitmap(AppHelper.loadImage(statusInfo.getIdcard().getUrl(),
                                                        false), activityContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/evlemex/photo/", "idcrad");
                                                handler.sendMessage(msg);
                                            }
                                        }).start();
                                    }
                                }

                                // Automatic back: code 8 draws idBackImage and sets idBackUploaded
                                // once a path exists.
                                if (statusInfo != null && statusInfo.getIdBackCard() != null) {
                                    if ("passed".equals(statusInfo.getIdBackCard().getStatus())) {
                                        idBackSubmitText.setText("已认证");
                                        idBackSubmitText.setTextColor(Color.parseColor("#333333"));
                                        idBackStatusImage.setImageResource(R.drawable.ic_tabau_success_n);
                                        updateAutoSubmitState(idCardVerified, faceVerified, true);
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Message msg = handler.obtainMessage();
                                                msg.what = 8;
                                                idBackPath = AppHelper.saveBitmap(AppHelper.loadImage(statusInfo.getIdBackCard().getUrl(),
                                                        false), activityContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/evlemex/photo/", "idBackCard");
                                                handler.sendMessage(msg);
                                            }
                                        }).start();
                                    } else if ("submitted".equals(statusInfo.getIdBackCard().getStatus())) {
                                        idBackSubmitText.setText("已提交");
                                        idBackSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                        idBackStatusImage.setImageResource(R.drawable.ic_tabau_submitted_n);
                                        updateAutoSubmitState(idCardVerified, faceVerified, true);
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Message msg = handler.obtainMessage();
                                                msg.what = 8;
                                                idBackPath = AppHelper.saveBitmap(AppHelper.loadImage(statusInfo.getIdBackCard().getUrl(),
                                                        false), activityContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/evlemex/photo/", "idBackCard");
                                                handler.sendMessage(msg);
                                            }
                                        }).start();
                                    }
                                }
                            }
                        }
                    }
                    // Reached for any HTTP response whatever its code or body, so the name line
                    // loads even when the status data is unusable.
                    loadNameAndIdentity();  //获取姓名和身份证号
                }

                @Override
                public void onFailure(Call<PicResponse> call, Throwable t) {
                    DialogUtils.dismissLoading();
                    super.onFailure(call, t);
                    // A network failure moves on to the name request as well.
                    loadNameAndIdentity();
                }
            });
        }
    }


    void loadNameAndIdentity() {
        // Fetches the name and ID number for the saved username and shows them masked; on a
        // missing body, a non-200 code or a network failure the line is hidden instead.
        if (!AppHelper.isNetworkAvailable(activityContext)) {
            DialogUtils.showMessageDialog(activityContext, "网络不可用", "确定", "", 0, 0, false, null, null);
        } else {
            DialogUtils.showLoading(activityContext, "获取中...");
            String authToken = PrefUtil.getString(activityContext, "cbtk", "");
            ApiService apiService = AppHelper.createApi(String.format(ApiConfig.BASE_URL_FORMAT, ApiConfig.HOST), authToken);
            String phone = PrefUtil.getString(activityContext, "username", "");
            Call<NameAndIdentifyResponse> call = apiService.getNameAndIdentify(phone);
            call.enqueue(new CookieCallBack<NameAndIdentifyResponse>(activityContext) {
                @Override
                public void onResponse(Call<NameAndIdentifyResponse> call, Response<NameAndIdentifyResponse> response) {
                    super.onResponse(call, response);
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        NameAndIdentifyResponse produce = response.body();
                        if (produce != null) {
                            // Keeps the first 3 characters and everything from index 14: an
                            // 18-character number shows characters 0 to 2, ten stars, then
                            // characters 14 to 17. The number needs at least 14 characters or
                            // substring throws.
                            nameIdentifyText.setText(produce.getName() + "/" + produce.getCardNo().substring(0, 3) + "**********" + produce.getCardNo().substring(14));
                        } else {
                            nameIdentifyText.setVisibility(View.INVISIBLE);
                            FaceAuthActivity.this.showToast("数据异常");
                        }
                    } else {
                        nameIdentifyText.setVisibility(View.INVISIBLE);
                    }
                    // Closed after the view update on every response path; the failure path closes
                    // it before the base callback.
                    DialogUtils.dismissLoading();
                }

                @Override
                public void onFailure(Call<NameAndIdentifyResponse> call, Throwable t) {
                    nameIdentifyText.setVisibility(View.INVISIBLE);
                    DialogUtils.dismissLoading();
                    super.onFailure(call, t);
                }
            });
        }
    }

    /**
     * Dispatches on the request code: face scans and the result screen, the manual front, back and
     * selfie captures, and the automatic ID scans. Image work runs on worker threads that post a
     * code to handler, so uploads start on the main thread.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is read without a null check, so a RESULT_OK return must carry an intent with a
        // JSON string under "result".
        if (requestCode == FACE_SCAN_REQUEST && resultCode == RESULT_OK) {
            String result = data.getStringExtra("result");
            Intent intent = new Intent(this, FaceResultActivity.class);
            try {
                JSONObject obj = new JSONObject(result);
                // The scan's "result" field must equal the success text exactly; on success "imgs"
                // must be present, since its length is read.
                if (obj.optString("result").equals("验证成功")) {
                    JSONArray imgArr = obj.optJSONArray("imgs");
                    intent.putExtra("success", true);
                    facePhotos = new ArrayList<>();
                    for (int i = 0; i < imgArr.length(); i++) {
                        String value = imgArr.optString(i);
                        facePhotos.add(value);
                    }
                    // best and env go after the scanned images, giving uploadAuthPics the layout
                    // it expects, with best and env as the last two entries.
                    facePhotos.add(obj.optString("best"));
                    facePhotos.add(obj.optString("env"));
                    // Held in fields because the upload waits until FaceResultActivity returns.
                    deltaValue = obj.optString("delta");
                } else {  //人脸失败
                    intent.putExtra("success", false);
                    // Each failed scan adds one to the stored failure count.
                    PrefUtil.putInt(activityContext, "face_failed_times", PrefUtil.getInt(activityContext, "face_failed_times", 0) + 1);
                }
                // One-day window: a stamp at least a day old resets count and stamp; no stamp
                // writes one when the count is exactly 5; a stamp under a day old reports 5
                // failures whatever the stored count.
                long timestamp = PrefUtil.getLong(activityContext, "face_failed_twice_time", 0L);
                int times = PrefUtil.getInt(activityContext, "face_failed_times", 0);
                // A day is 24 * 3600 * 1000 = 86,400,000 ms, which fits in an int; integer
                // division drops the rest, so 23 hours gives 0 and 25 hours gives 1.
                if (timestamp != 0 && (System.currentTimeMillis() - timestamp) / (24 * 3600 * 1000) >= 1) {
                    PrefUtil.putLong(activityContext, "face_failed_twice_time", 0L);
                    PrefUtil.putInt(activityContext, "face_failed_times", 0);
                    times = 0;
                } else if (timestamp == 0) {
                    // The stamp is written only when the count equals 5, which opens the one-day
                    // window at the fifth failure.
                    if (times == 5)
                        PrefUtil.putLong(activityContext, "face_failed_twice_time", System.currentTimeMillis());
                } else {
                    if ((System.currentTimeMillis() - timestamp) / (24 * 3600 * 1000) < 1) {  //失败间隔小于一天
                        times = 5;
                    }
                }
                // FaceResultActivity gets the success flag and the possibly capped count, and its
                // return arrives under FACE_RESULT_REQUEST.
                intent.putExtra("faceFailedTimes", times);
                startActivityForResult(intent, FACE_RESULT_REQUEST);  //跳转到结果界面
            } catch (JSONException e) {
                // A result string that is not JSON only prints the stack trace; no result screen
                // opens and no counter changes.
                e.printStackTrace();
            }
        } else if (requestCode == takePhotoRequest) {
            // Manual front captured by TakePhotoActivity, whose "path" extra points at the photo
            // it took.
            if (resultCode == RESULT_OK) {
                if (!AppHelper.isNetworkAvailable(activityContext)) {
                    DialogUtils.showMessageDialog(activityContext, "网络不可用", "确定", "", 0, 0, false, null, null);
                } else {
                    DialogUtils.showLoading(activityContext, "上传中...");
                    // Compressing and saving run off the main thread; the result comes back as
                    // handler code 5, which calls uploadIdCardPhoto with the saved path from
                    // msg.obj.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            File file = new File(data.getStringExtra("path"));
                            // When p.a returns false, code 7 is sent; handler has no case for 7,
                            // so that message only closes the spinner.
                            if(!p.a(file)){
                                aj.b("图片获取失败，请重试");
                                handler.sendEmptyMessage(7);
                            }else{
                                // The compressed copy is saved as "selfidphoto" in the app's
                                // external pictures folder, and the path returned by saveBitmap is
                                // what gets uploaded.
                                String pathFile = AppHelper.saveBitmap(AppHelper.compressImage(file.toString()),
                                        activityContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/evlemex/photo/", "selfidphoto");
                                // Code 5 goes out only while the captured file exists; otherwise
                                // nothing reaches handler from this thread and the spinner stays
                                // until another message closes it.
                                if (file.exists()) {
                                    Message msg = handler.obtainMessage();
                                    msg.what = 5;
                                    msg.obj = pathFile;
                                    handler.sendMessage(msg);
                                }
                            }
                        }
                    }).start();
                }
            }
        } else if (requestCode == takeBackPhotoRequest) {
            if (resultCode == RESULT_OK) {
                // Unlike the front, the file is checked on the main thread before the spinner
                // shows, and no network check runs here because uploadIdBackPhoto does its own.
                final File file = new File(data.getStringExtra("path"));
                if (!file.exists()) {
                    aj.b("图片获取失败，请重试");
                }else{
                    DialogUtils.showLoading(activityContext, "上传中...");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String pathFile = AppHelper.saveBitmap(AppHelper.compressImage(file.getAbsolutePath()),
                                    activityContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/evlemex/photo/", "selfidbackphoto");
                            Message msg = handler.obtainMessage();
                            // Code 6 carries the saved "selfidbackphoto" path to
                            // uploadIdBackPhoto.
                            msg.what = 6;
                            msg.obj = pathFile;
                            handler.sendMessage(msg);
                        }
                    }).start();
                }

            }
        } else if (requestCode == SELFIE_REQUEST) {  //持证自拍
            // The camera app wrote straight to the EXTRA_OUTPUT file set in onClick, so the fixed
            // path is rebuilt here rather than read from data.
            if (resultCode == RESULT_OK) {
                if (!AppHelper.isNetworkAvailable(activityContext)) {
                    DialogUtils.showMessageDialog(activityContext, "网络不可用", "确定", "", 0, 0, false, null, null);
                } else {
                    final File file = new File(activityContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                            + "/evlemex/photo/selfphoto.jpg");
                    if (!file.exists()) {
                        Toast.makeText(activityContext, "找不到自拍照片,请重试.", Toast.LENGTH_SHORT).show();
                    } else {
                        DialogUtils.showLoading(activityContext, "上传中...");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // The compressed image is saved back under the same name, so
                                // uploadSelfie, which rebuilds the same path, sends the compressed
                                // version and the returned path is not needed.
                                AppHelper.saveBitmap(AppHelper.compressImage(file.toString()),
                                        activityContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/evlemex/photo/", "selfphoto");
                                if (file.exists()) {
                                    handler.sendEmptyMessage(4);
                                }
                            }
                        }).start();
                    }
                }
            }

        } else if (requestCode == ID_FRONT_REQUEST && resultCode == RESULT_OK) {
            // The scanned front arrives as bytes under "idcardImg"; null bytes end the branch
            // without any message.
            byte[] bytes = data.getByteArrayExtra("idcardImg");
            if (bytes != null) {
                //判断存储权限。
                if (!permissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Without storage permission the scanned bytes are dropped after the dialog,
                    // so the user scans again once it is granted.
                    DialogUtils.showPermissionDialog(this, "请打开文件读写权限后重试", null);
                } else {
                    String file = AppHelper.saveImageBytes(bytes,
                            activityContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/evlemex/photo/", "idcard").toString();
                    ArrayList<String> pathArrayList = new ArrayList<>();
                    pathArrayList.add(file);
                    // A one-element list with type "idcard" sends uploadAuthPics into its front
                    // branch.
                    uploadAuthPics("idcard", "", pathArrayList, "action-");  //上传正面身份证照片
                }
            }
        } else if (requestCode == ID_BACK_REQUEST && resultCode == RESULT_OK) {  //如果是身份证反面照片
            byte[] bytes = data.getByteArrayExtra("idcardImg");
            if (bytes != null) {
                //判断存储权限。
                if (!permissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    DialogUtils.showPermissionDialog(this, "请打开文件读写权限后重试", null);
                } else {
                    String file = AppHelper.saveImageBytes(bytes,
                            activityContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/evlemex/photo/", "idBackCard").toString();
                    ArrayList<String> pathArrayList = new ArrayList<>();
                    pathArrayList.add(file);
                    // "idBackCard" is not "idcard", so the single-path upload falls into the back
                    // branch.
                    uploadAuthPics("idBackCard", "", pathArrayList, "action-");  //上传照片
                }
            }

        } else if (requestCode == FACE_RESULT_REQUEST && resultCode == RESULT_OK) {  //人脸识别结果页返回
            boolean isSuccess = data.getBooleanExtra("success", false);
            // The held face set is uploaded only when the result screen reports success and both
            // the delta and the photo list from the scan are still set.
            if (isSuccess && !TextUtils.isEmpty(deltaValue) && facePhotos != null) {
                uploadAuthPics("face", deltaValue, facePhotos, "action-");  //上传人脸
            } else {
                // Otherwise the screen's "result" extra decides: none shows a retry message, "ok"
                // uploads the selfie instead, and any other string is read as a fresh scan JSON.
                final String result = data.getStringExtra("result");
                if (result == null) {
                    aj.b("退出当前页面重试");
                } else if ("ok".equals(result)) {
                    if (!AppHelper.isNetworkAvailable(activityContext)) {
                        DialogUtils.showMessageDialog(activityContext, "网络不可用", "确定", "", 0, 0, false, null, null);
                    } else {
                        DialogUtils.showLoading(activityContext, "上传中...");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                File file = new File(activityContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                                        + "/evlemex/photo/selfphoto.jpg");
                                AppHelper.saveBitmap(AppHelper.compressImage(file.toString()),
                                        activityContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/evlemex/photo/", "selfphoto");
                                if (file.exists()) {
                                    handler.sendEmptyMessage(4);
                                }
                            }
                        }).start();
                    }
                } else {
                    Intent intent = new Intent(this, FaceResultActivity.class);
                    try {
                        JSONObject obj = new JSONObject(result);
                        // A successful rescan is uploaded at once from the local list and the
                        // result screen is still opened below; facePhotos and deltaValue keep
                        // their earlier values.
                        if ("验证成功".equals(obj.optString("result"))) {
                            JSONArray imgArr = obj.optJSONArray("imgs");
                            intent.putExtra("success", true);
                            ArrayList<String> arrayList = new ArrayList<>();
                            for (int i = 0; i < imgArr.length(); i++) {
                                String value = imgArr.optString(i);
                                arrayList.add(value);
                            }
                            arrayList.add(obj.optString("best"));
                            arrayList.add(obj.optString("env"));
                            String delta = obj.optString("delta");
                            uploadAuthPics("face", delta, arrayList, "action-");
                        } else {
                            intent.putExtra("success", false);
                            PrefUtil.putInt(activityContext, "face_failed_times", PrefUtil.getInt(activityContext, "face_failed_times", 0) + 1);
                        }
                        // Same one-day window as the scan branch, but the outcome is the
                        // faceFailedTwice flag: true with no stamp and a count of 5 or more, or
                        // with a stamp under a day old; false after a reset or below 5.
                        long timestamp = PrefUtil.getLong(activityContext, "face_failed_twice_time", 0L);
                        if (timestamp != 0 && (System.currentTimeMillis() - timestamp) / (24 * 3600 * 1000) >= 1) {
                            PrefUtil.putLong(activityContext, "face_failed_twice_time", 0L);
                            PrefUtil.putInt(activityContext, "face_failed_times", 0);
                            intent.putExtra("faceFailedTwice", false);
                        } else if (timestamp == 0) {
                            // Example: count 5 and no stamp writes the stamp and sends true; count
                            // 4 and no stamp sends false.
                            int times = PrefUtil.getInt(activityContext, "face_failed_times", 0);
                            if (times == 5)
                                PrefUtil.putLong(activityContext, "face_failed_twice_time", System.currentTimeMillis());
                            if (times >= 5) {
                                intent.putExtra("faceFailedTwice", true);
                            } else {
                                intent.putExtra("faceFailedTwice", false);
                            }
                        } else {
                            if ((System.currentTimeMillis() - timestamp) / (24 * 3600 * 1000) < 1) {//失败间隔小于一天
                                intent.putExtra("faceFailedTwice", true);
                            }
                        }
                        // The count is read again here so a reset above sends 0.
                        intent.putExtra("faceFailedTimes", PrefUtil.getInt(activityContext, "face_failed_times", 0));
                        // Reopening under the same code means this branch runs again when the
                        // screen next returns.
                        startActivityForResult(intent, FACE_RESULT_REQUEST);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // 上传自拍照片
    private void uploadSelfie() {
        // Uploads the fixed selfphoto.jpg as the manual selfie and sets the selfie row from the
        // reply. The try covers only building and enqueuing; the callback runs later, outside it.
        try {
            if (!AppHelper.isNetworkAvailable(activityContext)) {
                DialogUtils.showMessageDialog(activityContext, "网络不可用", "确定", "", 0, 0, false, null, null);
            } else {
                DialogUtils.showLoading(activityContext, "上传中...");
                // The token builds the client and is also passed as an argument of the upload
                // call.
                String authToken = PrefUtil.getString(activityContext, "cbtk", "");
                ApiService apiService = AppHelper.createApi(String.format(ApiConfig.BASE_URL_FORMAT, ApiConfig.HOST), authToken);
                File file = new File(activityContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                        + "/evlemex/photo/selfphoto.jpg");
                RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), file);
                Map<String, RequestBody> params = new HashMap<>();
                // No prefix here, so the part's filename is just selfphoto.jpg.
                params.put("file\"; filename=\"" + file.getName(), requestBody);
                apiService.uploadSelfie(params, authToken)
                        .enqueue(new CookieCallBack<CommonResponse>(activityContext) {
                            @Override
                            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                                DialogUtils.dismissLoading();
                                super.onResponse(call, response);
                                // With no body nothing changes beyond the spinner closing above.
                                if (response != null && response.body() != null) {
                                    CommonResponse responseData = response.body();
                                    if ("SUCCESS".equals(responseData.getStatus())) {
                                        DialogUtils.showDialog(activityContext, "", !TextUtils.isEmpty(responseData.getMsg()) ? responseData.getMsg() : getString(R.string.upload_photo_succeeded), "确定", "", 0, 0, false, null, null);
                                        // The preview is decoded at half size through
                                        // bitmapOptions.
                                        selfiePath = activityContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/evlemex/photo/selfphoto.jpg";
                                        BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeFile(selfiePath, bitmapOptions));
                                        selfieManualImage.setImageDrawable(drawable);
                                        // The object must be a Map or null for this cast; "passed"
                                        // gives the certified look, while any other status or no
                                        // object gives the submitted look.
                                        Map<String, String> customData = (Map<String, String>) responseData.getObject();
                                        if (customData != null) {
                                            if ("passed".equals(customData.get("status"))) {
                                                faceManualSubmitText.setText("已认证");
                                                faceManualSubmitText.setTextColor(Color.parseColor("#333333"));
                                                faceManualSubmitImage.setImageResource(R.drawable.ic_tabau_success_n);
                                            } else {
                                                faceManualSubmitText.setText("已提交");
                                                faceManualSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                                faceManualSubmitImage.setImageResource(R.drawable.ic_tabau_submitted_n);
                                            }
                                        } else {
                                            faceManualSubmitText.setText("已提交");
                                            faceManualSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                            faceManualSubmitImage.setImageResource(R.drawable.ic_tabau_submitted_n);
                                        }
                                        // Passed and submitted both mark the selfie done, keeping
                                        // the other two manual flags as they are.
                                        updateManualSubmitState(idManualDone, true, idBackManualDone);
                                    } else {
                                        // A non-SUCCESS status returns the row and preview to the
                                        // to-submit look; the selfie flag keeps the value it had.
                                        DialogUtils.showTipDialog(activityContext, "", !TextUtils.isEmpty(responseData.getMsg())
                                                ? responseData.getMsg() : "上传照片失败", "确定", "", 0, 0, false, null, null);
                                        faceManualSubmitText.setText("前往提交");
                                        faceManualSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                        faceManualSubmitImage.setImageResource(R.drawable.ic_tabau_submit_n);
                                        selfieManualImage.setImageResource(R.drawable.ic_identityau_selfie_n);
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
            // Reached only for exceptions thrown while preparing or enqueuing the request.
            DialogUtils.dismissLoading();
            showToast(getString(R.string.upload_photo_failed));
        }
    }

    // 上传手动拍摄的身份证正面照片
    private void uploadIdCardPhoto(final String path) {
        // Uploads the compressed manual front at path and sets the manual front row from the
        // reply. A missing file closes the spinner and shows the storage permission dialog instead
        // of sending.
        try {
            if (!AppHelper.isNetworkAvailable(activityContext)) {
                DialogUtils.showMessageDialog(activityContext, "网络不可用", "确定", "", 0, 0, false, null, null);
            } else {
                DialogUtils.showLoading(activityContext, "上传中...");
                String authToken = PrefUtil.getString(activityContext, "cbtk", "");
                ApiService apiService = AppHelper.createApi(String.format(ApiConfig.BASE_URL_FORMAT, ApiConfig.HOST), authToken);
                File file = new File(path);
                if (!file.exists()) {
                    DialogUtils.dismissLoading();
                    DialogUtils.showPermissionDialog(this, "请打开文件读写权限后重试", null);
                } else {
                    RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), file);
                    Map<String, RequestBody> params = new HashMap<>();
                    // Like the selfie, the part's filename is the bare file name with no prefix.
                    params.put("file\"; filename=\"" + file.getName(), requestBody);
                    apiService.uploadIdCard(params).enqueue(new CookieCallBack<CommonResponse>(activityContext) {
                        @Override
                        public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                            DialogUtils.dismissLoading();
                            super.onResponse(call, response);
                            if (response != null && response.body() != null) {
                                CommonResponse responseData = response.body();
                                if ("SUCCESS".equals(responseData.getStatus())) {
                                    DialogUtils.showTipDialog(activityContext, "", !TextUtils.isEmpty(responseData.getMsg()) ? responseData.getMsg() : "上传身份证成功!", "确定", "", 0, 0, false, null, null);
                                    // The path is stored only on success, so handler code 2 and
                                    // later redraws show the accepted image.
                                    idCardPhotoPath = path;
                                    BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeFile(idCardPhotoPath, bitmapOptions));
                                    idFrontManualImage.setImageDrawable(drawable);
                                    // A "passed" status shows the finished text, any other status
                                    // or no object the submitted text; the object must be a Map or
                                    // null.
                                    Map<String, String> customData = (Map<String, String>) responseData.getObject();
                                    if (customData != null) {
                                        if ("passed".equals(customData.get("status"))) {
                                            idManualSubmitText.setText("已完成");
                                            idManualSubmitText.setTextColor(Color.parseColor("#333333"));
                                            idManualSubmitImage.setImageResource(R.drawable.ic_tabau_success_n);
                                        } else {
                                            idManualSubmitText.setText("已提交");
                                            idManualSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                            idManualSubmitImage.setImageResource(R.drawable.ic_tabau_submitted_n);
                                        }
                                    } else {
                                        idManualSubmitText.setText("已提交");
                                        idManualSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                        idManualSubmitImage.setImageResource(R.drawable.ic_tabau_submitted_n);
                                    }
                                    // Both outcomes mark the front done, keeping the selfie and
                                    // back flags.
                                    updateManualSubmitState(true, faceManualDone, idBackManualDone);
                                } else {
                                    // Failure shows a toast rather than a dialog and puts back the
                                    // manual front placeholder; the done flag is left untouched.
                                    FaceAuthActivity.this.showToast(!TextUtils.isEmpty(responseData.getMsg()) ? responseData.getMsg() : "上传身份证失败");
                                    idManualSubmitText.setText("前往提交");
                                    idManualSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                    idManualSubmitImage.setImageResource(R.drawable.ic_tabau_submit_n);
                                    idFrontManualImage.setImageResource(R.drawable.ic_identityau_id2_n);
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
            }
        } catch (Exception e) {
            DialogUtils.dismissLoading();
            showToast(getString(R.string.upload_photo_failed));
        }
    }

    // 上传手动拍摄的身份证反面照片
    private void uploadIdBackPhoto(final String path) {
        // Uploads the compressed manual back at path with the same flow as the front, through the
        // card-image call with the "idBackCard" type.
        try {
            if (!AppHelper.isNetworkAvailable(activityContext)) {
                DialogUtils.showMessageDialog(activityContext, "网络不可用", "确定", "", 0, 0, false, null, null);
            } else {
                DialogUtils.showLoading(activityContext, "上传中...");
                String authToken = PrefUtil.getString(activityContext, "cbtk", "");
                ApiService apiService = AppHelper.createApi(String.format(ApiConfig.BASE_URL_FORMAT, ApiConfig.HOST), authToken);
                File file = new File(path);
                if (!file.exists()) {
                    DialogUtils.dismissLoading();
                    DialogUtils.showPermissionDialog(this, "请打开文件读写权限后重试", null);
                } else {
                    RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), file);
                    Map<String, RequestBody> params = new HashMap<>();
                    params.put("file\"; filename=\"" + file.getName(), requestBody);
                    apiService.uploadCardImage("idBackCard", params).enqueue(new CookieCallBack<CommonResponse>(activityContext) {
                        @Override
                        public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                            DialogUtils.dismissLoading();
                            super.onResponse(call, response);
                            if (response != null && response.body() != null) {
                                CommonResponse responseData = response.body();
                                if ("SUCCESS".equals(responseData.getStatus())) {
                                    DialogUtils.showTipDialog(activityContext, "", !TextUtils.isEmpty(responseData.getMsg()) ? responseData.getMsg() : "上传身份证背面成功!", "确定", "", 0, 0, false, null, null);
                                    // Stored only on success, so handler code 9 and later redraws
                                    // show the accepted back image.
                                    idBackPhotoPath = path;
                                    BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeFile(idBackPhotoPath, bitmapOptions));
                                    idBackManualImage.setImageDrawable(drawable);
                                    Map<String, String> customData = (Map<String, String>) responseData.getObject();
                                    if (customData != null) {
                                        if ("passed".equals(customData.get("status"))) {
                                            idBackManualSubmitText.setText("已完成");
                                            idBackManualSubmitText.setTextColor(Color.parseColor("#333333"));
                                            idBackManualSubmitImage.setImageResource(R.drawable.ic_tabau_success_n);
                                        } else {
                                            idBackManualSubmitText.setText("已提交");
                                            idBackManualSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                            idBackManualSubmitImage.setImageResource(R.drawable.ic_tabau_submitted_n);
                                        }
                                    } else {
                                        idBackManualSubmitText.setText("已提交");
                                        idBackManualSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                        idBackManualSubmitImage.setImageResource(R.drawable.ic_tabau_submitted_n);
                                    }
                                    // Both outcomes mark the back done, keeping the front and
                                    // selfie flags.
                                    updateManualSubmitState(idManualDone, faceManualDone, true);
                                } else {
                                    // Failure shows a toast and restores the manual back
                                    // placeholder; the done flag is left untouched.
                                    FaceAuthActivity.this.showToast(!TextUtils.isEmpty(responseData.getMsg()) ? responseData.getMsg() : "上传身份证背面失败");
                                    idBackManualSubmitText.setText("前往提交");
                                    idBackManualSubmitText.setTextColor(Color.parseColor("#1372e0"));
                                    idBackManualSubmitImage.setImageResource(R.drawable.ic_tabau_submit_n);
                                    idBackManualImage.setImageResource(R.drawable.ic_identityau_idback2_n);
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
            }
        } catch (Exception e) {
            DialogUtils.dismissLoading();
            showToast(getString(R.string.upload_photo_failed));
        }
    }


    /**
     * Decodes raw image bytes into a bitmap; an empty array gives null, and a null array throws
     * when its length is read.
     */
    public Bitmap Bytes2Bimap(byte[] b) {
        if (b.length != 0) {
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        } else {
            return null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow enabled in initToolbar finishes the screen; the item still goes on to
        // super, whose result is returned.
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
    protected void onSaveInstanceState(Bundle outState) {
        // Keys must match the ones onCreate reads: facePath, pathArrList, idcardPath,
        // idBackCardPath and identify; manual paths, flags and the panel mode are not saved.
        super.onSaveInstanceState(outState);
        outState.putString("facePath", facePath);
        outState.putStringArrayList("pathArrList", pathList);
        outState.putString("idcardPath", idCardPath);
        outState.putString("idBackCardPath", idBackPath);
        outState.putString("name", titleText.getText().toString());
        outState.putString("identify", nameIdentifyText.getText().toString());
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each request here asks for a single permission, so only the first grant result is
        // checked.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Recreated when missing so the storage check below has a helper to ask.
                    if (permissionHelper == null) {
                        permissionHelper = new PermissionHelper(activityContext);
                    }
                    // With the camera granted and storage already held, previews are redrawn from
                    // any paths that are set, and with none set the server status is fetched,
                    // which downloads them; the tap that asked for the permission is not repeated.
                    if (permissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        boolean loaded = false;
                        if (!TextUtils.isEmpty(facePath)) {
                            BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeFile(facePath));
                            faceImage.setImageDrawable(drawable);
                            loaded = true;
                        }
                        if (!TextUtils.isEmpty(idCardPath)) {
                            BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeFile(idCardPath));
                            idFrontImage.setImageDrawable(drawable);
                            loaded = true;
                        }

                        if(!TextUtils.isEmpty(idBackPath)){
                            BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeFile(idBackPath));
                            idBackImage.setImageDrawable(drawable);
                            loaded = true;
                        }

                        if (!loaded) {  //查询之前认证过的照片
                            fetchAuthStatus();
                        }
                    } else{
                        // Storage is still missing, so it is asked for next and its answer comes
                        // back in the STORAGE_PERMISSION_REQUEST case.
                        permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGE_PERMISSION_REQUEST, "文件读写");
                    }

                } else {
                    permissionHelper.showPermissionDenied("照相机");
                }
                break;
            // Same redraw-or-fetch step as the camera case, without checking the camera again.
            case STORAGE_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    boolean loaded = false;
                    if (!TextUtils.isEmpty(facePath)) {
                        BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeFile(facePath));
                        faceImage.setImageDrawable(drawable);
                        loaded = true;
                    }
                    if (!TextUtils.isEmpty(idCardPath)) {
                        BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeFile(idCardPath));
                        idFrontImage.setImageDrawable(drawable);
                        loaded = true;
                    }

                    if(!TextUtils.isEmpty(idBackPath)){
                        BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeFile(idBackPath));
                        idBackImage.setImageDrawable(drawable);
                        loaded = true;
                    }

                    if (!loaded) {  //查询之前认证过的照片
                        fetchAuthStatus();
                    }

                } else {
                    permissionHelper.showPermissionDenied("文件读写");
                }
                break;
        }
    }


    @Override
    protected void onDestroy() {
        // The init step added in onCreate keeps the list non-empty, so the upload is handed the
        // whole visit before super tears the screen down.
        if (actionList.size() > 0) {
            AppHelper.uploadActions(activityContext, actionList);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCommit:    //自动审核全部通过后才能提交
                // The automatic commit needs all three verified flags; otherwise the tap does
                // nothing, whatever the button's background shows.
                if (idCardVerified && faceVerified && idBackVerified) {
                    actionList.add(AppHelper.createAction("loanIdentityCtrl", "", "自动审核提交"));
                    p.k(b.d);
                    finish();
                }
                break;
            case R.id.autoLayout:  //从人工审核切换到自动审核
                WesdIO.track("", "身份认证-自动审核", "");
                // Switching only from the other mode keeps repeated taps from appending duplicate
                // switch steps.
                if (isManualMode) {
                    switchToAutoAudit(); //自动审核的布局
                }
                break;
            case R.id.personLayout: //从自动审核切换到人工审核
                WesdIO.track("", "身份认证-人工审核", "");
                if (!isManualMode) {
                    switchToManualAudit();
                }
                break;
            case R.id.identifyImg://自动审核的身份证正面照片
                onIdFrontClick();
                break;
            case R.id.identifyOppositeImg://自动审核的身份证反面照片
                onIdBackClick();
                break;
            case R.id.identifyFaceImg://自动审核的人脸照片
                onFaceClick();
                break;
            case R.id.identifyManualImg: //正面人工审核
                WesdIO.track("", "身份认证-正面人工审核", "");
                // Camera is asked first and storage second, one per tap; only with both held does
                // the guide dialog open.
                if (!permissionHelper.hasPermission(Manifest.permission.CAMERA)) {
                    permissionHelper.requestPermission(Manifest.permission.CAMERA, CAMERA_PERMISSION_REQUEST, "照相机");
                } else if (!permissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGE_PERMISSION_REQUEST, "文件读写");
                } else {
                    DialogUtils.showIdFrontPhotoGuide(this, new ScanResultCallback() {
                        @Override
                        public void onResult(String result) {
                            actionList.add(AppHelper.createAction("loanIdentityCtrl", "", "手动扫描"));
                            // TakePhotoActivity returns under takePhotoRequest, handled in
                            // onActivityResult.
                            startActivityForResult(new Intent(activityContext, TakePhotoActivity.class), takePhotoRequest);
                        }
                    });
                    //跳转到自己写的身份证拍照界面
                }
                break;
            case R.id.identifyOppositeManualImg://反面人工审核
                WesdIO.track("", "身份认证-反面人工审核", "");
                if (!permissionHelper.hasPermission(Manifest.permission.CAMERA)) {
                    permissionHelper.requestPermission(Manifest.permission.CAMERA, CAMERA_PERMISSION_REQUEST, "照相机");
                } else if (!permissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGE_PERMISSION_REQUEST, "文件读写");
                } else {
                    DialogUtils.showIdBackPhotoGuide(this, new ScanResultCallback() {
                        @Override
                        public void onResult(String result) {
                            actionList.add(AppHelper.createAction("loanIdentityCtrl", "", "手动扫描背面"));
                            // TakeBackPhotoActivity returns under takeBackPhotoRequest, where the
                            // file is compressed and sent as code 6.
                            startActivityForResult(new Intent(activityContext, TakeBackPhotoActivity.class), takeBackPhotoRequest);
                        }
                    });
                    //跳转到自己写的身份证拍照界面
                }
                break;
            case R.id.identifyFaceManualImg://人脸人工审核
                WesdIO.track("", "身份认证-人脸人工审核", "");
                if (!permissionHelper.hasPermission(Manifest.permission.CAMERA)) {
                    permissionHelper.requestPermission(Manifest.permission.CAMERA, CAMERA_PERMISSION_REQUEST, "照相机");
                } else if (!permissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGE_PERMISSION_REQUEST, "文件读写");
                } else {
                    DialogUtils.showSelfieGuide(activityContext, new ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            actionList.add(AppHelper.createAction("loanIdentityCtrl", "", "持证自拍"));
                            // The selfie needs mounted external storage, since the camera writes
                            // into the app's external pictures folder.
                            if (Environment.getExternalStorageState().equals(
                                    Environment.MEDIA_MOUNTED)) {
                                try {
                                    // The folder is created if absent so the camera has somewhere
                                    // to write selfphoto.jpg, the fixed name onActivityResult and
                                    // uploadSelfie both rebuild.
                                    File dir = new File(activityContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/evlemex/photo/");
                                    if (!dir.exists()) {
                                        dir.mkdirs();
                                    }
                                    // 指定开启系统相机的Action

                                    File photoFile = new File(dir, "selfphoto.jpg");
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    if (photoFile != null) {
                                        Uri photoURI;
                                        // Below API 24 a plain file URI is passed; apps targeting
                                        // 24 or higher get an exception when handing a file URI to
                                        // another app, so a FileProvider content URI is used
                                        // instead.
                                        if (Build.VERSION.SDK_INT < 24) {
                                            photoURI = Uri.fromFile(photoFile);
                                        } else {
                                            // The authority string must match the FileProvider
                                            // declared for the app, or getUriForFile throws.
                                            photoURI = FileProvider.getUriForFile(FaceAuthActivity.this,
                                                    "com.evlemex.android.swhj.fileprovider", photoFile);
                                            // setFlags replaces any flags already on the intent
                                            // and lets the camera app read and write the content
                                            // URI.
                                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                        }

                                        // EXTRA_OUTPUT makes the camera save the full image to
                                        // that URI instead of returning a thumbnail in data.
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                        startActivityForResult(intent, SELFIE_REQUEST);
                                    }
                                } catch (ActivityNotFoundException e) {
                                    // Thrown when no app handles the capture intent; it is
                                    // reported with the same toast text as an unmounted store.
                                    Toast.makeText(activityContext, "没有找到储存目录",
                                            Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    Toast.makeText(activityContext, e.getMessage(),
                                            Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                Toast.makeText(activityContext, "没有找到储存目录", Toast.LENGTH_SHORT)
                                        .show();
                            }

                        }
                    });
                }
                break;
            case R.id.btnManualCommit: //手动提交

                // The manual commit needs all three manual items done; otherwise the tap does
                // nothing.
                if (idManualDone && faceManualDone && idBackManualDone) {
                    // The first button records "0" and returns to the automatic panel; the second
                    // records "1", calls p.j on the photo folder and closes the screen.
                    DialogUtils.showChoiceDialog(activityContext, "", "提交后24小时内会有审核员进行人工审核，您也可以继续尝试自动审核",
                            "再试试自动审核", "我知道了", 17, false, new ConfirmCallback() {
                                        @Override
                                        public void onConfirm() {
                                            actionList.add(AppHelper.createAction("loanIdentityCtrl", "0", "人工审核提交"));
                                            switchToAutoAudit();
                                        }
                                    },
                            new ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    actionList.add(AppHelper.createAction("loanIdentityCtrl", "1", "人工审核提交"));
                                    p.j(new File(activityContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/evlemex/photo/"));
                                    finish();
                                }
                            });
                }
                break;
        }
    }

    void onIdBackClick() {
        // Opens the ID back scan dialog once both permissions are held and the front is uploaded.
        // A daily count of scan taps kept in preferences decides whether the dialog opens with its
        // limited flag.
        currentSide = 2;
        if (!permissionHelper.hasPermission(Manifest.permission.CAMERA)) {
            permissionHelper.requestPermission(Manifest.permission.CAMERA, CAMERA_PERMISSION_REQUEST, "照相机");
        } else if (!permissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGE_PERMISSION_REQUEST, "文件读写");
        } else if (!idCardUploaded) {
            DialogUtils.showTipDialog(activityContext, "", "请先完成身份证正面扫描", "确定", "", 0, 0, false, null, null);
        } else {
            // Before opening, a stamp at least a day old resets the count. Example: the fifth scan
            // tap writes the stamp, the dialog opens limited for the next 24 hours, then the count
            // drops back to 0.
            long timestamp = PrefUtil.getLong(activityContext, "id_back_click_five_time", 0L);
            if (timestamp != 0 && (System.currentTimeMillis() - timestamp) / (24 * 3600 * 1000) >= 1) {
                PrefUtil.putLong(activityContext, "id_back_click_five_time", 0L);
                PrefUtil.putInt(activityContext, "id_back_click_five_times", 0);
            }
            // Uses the timestamp read before any reset, so a window that has just expired does not
            // restart here.
            if (PrefUtil.getInt(activityContext, "id_back_click_five_times", 0) == 5 && timestamp == 0) {
                PrefUtil.putLong(activityContext, "id_back_click_five_time", System.currentTimeMillis());
            }
            // A count of five or more opens the dialog with its flag set to true.
            if (PrefUtil.getInt(activityContext, "id_back_click_five_times", 0) >= 5) {
                DialogUtils.showIdBackScanDialog(this, true, new ScanResultCallback() {
                    @Override
                    public void onResult(String result) {
                        if (!TextUtils.isEmpty(result)) {
                            // In the limited dialog the listed results record no step; only the
                            // two selfie entry results switch to the manual panel.
                            if (result.equals("人脸识别") || result.equals("人脸识别取消") ||
                                    result.equals("持证自拍-人脸识别入口") ||
                                    result.equals("自动扫描") || result.equals("身份认证取消") ||
                                    result.equals("身份认证常见问题") || result.equals("持证自拍-自动扫描入口")) {
                                if (result.equals("持证自拍-自动扫描入口") || result.equals("持证自拍-人脸识别入口"))
                                    switchToManualAudit();
                            }
                            if (result.equals("扫描点击")) {
                                // Each scan tap adds one, then the same expiry and stamp checks
                                // run, so the window starts on the tap that brings the count to 5.
                                PrefUtil.putInt(activityContext, "id_back_click_five_times", PrefUtil.getInt(activityContext, "id_back_click_five_times", 0) + 1);
                                long timestamp = PrefUtil.getLong(activityContext, "id_back_click_five_time", 0L);
                                if (timestamp != 0 && (System.currentTimeMillis() - timestamp) / (24 * 3600 * 1000) >= 1) {
                                    PrefUtil.putLong(activityContext, "id_back_click_five_time", 0L);
                                    PrefUtil.putInt(activityContext, "id_back_click_five_times", 0);
                                }
                                if (PrefUtil.getInt(activityContext, "id_back_click_five_times", 0) == 5 && timestamp == 0) {
                                    PrefUtil.putLong(activityContext, "id_back_click_five_time", System.currentTimeMillis());
                                }
                            } else if (result.equals("常见问题")) {
                                // These two results are the only ones recorded as steps in the
                                // limited dialog.
                                actionList.add(AppHelper.createAction("loanIdentityCtrl", "", result));
                            } else if (result.equals("自动扫描")) {
                                actionList.add(AppHelper.createAction("loanIdentityCtrl", "", result));
                            }
                        }
                    }
                });
            } else {
                DialogUtils.showIdBackScanDialog(this, false, new ScanResultCallback() {
                    @Override
                    public void onResult(String result) {
                        if (!TextUtils.isEmpty(result)) {
                            // In the ordinary dialog each listed result is recorded as a step and
                            // none switches panels.
                            if (result.equals("人脸识别") || result.equals("人脸识别取消") ||
                                    result.equals("持证自拍-人脸识别入口") || result.equals("自动扫描") ||
                                    result.equals("身份认证取消") || result.equals("身份认证常见问题") ||
                                    result.equals("持证自拍-自动扫描入口")) {
                                actionList.add(AppHelper.createAction("loanIdentityCtrl", "", result));
                            }
                            // Scan taps are counted here as well, so reaching 5 in the ordinary
                            // dialog makes the next opening limited.
                            if (result.equals("扫描点击")) {
                                PrefUtil.putInt(activityContext, "id_back_click_five_times", PrefUtil.getInt(activityContext, "id_back_click_five_times", 0) + 1);
                                long timestamp = PrefUtil.getLong(activityContext, "id_back_click_five_time", 0L);
                                if (timestamp != 0 && (System.currentTimeMillis() - timestamp) / (24 * 3600 * 1000) >= 1) {
                                    PrefUtil.putLong(activityContext, "id_back_click_five_time", 0L);
                                    PrefUtil.putInt(activityContext, "id_back_click_five_times", 0);
                                }
                                if (PrefUtil.getInt(activityContext, "id_back_click_five_times", 0) == 5 && timestamp == 0) {
                                    PrefUtil.putLong(activityContext, "id_back_click_five_time", System.currentTimeMillis());
                                }
                            }
                        }
                    }
                });
            }
        }
    }


    void onIdFrontClick() {
        // Same flow as onIdBackClick under its own "id_click_five" keys, but with no uploaded-side
        // requirement, since the front comes first.
        currentSide = 0;
        if (!permissionHelper.hasPermission(Manifest.permission.CAMERA)) {
            permissionHelper.requestPermission(Manifest.permission.CAMERA, CAMERA_PERMISSION_REQUEST, "照相机");
        } else if (!permissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGE_PERMISSION_REQUEST, "文件读写");
        } else {
            // Expired windows reset the count before the dialog opens, exactly as for the back.
            long timestamp = PrefUtil.getLong(activityContext, "id_click_five_time", 0L);
            if (timestamp != 0 && (System.currentTimeMillis() - timestamp) / (24 * 3600 * 1000) >= 1) {
                PrefUtil.putLong(activityContext, "id_click_five_time", 0L);
                PrefUtil.putInt(activityContext, "id_click_five_times", 0);
            }
            if (PrefUtil.getInt(activityContext, "id_click_five_times", 0) == 5 && timestamp == 0) {
                PrefUtil.putLong(activityContext, "id_click_five_time", System.currentTimeMillis());
            }
            if (PrefUtil.getInt(activityContext, "id_click_five_times", 0) >= 5) {
                // The limited front dialog switches panels for the two selfie entry results and
                // records only the two results handled further down.
                DialogUtils.showIdFrontScanDialog(this, true, new ScanResultCallback() {
                    @Override
                    public void onResult(String result) {
                        if (!TextUtils.isEmpty(result)) {
                            if (result.equals("人脸识别") || result.equals("人脸识别取消") ||
                                    result.equals("持证自拍-人脸识别入口")
                                    || result.equals("自动扫描") || result.equals("身份认证取消") ||
                                    result.equals("身份认证常见问题") || result.equals("持证自拍-自动扫描入口")) {
                                if (result.equals("持证自拍-自动扫描入口") || result.equals("持证自拍-人脸识别入口")) {
                                    switchToManualAudit();
                                }
                            }
                            if (result.equals("扫描点击")) {
                                PrefUtil.putInt(activityContext, "id_click_five_times", PrefUtil.getInt(activityContext, "id_click_five_times", 0) + 1);
                                long timestamp = PrefUtil.getLong(activityContext, "id_click_five_time", 0L);
                                if (timestamp != 0 && (System.currentTimeMillis() - timestamp) / (24 * 3600 * 1000) >= 1) {
                                    PrefUtil.putLong(activityContext, "id_click_five_time", 0L);
                                    PrefUtil.putInt(activityContext, "id_click_five_times", 0);
                                }
                                if (PrefUtil.getInt(activityContext, "id_click_five_times", 0) == 5 && timestamp == 0) {
                                    PrefUtil.putLong(activityContext, "id_click_five_time", System.currentTimeMillis());
                                }
                            } else if (result.equals("常见问题")) {
                                actionList.add(AppHelper.createAction("loanIdentityCtrl", "", result));
                            } else if (result.equals("自动扫描")) {
                                actionList.add(AppHelper.createAction("loanIdentityCtrl", "", result));
                            }
                        }
                    }
                });
            } else {
                // The ordinary front dialog records each listed result as a step and counts scan
                // taps.
                DialogUtils.showIdFrontScanDialog(this, false, new ScanResultCallback() {
                    @Override
                    public void onResult(String result) {
                        if (!TextUtils.isEmpty(result)) {
                            if (result.equals("人脸识别") || result.equals("人脸识别取消") ||
                                    result.equals("持证自拍-人脸识别入口") || result.equals("自动扫描") ||
                                    result.equals("身份认证取消") || result.equals("身份认证常见问题") ||
                                    result.equals("持证自拍-自动扫描入口")) {
                                actionList.add(AppHelper.createAction("loanIdentityCtrl", "", result));
                            }
                            if (result.equals("扫描点击")) {
                                PrefUtil.putInt(activityContext, "id_click_five_times", PrefUtil.getInt(activityContext, "id_click_five_times", 0) + 1);
                                long timestamp = PrefUtil.getLong(activityContext, "id_click_five_time", 0L);
                                if (timestamp != 0 && (System.currentTimeMillis() - timestamp) / (24 * 3600 * 1000) >= 1) {
                                    PrefUtil.putLong(activityContext, "id_click_five_time", 0L);
                                    PrefUtil.putInt(activityContext, "id_click_five_times", 0);
                                }
                                if (PrefUtil.getInt(activityContext, "id_click_five_times", 0) == 5 && timestamp == 0) {
                                    PrefUtil.putLong(activityContext, "id_click_five_time", System.currentTimeMillis());
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    void onFaceClick() {
        // Requires the ID front to be uploaded, not the back; the face count grows on the
        // face-scan result and uses "face_click_five" keys with the same one-day window.
        currentSide = 1;
        if (!permissionHelper.hasPermission(Manifest.permission.CAMERA)) {
            permissionHelper.requestPermission(Manifest.permission.CAMERA, CAMERA_PERMISSION_REQUEST, "照相机");
        } else if (!permissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGE_PERMISSION_REQUEST, "文件读写");
        } else {
            if (!idCardUploaded) {
                DialogUtils.showTipDialog(activityContext, "", "请先完成身份证认证", "确定", "", 0, 0, false, null, null);
            } else {
                long timestamp = PrefUtil.getLong(activityContext, "face_click_five_time", 0L);
                if (timestamp != 0 && (System.currentTimeMillis() - timestamp) / (24 * 3600 * 1000) >= 1) {
                    PrefUtil.putLong(activityContext, "face_click_five_time", 0L);
                    PrefUtil.putInt(activityContext, "face_click_five_times", 0);
                }
                if (PrefUtil.getInt(activityContext, "face_click_five_times", 0) == 5 && timestamp == 0) {
                    PrefUtil.putLong(activityContext, "face_click_five_time", System.currentTimeMillis());
                }
                // The limited flag is computed inline from the count after the reset and stamp
                // checks above.
                DialogUtils.showFaceScanDialog(this, PrefUtil.getInt(activityContext, "face_click_five_times", 0) >= 5, new ScanResultCallback() {
                    @Override
                    public void onResult(String result) {
                        if (!TextUtils.isEmpty(result)) {
                            if (result.equals("人脸识别") || result.equals("人脸识别取消") ||
                                    result.equals("持证自拍-人脸识别入口")
                                    || result.equals("自动扫描") || result.equals("身份认证取消") ||
                                    result.equals("身份认证常见问题") || result.equals("持证自拍-自动扫描入口")) {
                                if (result.equals("持证自拍-自动扫描入口") || result.equals("持证自拍-人脸识别入口")) {
                                    switchToManualAudit();
                                }
                            }
                            // Each face-scan result adds one, resets an expired window, and stamps
                            // the window when the count reaches exactly 5.
                            if (result.equals("人脸扫描")) {
                                PrefUtil.putInt(activityContext, "face_click_five_times", PrefUtil.getInt(activityContext, "face_click_five_times", 0) + 1);
                                long timestamp = PrefUtil.getLong(activityContext, "face_click_five_time", 0L);
                                if (timestamp != 0 && (System.currentTimeMillis() - timestamp) / (24 * 3600 * 1000) >= 1) {
                                    PrefUtil.putLong(activityContext, "face_click_five_time", 0L);
                                    PrefUtil.putInt(activityContext, "face_click_five_times", 0);
                                }
                                if (PrefUtil.getInt(activityContext, "face_click_five_times", 0) == 5 && timestamp == 0) {
                                    PrefUtil.putLong(activityContext, "face_click_five_time", System.currentTimeMillis());
                                }
                            } else if (result.equals("人脸识别")) {
                                // Only this result is recorded as a step; the list above only
                                // switches panels.
                                actionList.add(AppHelper.createAction("loanIdentityCtrl", "", result));
                            }
                        }
                    }
                });
            }
        }
    }


    /**
     * Verified flags of the automatic items, written only by updateAutoSubmitState; all three true
     * unlock the automatic commit.
     */
    private boolean idCardVerified = false, faceVerified = false, idBackVerified = false;
    /**
     * Done flags of the manual items, written only by updateManualSubmitState; all three true
     * unlock the manual commit.
     */
    private boolean faceManualDone = false, idManualDone = false, idBackManualDone = false;

    //更改自动审核结果
    void updateAutoSubmitState(boolean isIdValid, boolean isFaceValid, boolean isIdBackValid) {
        // All three are overwritten on every call, so callers pass the current field values for
        // items they are not changing.
        idCardVerified = isIdValid;
        faceVerified = isFaceValid;
        idBackVerified = isIdBackValid;

        // Only the button's background shows the state; onClick checks the flags itself before
        // committing.
        if (idCardVerified && faceVerified && idBackVerified) {
            commitButton.setBackgroundResource(R.drawable.btn_next_r30_able);
        } else {
            commitButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
        }

        // A verified side is also marked uploaded, but false never clears an uploaded flag;
        // callers clear those on their own.
        if (idCardVerified) idCardUploaded = true;
        if (idBackVerified) idBackUploaded = true;

        // Each tick shows only for a verified item and is removed from the layout otherwise.
        idFrontVerifiedIcon.setVisibility(idCardVerified ? View.VISIBLE : View.GONE);
        idBackVerifiedIcon.setVisibility(idBackVerified ? View.VISIBLE : View.GONE);
        faceVerifiedIcon.setVisibility(faceVerified ? View.VISIBLE : View.GONE);
    }

    //更改人工审核结果
    void updateManualSubmitState(boolean isIdValid, boolean isFaceValid, boolean isIdBackValid) {
        // Same overwrite-all rule as the automatic version, with no uploaded flags involved.
        idManualDone = isIdValid;
        faceManualDone = isFaceValid;
        idBackManualDone = isIdBackValid;

        if (isIdValid && isFaceValid && isIdBackValid) {
            manualCommitButton.setBackgroundResource(R.drawable.btn_next_r30_able);
        } else {
            manualCommitButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
        }

        // Each manual tick shows only for a done item and is removed from the layout otherwise.
        idFrontManualIcon.setVisibility(isIdValid ? View.VISIBLE : View.GONE);
        idBackManualIcon.setVisibility(isIdBackValid ? View.VISIBLE : View.GONE);
        faceManualIcon.setVisibility(isFaceValid ? View.VISIBLE : View.GONE);
    }

    // 切换到人工审核布局
    void switchToManualAudit() {
        // Every call appends a step; onClick guards it with isManualMode, but the scan dialogs
        // call it directly.
        actionList.add(AppHelper.createAction("loanIdentityCtrl", "1", "切换审核页面"));
        isManualMode = true;
        personLayout.setBackgroundResource(R.drawable.auth_choose_right);
        autoLayout.setBackground(null);
        autoTitleText.setTextColor(Color.parseColor("#ffffff"));
        personTitleText.setTextColor(Color.parseColor("#3aa33a"));
        // Shows the manual panel and hides the automatic one; the chosen tab gets the green text
        // and the selected background.
        findViewById(R.id.manualLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.idfaceLayout).setVisibility(View.GONE);
    }

    // 切换到自动审核布局
    void switchToAutoAudit() {
        // Mirror of switchToManualAudit with "0" as the recorded value.
        actionList.add(AppHelper.createAction("loanIdentityCtrl", "0", "切换审核页面"));
        isManualMode = false;
        autoLayout.setBackgroundResource(R.drawable.auth_choose_left);
        personLayout.setBackground(null);
        autoTitleText.setTextColor(Color.parseColor("#3aa33a"));
        personTitleText.setTextColor(Color.parseColor("#ffffff"));
        // Shows the automatic panel and hides the manual one.
        findViewById(R.id.idfaceLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.manualLayout).setVisibility(View.GONE);
    }

    /**
     * Which panel is showing; starts false and is not saved across recreation.
     */
    boolean isManualMode = false;


    /**
     * Request codes for the manual ID captures, matched in onActivityResult alongside the static
     * codes.
     */
    final int takePhotoRequest = 200;
    final int takeBackPhotoRequest = 300;

    /**
     * Built with no Looper argument, so it binds to the thread creating the activity, the main
     * thread, and handleMessage can change views. Workers send codes: 0, 1 and 8 draw automatic
     * previews, 2, 3 and 9 draw manual previews, and 4, 5 and 6 start the manual uploads.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every message closes the spinner first, including codes with no case, such as 7.
            DialogUtils.dismissLoading();
            switch (msg.what) {  //发送消息类型
                // Code 0 draws the front and marks it uploaded only when the download left a path.
                case 0:
                    if (!TextUtils.isEmpty(idCardPath)) {//照片存在的话
                        BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeFile(idCardPath));
                        idFrontImage.setImageDrawable(drawable);
                        idCardUploaded = true;
                    }
                    break;
                case 1:
                    // arg1 1 selects the ID front; any other value, such as the 0 sent by
                    // fetchAuthStatus, selects the face.
                    if (msg.arg1 == 1) {  //身份证
                        if (!TextUtils.isEmpty(idCardPath)) {
                            BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeFile(idCardPath));
                            idFrontImage.setImageDrawable(drawable);
                            idCardUploaded = true;
                        }
                    } else {  //人脸
                        if (!TextUtils.isEmpty(facePath)) {
                            BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeFile(facePath));
                            faceImage.setImageDrawable(drawable);
                        }
                    }
                    break;
                // Code 8 draws the back and marks it uploaded only when a path exists.
                case 8:
                    if (!TextUtils.isEmpty(idBackPath)) {
                        BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeFile(idBackPath));
                        idBackImage.setImageDrawable(drawable);
                        idBackUploaded = true;
                    }
                    break;
                // Manual previews here decode at full size, unlike the half-size previews drawn
                // after a manual upload.
                case 2:  //手动录入身份证正面照片
                    if (!TextUtils.isEmpty(idCardPhotoPath)) {
                        BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeFile(idCardPhotoPath));
                        idFrontManualImage.setImageDrawable(drawable);
                    }
                    break;
                case 3: //加载自拍图片
                    if (!TextUtils.isEmpty(selfiePath)) {
                        BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeFile(selfiePath));
                        selfieManualImage.setImageDrawable(drawable);
                    }
                    break;
                case 9:
                    if (!TextUtils.isEmpty(idBackPhotoPath)) {
                        BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeFile(idBackPhotoPath));
                        idBackManualImage.setImageDrawable(drawable);
                    }
                    break;
                // Code 4 uploads the fixed selfie file; codes 5 and 6 read the saved path from
                // msg.obj, so senders must put a String there.
                case 4:
                    uploadSelfie(); //上传自拍照片
                    break;
                case 5:
                    uploadIdCardPhoto((String) msg.obj);  //上传身份证正面照
                    break;
                case 6:
                    uploadIdBackPhoto((String) msg.obj);  //上传身份证反面照
                    break;
            }
        }
    };


}
