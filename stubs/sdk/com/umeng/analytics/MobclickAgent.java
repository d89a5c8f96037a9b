// Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent), not served by Maven Central.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/** No analytics server here: events are only logged (in debug mode). */
public class MobclickAgent {

    private static boolean debug;

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    public static void onResume(Context context) {
        log("resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        log("pause " + context.getClass().getSimpleName());
    }

    public static void onPageStart(String page) {
        log("page start " + page);
    }

    public static void onPageEnd(String page) {
        log("page end " + page);
    }

    public static void onKillProcess(Context context) {
        log("kill process");
    }

    static void log(String msg) {
        if (debug) {
            Log.d("MobclickAgent", msg);
        }
    }
}
