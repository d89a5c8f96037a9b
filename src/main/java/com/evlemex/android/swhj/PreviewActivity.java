/*
 * Shows a picture whose URI arrives in the "path" extra and lets the user retake or accept it.
 * Accepting returns the same path to the caller with RESULT_OK. Retaking closes the screen without
 * setting a result, which leaves the caller with the default canceled result.
 */
package com.evlemex.android.swhj;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class PreviewActivity extends UmengActivity {
    ImageView previewImg;
    Button reTakeBtn, submitBtn;
    String imagePath;

    @Override
    void init(Bundle savedInstanceState) {
        setContentView(R.layout.preview_layout);

        previewImg = (ImageView) findViewById(R.id.imgView);
        reTakeBtn = (Button) findViewById(R.id.reTake);
        submitBtn = (Button) findViewById(R.id.submit);

        imagePath = getIntent().getStringExtra("path");
        // The "path" string is parsed as a URI and shown directly in the image view.
        previewImg.setImageURI(Uri.parse(imagePath));

        reTakeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path is echoed back unchanged, so the caller receives exactly the path it
                // sent.
                Intent intent = new Intent();
                intent.putExtra("path", imagePath);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    void onResumeHook() {

    }

    @Override
    void onPauseHook() {

    }
}
