// Stand-in for the Megvii licence manager SDK (com.megvii.licensemanager.Manager), not served by Maven Central.
package com.megvii.licensemanager;

import android.content.Context;
import android.util.Log;

import com.megvii.livenessdetection.LivenessLicenseManager;

/** Fetches licences from the licence server; that server always refuses here. */
public class Manager {

    private LivenessLicenseManager licenseManager;

    public Manager(Context context) {
    }

    /** Registers the licence manager that a fetched licence would go to. */
    public void a(LivenessLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    /** Asks the licence server for a licence for this device id: refused, nothing is stored. */
    public void c(String uuid) {
        Log.w("Megvii", "licence refused for " + uuid + (licenseManager == null ? " (no manager)" : ""));
    }
}
