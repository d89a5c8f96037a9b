/*
 * Camera screen that opens camera 0 on resume and shows its preview on a TextureView, with
 * tap-to-focus and a torch toggle. The preview starts only once the camera is open and the view's
 * surface exists; whichever of onResume or onSurfaceTextureAvailable comes second starts it. A
 * capture turns the torch off, releases the camera and writes the JPEG bytes to one fixed file on
 * a worker thread. It then opens PreviewActivity, and a confirmed path coming back with request
 * code 100 is returned to this screen's caller. The camera, surfaceReady and flashOn fields are
 * shared by the lifecycle callbacks, the button handlers and the picture callback.
 */
package com.evlemex.android.swhj;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PermissionHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class TakePhotoActivity extends Activity implements TextureView.SurfaceTextureListener {

    private Button captureButton;
    private Button flashButton;

    private Button backButton;

    private String photoPath = "";

    TextureView textureView;
    /**
     * True while the TextureView surface can be bound. Together with camera != null, it gates
     * startPreviewIfReady.
     */
    private boolean surfaceReady = false;
    /**
     * Tracks whether torch mode was set. The flash button toggles it, and both the picture
     * callback and releaseCamera switch the torch off and clear it.
     */
    boolean flashOn = false;
    /**
     * Built while the activity is created on the main thread, so messages sent from the save
     * thread dismiss the loading dialog there. The message code is ignored.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DialogUtils.dismissLoading();
        }
    };

    private Camera camera;
    /**
     * JPEG callback for takePicture. The camera is released before the file is written, so after a
     * capture this screen has no live camera until onResume opens it again.
     */
    private Camera.PictureCallback pictureCallback = (data, mCamera) -> {

        try {
            // The torch must be switched off while the camera is still open, because parameters
            // can't be set once it is released.
            if (flashOn) {
                flashOn = false;
                Camera.Parameters params = camera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
                flashButton.setBackgroundResource(R.drawable.ic_identityau_turnoff_n);
            }
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            // With camera null, the capture, flash and focus handlers do nothing, and
            // releaseCamera skips the release in onPause.
            camera = null;

            // The file write runs off the main thread. Only the toast-and-finish on failure is
            // posted back to it.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    File file = getPhotoFile();
                    FileOutputStream fos = null;
                    BufferedOutputStream bos = null;
                    try {
                        fos = new FileOutputStream(file);

                        bos = new BufferedOutputStream(fos);

                        bos.write(data);
                        bos.flush();

                        // Dismisses the loading dialog once the bytes are flushed. The finally
                        // block sends the same message again, so the dialog is also dismissed when
                        // saving fails.
                        messageHandler.sendEmptyMessage(1);

                        Intent intent = new Intent(TakePhotoActivity.this, PreviewActivity.class);
                        intent.putExtra("path", file.getAbsolutePath());

                        // Request code 100 is the one onActivityResult checks to pass the path on.
                        TakePhotoActivity.this.startActivityForResult(intent, 100);

                    } catch (Exception e) {
                        e.printStackTrace();
                        // The camera is already released, so a failed save closes the screen with
                        // a message.
                        runOnUiThread(() -> {
                            Toast.makeText(TakePhotoActivity.this, "保存图片失败", Toast.LENGTH_SHORT).show();
                            finish();
                        });
                    } finally {
                        messageHandler.sendEmptyMessage(1);
                        // 关闭fos失败时不再关闭bos
                        try {
                            if (fos != null) {
                                fos.flush();
                                fos.close();
                            }
                            if (bos != null) {
                                try {
                                    bos.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        } catch (Exception e) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_take_photo);

        initViews();
        setListeners();
    }


    private void initViews() {
        captureButton = (Button) findViewById(R.id.button_capture);
        flashButton = (Button) findViewById(R.id.btn_light);
        backButton = (Button) findViewById(R.id.button_back);

        textureView = (TextureView) findViewById(R.id.idcardscan_layout_surface);

        textureView.setSurfaceTextureListener(this);

        textureView.setOnClickListener(v -> focusCamera());
    }

    /**
     * Called from both onResume and onSurfaceTextureAvailable. For example, if the surface is
     * already there when the camera opens, onResume starts the preview; otherwise the later
     * surface callback does.
     */
    private void startPreviewIfReady() {
        try {
            if (surfaceReady && camera != null) {
                configureCamera();
                camera.startPreview();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Binds the preview to the TextureView's texture, then picks the tallest supported picture
     * size and the tallest preview size.
     */
    private void configureCamera() {
        try {
            camera.setPreviewTexture(textureView.getSurfaceTexture());

            // 设置照片和预览尺寸，取高度最大的尺寸
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> list_sizes = parameters.getSupportedPictureSizes();
            if (list_sizes != null) {
                int listsize = list_sizes.size();
                if (listsize > 0) {
                    // Keeps the size with the largest height; width is not compared. Because the
                    // test is strict, a tie goes to the later entry. For example, [1280x720,
                    // 1920x1080, 1440x1080] gives 1440x1080.
                    Camera.Size size = list_sizes.get(0);
                    for (int i = 0; i < listsize; i++) {
                        Camera.Size temp = list_sizes.get(i);
                        size = size.height > temp.height ? size : temp;
                    }
                    parameters.setPictureSize(size.width, size.height);
                }
            }

            List<Camera.Size> list_previewsizes = parameters.getSupportedPreviewSizes();
            if (list_previewsizes != null) {
                int listsize = list_previewsizes.size();
                if (listsize > 0) {
                    Camera.Size size = list_previewsizes.get(0);
                    for (int i = 0; i < listsize; i++) {
                        Camera.Size temp = list_previewsizes.get(i);
                        size = size.height > temp.height ? size : temp;
                    }
                    parameters.setPreviewSize(size.width, size.height);
                }
            }
            // Only an IOException from setPreviewTexture is caught in this method. Anything else
            // thrown here reaches the catch in startPreviewIfReady, which then skips startPreview.
            camera.setParameters(parameters);

        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Cancels any focus pass in progress, switches to auto focus mode and starts a new pass with
     * no callback. It does nothing when the camera is not open, and errors are dropped.
     */
    void focusCamera() {
        try {
            if (camera != null) {
                camera.cancelAutoFocus();
                Camera.Parameters mParameters = camera.getParameters();
                mParameters
                        .setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.setParameters(mParameters);
                camera.autoFocus(null);
            }
        } catch (Exception e) {
        }
    }

    private void setListeners() {
        captureButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps are ignored while no camera is open, for example after a capture has
                // released it.
                if (camera != null) {
                    // The dialog stays up until the save thread signals messageHandler.
                    DialogUtils.showLoading(TakePhotoActivity.this, "保存图片中...");
                    camera.takePicture(null, null, pictureCallback);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TakePhotoActivity.this.finish();
            }
        });

        flashButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (camera != null) {
                    // Switches between torch and off, and swaps the button icon so it matches
                    // flashOn.
                    if (!flashOn) {
                        flashOn = true;
                        Camera.Parameters params = camera.getParameters();
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(params);
                        flashButton.setBackgroundResource(R.drawable.ic_identityau_turnon_n);
                    } else {
                        flashOn = false;
                        Camera.Parameters params = camera.getParameters();
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(params);
                        flashButton.setBackgroundResource(R.drawable.ic_identityau_turnoff_n);
                    }
                }

            }
        });
    }

    /**
     * Every call returns the same path, so each capture overwrites the previous photo. The
     * directory is created first so the FileOutputStream can open the file.
     */
    public File getPhotoFile() {
        File dir = new File(Environment.getExternalStorageDirectory() + "/appdata/photo/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File photoFile = new File(Environment.getExternalStorageDirectory() + "/appdata/photo/selfidphoto.jpg");

        photoPath = photoFile.getAbsolutePath();

        return photoFile;
    }

    /**
     * 释放
     */
    private void releaseCamera() {
        // Turns the torch off before releasing the camera. It also clears surfaceReady so that
        // nothing starts a preview until onResume checks the view again.
        if (camera != null) {
            if (flashOn) {
                flashOn = false;
                Camera.Parameters params = camera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
            }
            // Cleared here; onResume sets it again from the texture view.
            surfaceReady = false;
            // 取消原预览回调
            camera.setPreviewCallback(null);
            // 停止预览
            camera.stopPreview();

            camera.release();
            camera = null;
        }
        // When the camera is released because the screen went off, the activity finishes instead
        // of waiting to be resumed.
        PowerManager pMgr = (PowerManager) getSystemService(Service.POWER_SERVICE);
        if (!pMgr.isScreenOn()) {
            finish();
        }
    }

    /**
     * 打开
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Any failure to open the camera here is handled as a missing camera permission, and
            // the dialog is shown.
            camera = Camera.open(0);
            // A surface kept over the pause sends no new available callback, so preview restarts here.
            surfaceReady = textureView.isAvailable();
            startPreviewIfReady();
        } catch (Exception e) {
            PermissionHelper permissionhelper = new PermissionHelper(this);
            permissionhelper.showPermissionDialog("照相机");
        }
    }

    @Override
    protected void onPause() {
        // The camera is released on every pause, so onResume must reopen it each time.
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // If onPause already released the camera, camera is null, and only the screen-on check
        // runs.
        releaseCamera();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The path returned by the preview screen is passed on to this activity's caller.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            Intent intent = new Intent();
            intent.putExtra("path", data.getStringExtra("path"));
            setResult(RESULT_OK, intent);
            this.finish();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int arg1, int arg2) {
        try {
            // The flag is set before the call, so the preview starts here if onResume has already
            // opened the camera.
            surfaceReady = true;
            startPreviewIfReady();
        } catch (Exception e) {
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Cleared so that startPreviewIfReady won't bind a surface that is gone.
        surfaceReady = false;
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
