// Stand-in for the Megvii liveness demo utilities (obfuscated com.megvii.demo.util.a_2), not served by Maven Central.
package com.megvii.demo.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class a_2 {

    /** The device id sent with licence requests: made once and kept in preferences. */
    public static String b(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("megvii", Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }
}
