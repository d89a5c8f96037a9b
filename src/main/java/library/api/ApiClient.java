package library.api;

/**
 * Xuexin calls on the cert server, through the same client as library.net.ApiClient.
 */
public class ApiClient {

    public static XuexinService getService() {
        return library.net.ApiClient.retrofit().create(XuexinService.class);
    }
}
