package library.model.request;

/**
 * JD login request: account and password, plus the picture or SMS code the server asked for.
 */
public class JdLoginReq {
    private String account;
    private String password;
    private String picCode;
    private String smsCode;

    public JdLoginReq(String account) {
        this.account = account;
    }

    public JdLoginReq(String account, String password) {
        this(account);
        this.password = password;
    }

    public JdLoginReq(String account, String password, String picCode) {
        this(account, password);
        this.picCode = picCode;
    }

    public void setSmsCode(String smsCode) {
        this.smsCode = smsCode;
    }
}
