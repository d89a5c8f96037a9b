/*
 * Writes messages at Android's debug level under the caller's tag.
 */
package library.log;

import android.util.Log;

/**
 * Debug log.
 */
public class Logger {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
