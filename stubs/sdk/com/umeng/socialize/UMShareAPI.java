// Stand-in for the Umeng share SDK (com.umeng.socialize.UMShareAPI), not served by Maven Central.
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

/** Share results come straight from ShareAction here, so no activity result is awaited. */
public class UMShareAPI {

    private static final UMShareAPI INSTANCE = new UMShareAPI();

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
