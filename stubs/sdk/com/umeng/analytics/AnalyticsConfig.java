// Stand-in for the Umeng analytics SDK (com.umeng.analytics.AnalyticsConfig), not served by Maven Central.
package com.umeng.analytics;

public class AnalyticsConfig {

    private static String channel;

    public static void setChannel(String channelName) {
        channel = channelName;
        MobclickAgent.log("channel " + channel);
    }
}
