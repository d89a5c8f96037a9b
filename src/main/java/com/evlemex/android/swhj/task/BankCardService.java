/*
 * Second Retrofit interface, used by the black card screens and created through
 * ApiUtils.createBankCardService. It repeats several ApiService paths under its own method names:
 * auth status and info, cert support, necessary and quick auth, and location. It also adds the
 * rest/bc endpoints and the bc loan application.
 */
package com.evlemex.android.swhj.task;

import com.evlemex.android.swhj.dto.*;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Retrofit interface of the black card (credit card instalment) calls.
 */
public interface BankCardService {

    @GET("rest/auth/status")
    Call<AuthStatusResponse> getAuthStatus();

    /**
     * Same request as ApiService.getAuthStatus(type), under another name.
     */
    @GET("rest/auth/info")
    Call<AuthResponse> getAuthInfo(@Query("type") String type);

    @POST("rest/cert/support")
    Call<MercuryResponse> checkCert(@Body MercuryRequest request);

    /**
     * checkCert and checkCertSupport build the same request.
     */
    @POST("rest/cert/support")
    Call<MercuryResponse> checkCertSupport(@Body MercuryRequest request);

    /**
     * Same endpoint and body as ApiService.submitNecessaryAuth.
     */
    @POST("rest/auth/necessary")
    Call<BasicResponse> submit(@Body Map<String, Double> location);

    @POST("rest/auth/quick")
    Call<BasicResponse> submitQuickCredit(@Body Map<String, Double> location);

    @POST("rest/bc/open")
    Call<BasicResponse> openDarkCard();

    @GET("rest/bc/tree")
    Call<ApplicationTreeBCResponse> getApplicationTree();

    @GET("rest/bc/detail")
    Call<BcDetailInfo> getBcDetail();

    @GET("rest/bc/info")
    Call<BcLoanInfoResponse> getBcLoanInfo();

    /**
     * The parameter is declared as HashMap rather than Map, so callers must pass that class; the
     * map becomes the JSON body.
     */
    @POST("rest/bc/creditcard")
    Call<BankCardRes> submitCreditCard(@Body HashMap<String, Object> card);

    @POST("rest/bc/creditcard/activate")
    Call<BasicResponse> activateCreditCard(@Body HashMap<String, Object> card);

    /**
     * Takes the same FqInfo body as ApiService.applyFqLoan but posts it to the bc path.
     */
    @POST("rest/loan/apply/bc")
    Call<LoanResponse> applyLoan(@Body FqInfo info);

    @POST("rest/location")
    Call<BasicResponse> submitLocation(@Body Map<String, Double> location);
}
