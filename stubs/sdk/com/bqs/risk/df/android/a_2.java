// Stand-in for the BQS device-fingerprint SDK (obfuscated com.bqs.risk.df.android.a_2), not served by Maven Central.
package com.bqs.risk.df.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

/** No collection server here: initialising makes a device token and reports it to the listener. */
public class a_2 {

    private static c listener;
    private static String tokenKey = "";

    /** Sets the listener. */
    public static void a(c l) {
        listener = l;
    }

    /** Initialises collection with the given parameters. */
    public static void a(Context context, b_2 params) {
        if (tokenKey.isEmpty()) {
            tokenKey = UUID.randomUUID().toString().replace("-", "");
        }
        Log.i("BqsDF", "partner " + params.partnerId + " token " + tokenKey);
        final c l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    l.a(tokenKey);
                }
            });
        }
    }

    /** The token key ("" before initialising). */
    public static String j() {
        return tokenKey;
    }
}
