// Stand-in for the Kernal bank-card OCR SDK scan screen (com.kernal.bankcard.camera.ScanCamera), not served by Maven Central.
package com.kernal.bankcard.camera;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.kernal.bankcard.BankCardRecogUtils;

/** The devcode check refuses, so the scan screen shows why and ends without a result. */
public class ScanCamera extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, BankCardRecogUtils.checkDevcode(getIntent().getStringExtra("devcode")),
                Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }
}
