package com.evlemex.android.swhj.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * App market helpers.
 */
public final class MarketUtils {

    private MarketUtils() {
    }

    public static Intent createMarketIntent(Context context) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
    }

    /** Package names of the installed apps that handle the intent. */
    public static ArrayList<String> getInstalledMarkets(Context context, Intent intent) {
        ArrayList<String> markets = new ArrayList<String>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            markets.add(info.activityInfo.packageName);
        }
        return markets;
    }

    /** Opens the app's page in the given market (any market when marketPackage is empty). */
    public static void openMarket(Context context, String appPackage, String marketPackage) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage));
        if (!TextUtils.isEmpty(marketPackage)) {
            intent.setPackage(marketPackage);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }
}
