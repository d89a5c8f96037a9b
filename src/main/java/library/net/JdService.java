/*
 * Retrofit interface for the JD login flow. It covers password login, login finished with an SMS
 * or picture code, requests for a new picture code or SMS, and the agreement notice. Each JD call
 * takes a JdLoginReq and decodes the reply as LoginNoCodeRes.
 */
package library.net;

import java.util.Map;

import library.model.request.JdLoginReq;
import library.model.respose.LoginNoCodeRes;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * JD certification calls on the cert server (CertConfig.baseUrl).
 */
public interface JdService {

    @POST("rest/jd/login")
    Call<LoginNoCodeRes> loginJd(@Body JdLoginReq req);

    @POST("rest/jd/login/sms")
    Call<LoginNoCodeRes> loginJdWithSmsCode(@Body JdLoginReq req);

    @POST("rest/jd/login/pic")
    Call<LoginNoCodeRes> loginJdWithPicCode(@Body JdLoginReq req);

    @POST("rest/jd/picCode")
    Call<LoginNoCodeRes> getJdPicCode(@Body JdLoginReq req);

    @POST("rest/jd/smsCode")
    Call<LoginNoCodeRes> sendJdSmsCode(@Body JdLoginReq req);

    // body {"certType": ...}: the user was shown that certification's agreement
    @POST("rest/cert/agreement")
    Call<Map<String, Object>> uploadAgreement(@Body Map<String, String> body);
}
