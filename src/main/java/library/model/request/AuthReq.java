/*
 * Holds a user name, app user id and method string for a request; the constructor sets all three,
 * and each field has a plain getter and setter.
 */
package library.model.request;

public class AuthReq {
    private String username;
    private String appUserId;
    private String method;

    public AuthReq(String username, String appUserId, String method) {
        this.username = username;
        this.appUserId = appUserId;
        this.method = method;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAppUserId() {
        return appUserId;
    }

    public void setAppUserId(String appUserId) {
        this.appUserId = appUserId;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

}
