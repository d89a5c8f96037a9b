/*
 * Lets the user take a selfie with the system camera, shrinks it, shows a preview and uploads it
 * as a certification image. A tap on the sample or take-photo view goes to startCamera, which has
 * the camera app write into a fixed file on external storage. onActivityResult then recompresses
 * that file, saves it through AppUtils, previews it with Picasso and reveals the upload button.
 * uploadPhoto sends the file through the API and reports the outcome. showUploadProgress drives
 * the overlay and spinner, and whether the spinner is visible also serves as the busy flag that
 * blocks a second upload.
 */
package com.evlemex.android.swhj;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.evlemex.android.swhj.dto.CommonResponse;
import com.evlemex.android.swhj.task.ApiService;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.PermissionHelper;
import com.evlemex.android.swhj.utils.PrefsUtils;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

public class SelfPhotoActivity extends UmengActivity {
    private RelativeLayout takePhotoLayout; //拍照view
    private ImageView takenPhotoView; //拍好后的照片
    private Button uploadButton; //上传按钮
    private ImageView shadowView; //加载时遮罩的背景
    private CircleProgressView progressView; //进度条
    private TextView photoHintView; //查看示例说明
    private Toolbar toolbar;
    private TextView titleView;

    /**
     * Request code for the capture intent; onActivityResult only acts on results that carry this
     * value.
     */
    private int takePhotoRequestCode = 998;

    @Override
    void initLayout(Bundle savedInstanceState) {

        setContentView(R.layout.activity_self_photo);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.title);
        toolbar.setTitle("");
        titleView.setText(getString(R.string.selfie_cert));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        shadowView = (ImageView) findViewById(R.id.shadow);
        progressView = (CircleProgressView) findViewById(R.id.circleView);
        uploadButton = (Button) findViewById(R.id.upload);
        takenPhotoView = (ImageView) findViewById(R.id.taken_photo);
        takePhotoLayout = (RelativeLayout) findViewById(R.id.take_photo);
        photoHintView = (TextView) findViewById(R.id.photo_hint);
        photoHintView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        photoHintView.getPaint().setAntiAlias(true);
        progressView.setMaxValue(100);
        progressView.setValue(0);
        progressView.setValueAnimated(0);
        // The spinner starts at 0 of a 100 scale; nothing in this class moves the value later, so
        // it works as a busy indicator.
        progressView.setSpinBarColor(getResources().getColor(R.color.upload_image));

        photoHintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent guide = new Intent(SelfPhotoActivity.this, SelfieDescriptionActivity.class);
                startActivity(guide);
            }
        });

        takePhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera();
            }
        });

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the spinner is showing, an upload is still in flight, so repeated taps are
                // ignored until showUploadProgress(false) hides it again.
                if (!progressView.isShown()) {
                    showUploadProgress(true);
                    uploadPhoto();
                }
            }
        });

        findViewById(R.id.sample).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sample view asks for the camera permission first, using request code 11;
                // onRequestPermissionsResult picks up that code and opens the camera once access
                // is granted.
                final PermissionHelper helper = new PermissionHelper(context);
                if (!helper.hasPermission(Manifest.permission.CAMERA)) {
                    helper.requestPermission(Manifest.permission.CAMERA, 11, "照相机");
                } else {
                    openCamera();
                }
            }
        });
    }

    @Override
    void initData() {

    }

    @Override
    void initAdapter() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void openCamera() {
        startCamera();
    }

    protected void startCamera() {
        // The camera app writes into external storage, so without mounted media no capture is
        // started and only a message is shown.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                File dir = new File(Environment.getExternalStorageDirectory()
                        + "/evlemex/photo/");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // The file name is fixed, so each new shot replaces the last one at the same path,
                // which onActivityResult and uploadPhoto both read.
                File file = new File(dir, "selfphoto" + ".jpg");
                Uri fileUri = Uri.fromFile(file);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra("orientation", 1);
                // EXTRA_OUTPUT makes the camera app write the full image to fileUri, so the result
                // Intent is not read for the photo.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                startActivityForResult(intent, takePhotoRequestCode);
            } catch (ActivityNotFoundException e) {
                // 没有找到储存目录
                showMessage("没有找到储存目录");
            } catch (Exception e) {
                e.printStackTrace();
                showMessage("无法打开相机");
            }
        } else {
            showMessage("没有找到储存目录");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == takePhotoRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                if (takenPhotoView != null) {
                    // Built from the same pieces as the path in startCamera, so it points at the
                    // file the camera app just wrote.
                    String selfphoto = Environment.getExternalStorageDirectory()
                            + "/evlemex/photo/" + "selfphoto" + ".jpg";
                    Bitmap bitmap = compressImage(new File(selfphoto).toString());
                    // The compressed bitmap is written through AppUtils.saveBitmap into the same
                    // photo directory under the base name "selfphoto", and the returned path is
                    // what gets previewed.
                    File photo = new File(AppUtils.saveBitmap(bitmap, Environment.getExternalStorageDirectory()
                            + "/evlemex/photo/", "selfphoto"));
                    if (photo.exists()) {
                        uploadButton.setVisibility(View.VISIBLE);
                        takenPhotoView.setVisibility(View.VISIBLE);
                        // After a photo is taken, the sample view is disabled so that path can no
                        // longer start a new capture.
                        findViewById(R.id.sample).setEnabled(false);
                        // Picasso caches by file, so without invalidating this entry the preview
                        // could show an earlier shot taken at the same path.
                        Picasso.with(this).invalidate(photo);
                        if(AppUtils.useSimpleLoad()) {
                            Picasso.with(this)
                                    .load(photo)
                                    .into(takenPhotoView);
                            return;
                        }
                        // On devices where AppUtils.supportsRotation() is true, or whose maker
                        // name contains XIAOMI, the image is shown as stored; on all other devices
                        // it is turned by the angle AppUtils.readExifRotation reads from the file.
                        if(AppUtils.supportsRotation() || Build.MANUFACTURER.toUpperCase().contains("XIAOMI")) {
                            Picasso.with(this)
                                    .load(photo)
                                    .fit()
                                    .into(takenPhotoView);
                        } else {
                            float rotation = AppUtils.readExifRotation(photo.getPath());
                            Picasso.with(this)
                                    .load(photo)
                                    .rotate(rotation)
                                    .fit()
                                    .into(takenPhotoView);
                        }
                    }
                }
            }
        }
    }

    //压缩图片
    private Bitmap compressImage(String filePath) {
        // Lowers the JPEG quality until the encoded size is at most 800 KB, then decodes those
        // bytes back into a Bitmap.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        // The integer division means encoding stops once it is under 801 × 1024 = 820224 bytes, so
        // for example 820000 bytes (800 KB after truncation) passes.
        while (baos.toByteArray().length / 1024 > 800) {
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            // The first pass in the loop encodes again at the starting quality, and only then is
            // quality cut by a tenth. The result is truncated to int, so the sequence runs 100 →
            // 90 → 81 → 72 → 64.
            quality -= quality * 0.1;
        }
        Bitmap bitmap2 = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, null);
        return bitmap2;
    }

    private void uploadPhoto() {
        try {
            String cbtk = PrefsUtils.getString(context, "cbtk", "");
            // The stored "cbtk" value, or an empty string, is used both to build the client and as
            // an argument to the upload call.
            ApiService client = AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost), cbtk);
            // Uploads the file at the fixed capture path.
            File file = new File(Environment.getExternalStorageDirectory()
                    + "/evlemex/photo/" + "selfphoto" + ".jpg");
            RequestBody requestFile =
                    RequestBody.create(MediaType.parse("image/*"), file);
            Map<String, RequestBody> fileParam = new HashMap<>();
            // The key carries embedded quotes, so a form-data header built from it names the part
            // "file" and also gives the file name, here selfphoto.jpg.
            fileParam.put("file\"; filename=\"" + file.getName(), requestFile);
            Call<CommonResponse> call = client.uploadCertImage(fileParam, cbtk);
            call.enqueue(new CookieCallBack<CommonResponse>(context) {
                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    // Hides the spinner before anything else, so the upload button works again
                    // whatever the outcome.
                    showUploadProgress(false);
                    super.onResponse(call, response);
                    String msg;
                    // Any response with a parsed body counts as success and clears the cert flag.
                    // Every other case falls through to reading the error body.
                    if (response != null && response.body() != null) {
                        AppUtils.setCertFlag(SelfPhotoActivity.this, false);
                        msg = getString(R.string.upload_photo_succeeded);
                        showMessage(msg);
                    } else {
                        try {
                            // If response is null, this throws and the catch below falls back to
                            // the generic failure message.
                            String errStr = AppUtils.readStream(response.errorBody()
                                    .byteStream());
                            if (!TextUtils.isEmpty(errStr)) {
                                Gson gson = new Gson();
                                // The error body is parsed as a CommonResponse. Its msg is shown
                                // when present; otherwise the generic failure string is used.
                                CommonResponse result = gson.fromJson(errStr, CommonResponse.class);
                                if (result != null && !TextUtils.isEmpty(result.getMsg())) {
                                    msg = result.getMsg();
                                } else {
                                    msg = getString(R.string.upload_photo_failed);
                                }
                            } else {
                                msg = getString(R.string.upload_photo_failed);
                            }
                        } catch (Exception e) {
                            msg = getString(R.string.upload_photo_failed);
                            e.printStackTrace();
                        }
                        // Only a server message matching this exact text gets an extra clause
                        // appended before it is shown.
                        if(msg.equals("当前用户未登录")){
                            msg = msg + "或者没有进行的借款";
                        }
                        showMessage(msg);
                    }
                }

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    super.onFailure(call, t);
                    // On a transport failure this method itself shows no message; it only hides
                    // the progress views.
                    showUploadProgress(false);
                }
            });
        } catch (Exception e) {
            // Any exception while building or enqueuing the request hides the progress views and
            // shows the generic failure.
            showUploadProgress(false);
            showMessage(getString(R.string.upload_photo_failed));
        }
    }

    private void showUploadProgress(boolean show) {
        // Fades the overlay in to full opacity or out to zero over the platform's medium animation
        // time, while its visibility switches at once.
        shadowView.animate().alphaBy(show ? 0.0f : 1.0f).alpha(show ? 1.0f : 0.0f)
                .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
        shadowView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        progressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (show) {
            // Calls c on the progress view when showing and b when hiding.
            progressView.c();
        } else {
            progressView.b();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Going back up clears the cert flag before closing, the same call made after a
                // successful upload. The item is then still passed to super.
                AppUtils.setCertFlag(this, false);
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 11:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    final PermissionHelper helper = new PermissionHelper(context);
                    // Even with the camera granted, the camera only opens if
                    // WRITE_EXTERNAL_STORAGE is also held; otherwise nothing more happens.
                    if (helper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        openCamera();
                    }
                } else {
                    // A denied or empty result shows the denial notice for the camera.
                    new PermissionHelper(context).showPermissionDenied("照相机");
                }
                break;
        }
    }
}
