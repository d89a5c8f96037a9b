/*
 * A read-only update record: a package url, its md5 text, a version code held as a string, update
 * text and a force flag. The class itself never sets any field.
 */
package com.evlemex.android.swhj.dto;

public class AppChannelUpdatedLog {
    private String channelUrl;
    private String md5;
    private String versionCode;
    private String updateInfo;
    /**
     * A primitive, so it reads false when never set.
     */
    private boolean forceUpgrade;

    public String getChannelUrl() {
        return channelUrl;
    }

    public String getMd5() {
        return md5;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public String getUpdateInfo() {
        return updateInfo;
    }

    public boolean isForceUpgrade() {
        return forceUpgrade;
    }
}
