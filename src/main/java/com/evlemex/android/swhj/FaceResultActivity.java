/*
 * Shows the result of a face liveness check, read from the "success" and "faceFailedTimes" intent
 * extras. On failure it offers a retry through LivenessActivity as request 101. From the second
 * failure on, it also offers a hand-held ID selfie taken with the camera as request 97.
 * onActivityResult forwards either result to the caller and closes the screen. The back button
 * just closes it.
 */
package com.evlemex.android.swhj;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evlemex.android.swhj.callback.ActionCallback;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.megvii.demo.LivenessActivity;

import java.io.File;

public class FaceResultActivity extends UmengActivity {

    TextView description;
    TextView resultText;
    Button retryButton;
    Button backButton;
    Button selfieButton;
    boolean success;

    @Override
    void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.face_result_layout);
        // A missing extra counts as failure.
        success = getIntent().getBooleanExtra("success", false);
        int faceFailedTimes = getIntent().getIntExtra("faceFailedTimes", 0);
        description = (TextView) findViewById(R.id.described);
        resultText = (TextView) findViewById(R.id.tvResult);
        retryButton = (Button) findViewById(R.id.btnRetry);
        backButton = (Button) findViewById(R.id.btnBack);
        selfieButton = (Button) findViewById(R.id.btnSelfie);
        if (success) {
            findViewById(R.id.success).setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.GONE);
            selfieButton.setVisibility(View.GONE);
            description.setVisibility(View.GONE);
            resultText.setText("识别成功");
        } else {
            findViewById(R.id.failed).setVisibility(View.VISIBLE);
            resultText.setText("识别失败");
            description.setVisibility(View.VISIBLE);
            // For example, 0 or 1 failures hide the selfie button. At 2 or more, the button keeps
            // its layout visibility and gets a listener.
            if (faceFailedTimes < 2) {
                description.setText("识别失败，请确保光线充足并按照提示做出相应的动作");
                selfieButton.setVisibility(View.GONE);
            } else {
                description.setText("识别失败，请确保光线充足并按照提示做出相应的动作；或者选择持证自拍进行识别");
                selfieButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Asks for confirmation before opening the camera.
                            DialogUtils.showConfirmDialog(context, new ActionCallback() {
                                @Override
                                public void onConfirm() {
                                    openCamera();
                                }
                            });
                        }
                    });
            }
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Its result arrives in onActivityResult under request 101.
                    DialogUtils.startLicensed(FaceResultActivity.this, LivenessActivity.class, 101);
                }
            });
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Needs mounted external storage. The photo is always written to lendapp/photo/selfphoto.jpg,
     * replacing the previous one, where FaceAuthActivity reads it; the result arrives as request 97.
     */
    protected void openCamera() {
        String storageState = Environment.getExternalStorageState();
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            try {
                File vFile = new File(Environment.getExternalStorageDirectory()
                        + "/lendapp/photo/");
                if (!vFile.exists()) {
                    vFile.mkdirs();
                }
                Uri imageUri = Uri.fromFile(new File(vFile, "selfphoto.jpg"));
                Intent openCameraIntent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                openCameraIntent.putExtra("orientation", 1);
                openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(openCameraIntent, 97);
            } catch (ActivityNotFoundException e) {
                showToast("没有找到储存目录");
            } catch (Exception e) {
                // Any other failure shows its own message.
                showToast(e.getMessage());
            }
        } else {
            showToast("没有找到储存目录");
        }
    }

    @Override
    void initData() {

    }

    @Override
    void bindData() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is RESULT_OK and 0 is RESULT_CANCELED. A liveness result without data is reported as
        // canceled. Results that are not OK leave this screen open.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            if (data != null) {
                setResult(-1, data);
            } else {
                setResult(0);
            }
            finish();
        } else if (requestCode == 97 && resultCode == RESULT_OK) {
            // The camera writes the photo to the output file, so the result counts as success even
            // without an Intent. It is then tagged "result" = "ok" before being forwarded.
            if (data == null) {
                data = new Intent();
            }
            data.putExtra("result", "ok");
            setResult(-1, data);
            finish();
        }
    }
}
