package com.evlemex.android.swhj.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class ChannelUtil {

    private ChannelUtil() {
    }

    /** The distribution channel from the manifest meta-data "UMENG_CHANNEL", or "official". */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("UMENG_CHANNEL") != null) {
                return String.valueOf(info.metaData.get("UMENG_CHANNEL"));
            }
        } catch (Exception ignored) {
        }
        return "official";
    }
}
