package library.common.prefs;

import com.evlemex.android.swhj.EvleMexApplication;
import com.evlemex.android.swhj.utils.PrefsUtils;

/**
 * The app's preference store (PrefsUtils), without a Context.
 */
public class LibraryPrefs {

    public static void putBoolean(String key, boolean value) { PrefsUtils.putBoolean(EvleMexApplication.getInstance(), key, value); }
}
