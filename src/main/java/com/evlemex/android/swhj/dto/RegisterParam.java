/*
 * Registration request that pairs a UserEntity with an AppEntity, both set only.
 */
package com.evlemex.android.swhj.dto;

public class RegisterParam {
    private UserEntity user;
    private AppEntity app;

    public void setUser(UserEntity user) {
        this.user = user;
    }

    public void setApp(AppEntity app) {
        this.app = app;
    }
}
