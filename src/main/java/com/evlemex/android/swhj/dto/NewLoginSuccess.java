/*
 * Carries the same cbtk, cbtk_ali and user fields as LoginSuccess, plus a status flag and a
 * message text. It also has flags for whether a captcha or a voice step is needed, and every field
 * has a plain getter and setter.
 */
package com.evlemex.android.swhj.dto;

public class NewLoginSuccess {
    private String cbtk;
    private String cbtk_ali;
    private LoginUserEntity user;
    private boolean status;
    private String msg;
    private boolean needCaptcha=false;
    /**
     * Unlike the primitive needCaptcha, this is a boxed Boolean that starts false.
     * setNeedVoice(null) is accepted, and unboxing the result afterwards throws
     * NullPointerException.
     */
    private Boolean needVoice=false;

    public Boolean getNeedVoice() {
        return needVoice;
    }

    public void setNeedVoice(Boolean needVoice) {
        this.needVoice = needVoice;
    }

    public boolean isNeedCaptcha() {
        return needCaptcha;
    }

    public void setNeedCaptcha(boolean needCaptcha) {
        this.needCaptcha = needCaptcha;
    }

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

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
