// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi.WXAPIFactory), not served by Maven Central.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public class WXAPIFactory {

    /** No WeChat app here: registering only logs the app id. */
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                Log.i("WXAPI", "registerApp " + id);
                return true;
            }
        };
    }
}
