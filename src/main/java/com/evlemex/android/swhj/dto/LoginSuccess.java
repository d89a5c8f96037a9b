/*
 * Holds a login result: two strings, cbtk and cbtk_ali, and a LoginUserEntity user. All three are
 * null until set and exposed through plain getters and setters.
 */
package com.evlemex.android.swhj.dto;

public class LoginSuccess {
    private String cbtk;
    private String cbtk_ali;
    private LoginUserEntity user;

    public String getCbtk() {
        return this.cbtk;
    }

    public void setCbtk(String cbtk) {
        this.cbtk = cbtk;
    }

    public String getCbtk_ali() {
        return this.cbtk_ali;
    }

    public void setCbtk_ali(String cbtk_ali) {
        this.cbtk_ali = cbtk_ali;
    }

    public LoginUserEntity getUser() {
        return this.user;
    }

    public void setUser(LoginUserEntity user) {
        this.user = user;
    }
}
