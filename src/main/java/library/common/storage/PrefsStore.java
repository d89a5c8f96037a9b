/*
 * Each call passes the application instance to PrefsUtils, so callers anywhere in the app need no
 * Context once the application exists.
 */
package library.common.storage;

import com.evlemex.android.swhj.EvleMexApplication;
import com.evlemex.android.swhj.utils.PrefsUtils;

/**
 * The app's preference store (PrefsUtils), without a Context.
 */
public class PrefsStore {

    /**
     * def is returned when the key has never been stored.
     */
    public static boolean getBoolean(String key, boolean def) { return PrefsUtils.getBoolean(EvleMexApplication.getInstance(), key, def); }

    public static void putBoolean(String key, boolean value) { PrefsUtils.putBoolean(EvleMexApplication.getInstance(), key, value); }
}
