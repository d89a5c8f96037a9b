/*
 * Declares the app server's REST calls for Retrofit. Each method maps to one HTTP verb and a path
 * resolved against the base url given when AppUtils builds the proxy, and it returns a Call that
 * does nothing until the caller enqueues or executes it. @Body values are converted by whatever
 * converter that builder registers, and @Query values are appended to the url. Several methods
 * share a path or overload a name across different paths, so the annotation, not the method name,
 * says which endpoint a call hits.
 */
package com.evlemex.android.swhj.task;

import com.evlemex.android.swhj.dto.*;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Retrofit interface of the app server. The token travels as the "cbtk" cookie set by AppUtils.
 */
public interface ApiService {

    // user, login, register
    @GET("rest/user/token")
    Call<String> checkToken();

    /**
     * Posts to the same endpoint as the next overload; that one adds the captcha as a query
     * parameter.
     */
    @POST("rest/user/login")
    Call<LoginSuccess> login(@Body LoginParam param);

    @POST("rest/user/login")
    Call<LoginSuccess> login(@Body LoginParam param, @Query("captcha") String captcha);

    @POST("rest/user/login/sms")
    Call<NewLoginSuccess> loginBySms(@Body NewLoginParam param);

    /**
     * Same endpoint as loginBySms(param), with captcha appended to the query string.
     */
    @POST("rest/user/login/sms")
    Call<NewLoginSuccess> loginBySms(@Body NewLoginParam param, @Query("captcha") String captcha);

    @POST("rest/user/login/captcha")
    Call<Map<String, String>> loginWithCaptcha(@Body Map<String, String> params);

    @POST("rest/user/register")
    Call<RegisterSuccess> register(@Body RegisterParam param, @Query("captcha") String captcha);

    /**
     * Sent as an application/x-www-form-urlencoded body with code, phone and password fields, not
     * as a converted object.
     */
    @FormUrlEncoded
    @POST("rest/user/password/reset")
    Call<MessageInfo> confirmReset(@Field("code") String code, @Field("phone") String phone, @Field("password") String password);

    @GET("rest/user/profile")
    Call<BasicResponse> getUserProfile();

    /**
     * GET and POST share rest/user/info: getProfile reads a SaveProfile and saveProfile sends one
     * back.
     */
    @GET("rest/user/info")
    Call<SaveProfile> getProfile();

    @POST("rest/user/info")
    Call<BasicResponse> saveProfile(@Body SaveProfile profile);

    @GET("rest/user/personinfo/status")
    Call<BasicResponse> getPersonInfoStatus();

    @GET("rest/user/personinfo/check")
    Call<BasicResponse> checkPersonInfo();

    @POST("rest/user/personinfo")
    Call<BasicResponse> submitPersonInfo(@Body PersonInfo info);

    @POST("rest/user/idcard/check")
    Call<CheckIDResponse> checkIdCard(@Body Map<String, String> params);

    @GET("rest/user/phone/change/step")
    Call<Map<String, Object>> getChangePhoneStep();

    @POST("rest/user/phone/change")
    Call<Map<String, Object>> changePhone(@Body Map<String, String> params);

    /**
     * The phone goes in the query string; this POST has no body parameter.
     */
    @POST("rest/user/phone/second")
    Call<BasicResponse> report(@Query("phone") String phone);

    // codes
    @POST("rest/sms/captcha")
    Call<Map<String, Object>> sendCaptcha(@Body Map<String, Object> params);

    /**
     * The overloads differ in more than arguments: sendSms(phone) posts to rest/sms/login, while
     * sendSms(phone, captcha) posts to rest/sms/register.
     */
    @POST("rest/sms/login")
    Call<SmsResultParam> sendSms(@Query("phone") String phone);

    /**
     * Builds exactly the same request as sendSms(phone); no captcha is passed.
     */
    @POST("rest/sms/login")
    Call<SmsResultParam> sendSmsWithCaptcha(@Query("phone") String phone);

    @POST("rest/sms/reset")
    Call<MessageInfo> sendResetSms(@Query("phone") String phone);

    /**
     * sendVoice(phone) goes to the reset path, while sendVoice(phone, captcha) goes to the
     * register path.
     */
    @POST("rest/voice/reset")
    Call<MessageInfo> sendVoice(@Query("phone") String phone);

    @POST("rest/sms/register")
    Call<CommonResponse> sendSms(@Query("phone") String phone, @Query("captcha") String captcha);

    /**
     * Builds the same request as sendSms(phone, captcha).
     */
    @POST("rest/sms/register")
    Call<CommonResponse> sendSmsCode(@Query("phone") String phone, @Query("captcha") String captcha);

    @POST("rest/voice/register")
    Call<CommonResponse> sendVoice(@Query("phone") String phone, @Query("captcha") String captcha);

    /**
     * Builds the same request as sendVoice(phone, captcha).
     */
    @POST("rest/voice/register")
    Call<CommonResponse> sendVoiceCode(@Query("phone") String phone, @Query("captcha") String captcha);

    // phone operator certification (paths given by the callers, e.g. "/rest/LKB/phone/4")
    @POST
    Call<Map<String, Object>> post(@Url String path, @Body Map<String, String> params);

    @POST
    Call<Map<String, Object>> request(@Url String path, @Body Map<String, String> params);

    @POST("rest/cert/phone/commit")
    Call<BasicResponse> commitCert(@Query("type") String type);

    @GET("rest/cert/status")
    Call<BasicResponse> queryCertStatus(@Query("type") String type);

    @POST("rest/cert/support")
    Call<MercuryResponse> getCertSupport(@Body MercuryRequest request);

    /**
     * Builds the same request as getCertSupport.
     */
    @POST("rest/cert/support")
    Call<MercuryResponse> queryCertRedirect(@Body MercuryRequest request);

    @POST("rest/cert/alipay")
    Call<BasicResponse> authorize(@Body AuthReq req);

    // certification status and submission
    @GET("rest/auth/status")
    Call<AuthStatusResponse> getAuthStatus();

    /**
     * Not the same endpoint as getAuthStatus(): this reads rest/auth/info for one type, while the
     * no-argument form reads rest/auth/status.
     */
    @GET("rest/auth/info")
    Call<AuthResponse> getAuthStatus(@Query("type") String type);

    @GET("rest/credit/status")
    Call<CreditStatusPayload> getCreditStatus();

    /**
     * Both auth submissions post a map of Double values as the body, the same shape that
     * uploadLocation sends.
     */
    @POST("rest/auth/necessary")
    Call<BasicResponse> submitNecessaryAuth(@Body Map<String, Double> location);

    @POST("rest/auth/quick")
    Call<BasicResponse> submitQuickCredit(@Body Map<String, Double> location);

    @GET("rest/cert/pics")
    Call<PicResponse> getAuthPics();

    @POST("rest/cert/contacts")
    Call<BasicResponse> uploadContacts(@Body List<ContactInfo> contacts);

    @GET("rest/cert/identity")
    Call<NameAndIdentifyResponse> getNameAndIdentify(@Query("username") String username);

    /**
     * Each map entry becomes one multipart part named by its key; type, delta and username go in
     * the query string, not as parts.
     */
    @Multipart
    @POST("rest/cert/pics")
    Call<UploadAuthPicResponse> uploadAuthPics(@PartMap Map<String, RequestBody> files, @Query("type") String type,
                                               @Query("delta") String delta, @Query("username") String username);

    @Multipart
    @POST("rest/cert/idcard")
    Call<CommonResponse> uploadIdcard(@PartMap Map<String, RequestBody> files);

    @Multipart
    @POST("rest/cert/selfie")
    Call<CommonResponse> uploadSelfie(@PartMap Map<String, RequestBody> files, @Query("token") String token);

    /**
     * Builds the same request as uploadSelfie; the token argument travels as a query parameter.
     */
    @Multipart
    @POST("rest/cert/selfie")
    Call<CommonResponse> uploadCertImage(@PartMap Map<String, RequestBody> files, @Query("token") String token);

    // bank card
    @GET("rest/card/banks")
    Call<String[]> getBankList();

    @GET("rest/card/binding")
    Call<BindingInfo> getBindingInfo();

    @POST("rest/card/bind")
    Call<BasicResponse> bindCard(@Body BindCardRequest request);

    /**
     * Takes the same BindCardRequest type as bindCard but posts it to the confirm path.
     */
    @POST("rest/card/bind/confirm")
    Call<BasicResponse> confirmBindCard(@Body BindCardRequest request);

    // loans
    @GET("rest/loan/config")
    Call<LoanConfigResponse> getLoanConfig();

    @GET("rest/loan/fq/detail")
    Call<FqDetailInfo> getFqDetail();

    @POST("rest/loan/apply")
    Call<LoanResponse> applyLoan(@Body EmergencyInfo info);

    /**
     * applyLoan and this method build the same request; applyFqLoan posts an FqInfo to a separate
     * path.
     */
    @POST("rest/loan/apply")
    Call<LoanResponse> applyEmergencyLoan(@Body EmergencyInfo info);

    @POST("rest/loan/apply/fq")
    Call<LoanResponse> applyFqLoan(@Body FqInfo info);

    @GET("rest/loan/status")
    Call<LoanStatusSteps> getLoanStatus();

    @GET("rest/loan/info")
    Call<SwhjLoanInfoResponse> getLoanInfo();

    @GET("rest/loan/tree")
    Call<ApplicationTreeResponse> getApplicationTree();

    @GET("rest/loan/brief")
    Call<LoanBriefInfo> getLoanBrief();

    /**
     * Retrofit leaves a null query value out of the url, so either id can be omitted by passing
     * null.
     */
    @GET("rest/loan/fee")
    Call<SwhjFeeInfo> getFeeInfo(@Query("refId") String refId, @Query("type") String type);

    @POST("rest/loan/sign")
    Call<BasicResponse> sign(@Query("refId") String refId);

    @POST("rest/loan/confirm")
    Call<BasicResponse> submitConfirm();

    @POST("rest/loan/loop")
    Call<BasicResponse> submitLoanLoop();

    @POST("rest/loan/cancel")
    Call<BasicResponse> cancelLoan(@Query("refId") String refId);

    @GET("rest/loan/record")
    Call<LoanRecordRes> getLoanRecord(@Query("refId") String refId);

    /**
     * offset and size are primitive ints, so both always appear in the query, for example
     * offset=0&size=20.
     */
    @GET("rest/loan/records")
    Call<List<LoanRecordRes>> getLoanRecords(@Query("offset") int offset, @Query("size") int size);

    /**
     * Paged by page number, unlike getLoanRecords, which pages by offset.
     */
    @GET("rest/coupons")
    Call<java.util.ArrayList<CouponRes>> getCoupons(@Query("page") int page, @Query("size") int size);

    // location, device, UI actions
    @POST("rest/location")
    Call<BasicResponse> uploadLocation(@Body Map<String, Double> location);

    @POST("rest/location")
    Call<BasicResponse> uploadLocationAlt(@Body Map<String, Double> location);

    /**
     * uploadLocation, uploadLocationAlt and this method all post the same body to rest/location.
     */
    @POST("rest/location")
    Call<BasicResponse> uploadLocationFallback(@Body Map<String, Double> location);

    /**
     * The response type is Object; GetUserInfoService only checks the status code.
     */
    @POST("rest/device/info")
    Call<Object> postDeviceInfo(@Body Map<String, Object> info);

    @POST("rest/actions")
    Call<BasicResponse> uploadActions(@Body List<UIAction> actions);

    /**
     * Builds the same request as uploadActions.
     */
    @POST("rest/actions")
    Call<BasicResponse> saveActions(@Body List<UIAction> actions);

    // content
    @GET("rest/config/options")
    Call<JsonInfo> getJsonInfo();

    @GET("rest/app/update")
    Call<AppChannelUpdatedLog> getChannelUpdateLog(@Query("channel") String channel);

    @GET("rest/notices")
    Call<List<Map<String, Object>>> getNotices();

    @GET("rest/system/fix")
    Call<Map<String, Object>> getSystemFix();

    @GET("rest/promotions")
    Call<List<Map<String, Object>>> getPromotions();

    @GET("rest/share/info")
    Call<BasicResponse> getShareInfo();

    /**
     * Builds the same request as getShareInfo.
     */
    @GET("rest/share/info")
    Call<BasicResponse> getShareContent();

    @GET("rest/invite/info")
    Call<BasicResponse> getInviteInfo();
}
