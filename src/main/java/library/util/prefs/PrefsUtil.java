/*
 * Long and String preference reads and writes that pass the application instance to PrefsUtils.
 * The def argument of each getter is passed through, as the value for a key that has not been
 * stored.
 */
package library.util.prefs;

import com.evlemex.android.swhj.EvleMexApplication;
import com.evlemex.android.swhj.utils.PrefsUtils;

/**
 * The app's preference store (PrefsUtils), without a Context.
 */
public class PrefsUtil {

    public static long getLong(String key, long def) { return PrefsUtils.getLong(EvleMexApplication.getInstance(), key, def); }

    public static void putLong(String key, long value) { PrefsUtils.putLong(EvleMexApplication.getInstance(), key, value); }

    public static String getString(String key, String def) { return PrefsUtils.getString(EvleMexApplication.getInstance(), key, def); }

    public static void putString(String key, String value) { PrefsUtils.putString(EvleMexApplication.getInstance(), key, value); }
}
