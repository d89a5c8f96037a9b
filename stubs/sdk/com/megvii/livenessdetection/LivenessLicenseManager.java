// Stand-in for the Megvii liveness SDK (com.megvii.livenessdetection.LivenessLicenseManager), not served by Maven Central.
package com.megvii.livenessdetection;

import android.content.Context;

/** Holds the cached liveness licence; none is ever granted here. */
public class LivenessLicenseManager {

    public LivenessLicenseManager(Context context) {
    }

    /** Checks the cached licence: the number of uses left, always 0 (refused). */
    public long a() {
        return 0;
    }
}
