package library.model.respose;

/**
 * Answer of the JD calls. status 1 with result true means certified; an imgUrl asks for a
 * picture code.
 */
public class LoginNoCodeRes {
    private int status;
    private boolean result;
    private boolean success;
    private String imgUrl;
    private String errorMsg;

    public int getStatus() {
        return status;
    }

    public boolean isResult() {
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
