package library.util;

import android.content.Context;

import com.evlemex.android.swhj.utils.PrefsUtils;

/**
 * Remembers which certification the user is on.
 */
public class CertTypeHelper {

    public void saveCertType(Context context, String certType) {
        PrefsUtils.putString(context, "certType", certType);
    }
}
