/*
 * Boolean and int preference reads and writes that pass the application instance to PrefsUtils. A
 * key set here is read back through PrefsUtils with the same key.
 */
package library.util.preference;

import com.evlemex.android.swhj.EvleMexApplication;
import com.evlemex.android.swhj.utils.PrefsUtils;

/**
 * The app's preference store (PrefsUtils), without a Context.
 */
public class PreferenceStore {

    public static void putBoolean(String key, boolean value) { PrefsUtils.putBoolean(EvleMexApplication.getInstance(), key, value); }

    public static int getInt(String key, int def) { return PrefsUtils.getInt(EvleMexApplication.getInstance(), key, def); }

    public static void putInt(String key, int value) { PrefsUtils.putInt(EvleMexApplication.getInstance(), key, value); }
}
