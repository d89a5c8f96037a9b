// Stand-in for the Megvii liveness demo screen (com.megvii.demo.LivenessActivity), not served by Maven Central.
package com.megvii.demo;

import android.app.Activity;
import android.os.Bundle;

/** Opened only after a licence check passes, which never happens here: ends without a result. */
public class LivenessActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
