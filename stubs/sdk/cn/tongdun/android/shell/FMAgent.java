// Stand-in for the Tongdun fraud-metrix SDK (cn.tongdun.android.shell.FMAgent), not served by Maven Central.
package cn.tongdun.android.shell;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

/** No fingerprint server here: the device black box is a token made once per process. */
public class FMAgent {

    private static String blackBox;

    public static void init(Context context, String env) {
        Log.i("FMAgent", "init " + env);
        onEvent(context);
    }

    public static synchronized String onEvent(Context context) {
        if (blackBox == null) {
            blackBox = UUID.randomUUID().toString().replace("-", "");
        }
        return blackBox;
    }
}
