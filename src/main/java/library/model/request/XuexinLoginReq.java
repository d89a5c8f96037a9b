/*
 * Body of the Xuexin login calls, built with setters; Gson leaves fields still null out of the
 * JSON by default.
 */
package library.model.request;

/**
 * Xuexin login request.
 */
public class XuexinLoginReq {
    private String loginName;
    private String password;
    private String captcha;

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
    }
}
