// Stand-in for the Megvii ID card scan screen (com.megvii.idcardlib.IDCardScanActivity), not served by Maven Central.
package com.megvii.idcardlib;

import android.app.Activity;
import android.os.Bundle;

/** Opened only after a licence check passes, which never happens here: ends without a result. */
public class IDCardScanActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
