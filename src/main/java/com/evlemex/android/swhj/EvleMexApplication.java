package com.evlemex.android.swhj;

import android.app.Application;

/**
 * The application class. Holds the app-wide flags the screens share.
 */
public class EvleMexApplication extends Application {

    private static EvleMexApplication instance;

    /** Phone certification goes through the third-party web page (MercuryResponse.getSupported()). */
    public static boolean thirdCertPhone;
    /** The last auth status allows quick credit. */
    public static boolean quickCredit;
    /** Location upload endpoint switches; nothing sets them. */
    public static boolean primaryEndpoint;
    public static boolean useAltLocationApi;

    public static EvleMexApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
