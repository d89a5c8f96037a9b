/*
 * Walks the identity and face checks: the manual ID photo through TakePhotoActivity and
 * PreviewActivity, the selfie through an external camera intent, repeated liveness refusals, and
 * FaceResultActivity's retry and selfie buttons. Most tests first run PersonInfoJobTest.basics for
 * one phone number and grant camera and storage permissions, then wait for the masked identity
 * line before acting. Camera output comes either from Robolectric's camera shadow or from a JPEG
 * written where the app reads it, with the activity result delivered by hand.
 */
package com.evlemex.android.swhj;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static com.evlemex.android.swhj.PersonInfoJobTest.opened;
import static com.evlemex.android.swhj.PersonInfoJobTest.returnResult;
import static com.evlemex.android.swhj.PersonInfoJobTest.tap;
import static com.evlemex.android.swhj.ProfileJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Identity and face: FaceAuthActivity, TakePhotoActivity, PreviewActivity, FaceResultActivity. */
public class FaceAuthJobTest extends JobTestBase {

    static final String P = "13800138000";

    /** A JPEG picture file. */
    static File photo(String path) throws Exception {
        // Parent folders are created first so the stream can open; the 40 by 30 bitmap is
        // compressed as JPEG at quality 90, and the try block closes the stream before the file is
        // returned.
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void manualPathSendsTheIdPictureTakenWithTheCamera() throws Exception {
        PersonInfoJobTest.basics(this, P);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registering camera 0 with the shadow gives TakePhotoActivity a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Activity main = PersonInfoJobTest.authTab();
        tap(main.findViewById(R.id.identifyAuthLayout));
        final Activity face = opened(main);
        assertTrue(face instanceof FaceAuthActivity);
        // The identity line loads asynchronously and shows the name with the ID number masked
        // except its first three and last four characters.
        waitFor(() -> text(face, R.id.tvIdentify).equals("张三/110**********1239"));

        face.findViewById(R.id.personLayout).performClick();
        assertEquals(View.VISIBLE, face.findViewById(R.id.manualLayout).getVisibility());
        face.findViewById(R.id.identifyManualImg).performClick();
        Activity take = opened(face);
        assertTrue(take instanceof TakePhotoActivity);
        // Each screen in the chain is fetched with opened, so capture leads to the preview and
        // submit hands the picture back.
        take.findViewById(R.id.button_capture).performClick();
        Activity preview = opened(take);
        assertTrue(preview instanceof PreviewActivity);
        preview.findViewById(R.id.submit).performClick();
        // Results travel back one step at a time: the preview's result finishes TakePhotoActivity,
        // whose own result then lets FaceAuthActivity upload and mark the manual ID submitted.
        returnResult(take, preview);
        assertTrue(take.isFinishing());
        returnResult(face, take);
        waitFor(() -> text(face, R.id.idManualSubmit).equals("已提交"));
        assertEquals("上传成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aPhotoThatCannotBeSavedClosesTheCameraWithAMessage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        new File(Environment.getExternalStorageDirectory() + "/appdata/photo/selfidphoto.jpg").mkdirs(); // a folder in the photo's place
        final Activity take = start(TakePhotoActivity.class);
        take.findViewById(R.id.button_capture).performClick();
        // Saving into a path that is a directory fails, so the activity finishes after showing the
        // save-failure toast.
        waitFor(take::isFinishing);
        assertEquals("保存图片失败", ShadowToast.getTextOfLatestToast());
    }

    /** The media store of the devices the app was made for, which still take a row's file path. */
    public static class LegacyMediaStore extends JobTestBase.PhoneBook {
        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            // Answers every insert with a file Uri built from the row's DATA column, so the caller
            // gets back the very path it asked to store the image at.
            return android.net.Uri.fromFile(new File(values.getAsString(MediaStore.Images.Media.DATA)));
        }
    }

    @Test
    public void manualSelfieTakenByTheCameraIsUploaded() throws Exception {
        PersonInfoJobTest.basics(this, P);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers the media store under MediaStore's authority so the app's insert reaches
        // LegacyMediaStore.
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final Activity face = start(FaceAuthActivity.class);
        waitFor(() -> text(face, R.id.tvIdentify).equals("张三/110**********1239"));
        face.findViewById(R.id.personLayout).performClick();
        face.findViewById(R.id.identifyFaceManualImg).performClick();
        // The confirm dialog's positive button launches the external camera; idling lets that
        // start run before the intent is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent camera = shadowOf(face).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        photo(Environment.getExternalStorageDirectory() + "/lendapp/photo/selfphoto.jpg"); // the camera app's shot
        // The shot is written before the null result is delivered, since with no result data
        // FaceAuthActivity can only find the picture at the fixed path.
        shadowOf(face).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> text(face, R.id.faceManualSubmit).equals("已提交"));
    }

    @Test
    public void threeRefusedIdScansInADayOfferTheSelfieEntry() throws Exception {
        PersonInfoJobTest.basics(this, P);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Activity face = start(FaceAuthActivity.class);
        // Each pass picks automatic scanning and waits until the toast count equals the pass
        // number, so every refusal is seen separately; shown is a final copy of i for the lambda.
        for (int i = 1; i <= 3; i++) {
            face.findViewById(R.id.identifyImg).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 自动扫描
            final int shown = i;
            waitFor(() -> ShadowToast.shownToastCount() == shown && "活体识别授权失败".equals(ShadowToast.getTextOfLatestToast()));
        }
        // None of the three refused scans started an activity.
        assertNull(shadowOf(face).getNextStartedActivity());
        face.findViewById(R.id.identifyImg).performClick();
        // After three refusals the dialog's second item is chosen, and the manual layout becomes
        // visible.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 持证自拍-人脸识别入口
        assertEquals(View.VISIBLE, face.findViewById(R.id.manualLayout).getVisibility());
    }

    @Test
    public void selfieFromTheResultScreenIsUploaded() throws Exception {
        PersonInfoJobTest.basics(this, P);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final FaceAuthActivity face = start(FaceAuthActivity.class);
        waitFor(() -> text(face, R.id.tvIdentify).equals("张三/110**********1239"));
        // The liveness answer is fed straight into onActivityResult with request code 101 rather
        // than through the SDK.
        Intent failed = new Intent().putExtra("result", "{\"result\":\"验证失败\"}"); // the liveness SDK's answer
        face.onActivityResult(101, Activity.RESULT_OK, failed);
        // The first failure's screen, reached by follow, is finished; a second failure then opens
        // the screen used below.
        follow(face).finish();
        face.onActivityResult(101, Activity.RESULT_OK, failed);
        Activity result = follow(face);
        result.findViewById(R.id.btnSelfie).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent camera = shadowOf(result).getNextStartedActivity();
        String shot = ((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        assertEquals(Environment.getExternalStorageDirectory() + "/lendapp/photo/selfphoto.jpg", shot); // where FaceAuthActivity reads it
        photo(shot); // the camera app's shot
        // The camera result goes to the result screen, and that screen's result to
        // FaceAuthActivity, which then uploads the written selfie.
        shadowOf(result).receiveResult(camera, Activity.RESULT_OK, new Intent());
        returnResult(face, result);
        waitFor(() -> text(face, R.id.faceManualSubmit).equals("已提交"));
    }

    @Test
    public void selfieShotReturnedWithoutAnIntentCountsAsTaken() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity result = start(FaceResultActivity.class, new Intent(RuntimeEnvironment.getApplication(), FaceResultActivity.class)
                .putExtra("faceFailedTimes", 2));
        result.findViewById(R.id.btnSelfie).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent camera = shadowOf(result).getNextStartedActivity();
        shadowOf(result).receiveResult(camera, Activity.RESULT_OK, null); // camera apps given EXTRA_OUTPUT return no Intent
        // A missing result Intent still counts as a taken shot: the screen returns RESULT_OK with
        // result "ok".
        assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
        assertEquals("ok", shadowOf(result).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void failedScanOffersTheSelfieAfterTwoFailuresAndItsRetryMeetsTheRefusedLicence() throws Exception {
        Intent once = new Intent(RuntimeEnvironment.getApplication(), FaceResultActivity.class).putExtra("faceFailedTimes", 1);
        Activity first = start(FaceResultActivity.class, once);
        assertEquals("识别失败", text(first, R.id.tvResult));
        // With one failure the failure text shows but no selfie button; with two failures the
        // button appears.
        assertEquals(View.GONE, first.findViewById(R.id.btnSelfie).getVisibility());

        Intent twice = new Intent(RuntimeEnvironment.getApplication(), FaceResultActivity.class).putExtra("faceFailedTimes", 2);
        Activity result = start(FaceResultActivity.class, twice);
        assertEquals(View.VISIBLE, result.findViewById(R.id.btnSelfie).getVisibility());
        result.findViewById(R.id.btnRetry).performClick();
        // Retry meets the refused liveness licence, so only a toast appears and nothing is
        // started.
        waitFor(() -> "活体识别授权失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(result).getNextStartedActivity());
    }

    @Test
    public void showPicShowsTheTakenPicture() throws Exception {
        // The picture goes into the app cache and its path is passed in the path extra; a non-null
        // drawable shows the image was loaded.
        File file = photo(RuntimeEnvironment.getApplication().getCacheDir() + "/idcard.jpg");
        Activity show = start(ShowPicActivity.class, new Intent(RuntimeEnvironment.getApplication(), ShowPicActivity.class)
                .putExtra("path", file.getPath()));
        assertEquals("查看照片", text(show, R.id.title));
        assertNotNull(((ImageView) show.findViewById(R.id.photo)).getDrawable());
    }
}
