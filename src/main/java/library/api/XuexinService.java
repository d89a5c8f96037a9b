/*
 * Retrofit interface for the Xuexin login flow; each call posts a JSON body and decodes the reply
 * as a loose map.
 */
package library.api;

import java.util.Map;

import library.model.request.XuexinLoginReq;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Xuexin certification calls on the cert server (CertConfig.baseUrl).
 */
public interface XuexinService {

    // body {"loginName": ...}
    @POST("rest/xuexin/captcha")
    Call<Map<String, Object>> getXuexinCaptcha(@Body Map<String, String> body);

    /**
     * Login with name and password; the captcha variant below sends the same request type with its
     * captcha field set.
     */
    @POST("rest/xuexin/login")
    Call<Map<String, Object>> xuexinLogin(@Body XuexinLoginReq req);

    @POST("rest/xuexin/login/captcha")
    Call<Map<String, Object>> xuexinLoginWithCaptcha(@Body XuexinLoginReq req);
}
