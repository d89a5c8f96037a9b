/*
 * Sets up the first step of password recovery: it inflates the layout and looks up the code input,
 * code image and confirm button, while initData and refreshData do nothing.
 */
package com.evlemex.android.swhj;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

public class PhoneAuthForgetPwdStepOneActivity extends UmengActivity {
    EditText codeInput;
    ImageView codeImage;
    Button confirmButton;

    @Override
    void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_phone_forgetpwd_1);

        codeInput = (EditText) findViewById(R.id.edtCode);
        codeImage = (ImageView) findViewById(R.id.codeImg);
        confirmButton = (Button) findViewById(R.id.btnConfirm);
        confirmButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    void initData() {

    }

    @Override
    void refreshData() {

    }
}
