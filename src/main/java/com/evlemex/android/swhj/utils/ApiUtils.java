/*
 * Static helpers for the black card screens. httpPost and saveCookies do their own work with
 * OkHttp and the WebView CookieManager, and getBaseUrl formats AppConfig values. The other methods
 * forward straight to AppUtils, several of them under more than one name, so changing their
 * behaviour means changing AppUtils.
 */
package com.evlemex.android.swhj.utils;

import android.content.Context;
import android.view.View;
import android.webkit.CookieManager;

import com.evlemex.android.swhj.dto.BasicResponse;
import com.evlemex.android.swhj.dto.UIAction;
import com.evlemex.android.swhj.task.ApiService;
import com.evlemex.android.swhj.task.BankCardService;

import java.io.InputStream;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import retrofit2.Response;

/**
 * Helpers of the black-card screens; most hand on to AppUtils.
 */
public final class ApiUtils {

    private ApiUtils() {
    }

    public static BankCardService createBankCardService(String baseUrl, String token) {
        return AppUtils.create(BankCardService.class, baseUrl, token, null);
    }

    /**
     * Alias of createBankCardService.
     */
    public static BankCardService getService(String baseUrl, String token) { return createBankCardService(baseUrl, token); }

    public static ApiService createService(String baseUrl, String token) { return AppUtils.createApi(baseUrl, token); }

    public static ApiService createService(String baseUrl) { return AppUtils.createApi(baseUrl); }

    public static String getBaseUrl() {
        // The same base url that GetUserInfoService builds inline.
        return String.format(AppConfig.urlFormat, AppConfig.apiHost);
    }

    /** Blocking POST of a text body; the answer's text, or "" when it failed. An H5 route's '#' part is the server path. */
    public static String httpPost(String url, String body) {
        try {
            // HttpUrl.parse returns null for anything that is not an http or https url; the
            // resulting exception is caught and the method returns "".
            HttpUrl u = HttpUrl.parse(url);
            url = u.fragment() == null ? url : u.newBuilder().encodedPath(u.fragment()).fragment(null).build().toString();
            // execute() blocks the calling thread, so this must not run on Android's main thread.
            // A new client is built for each call, with OkHttp's default of no cookie storage.
            okhttp3.Response response = new OkHttpClient().newCall(new Request.Builder().url(url)
                    .post(RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), body)).build()).execute();
            // The status code is not checked: an error response still returns its body text, and
            // only exceptions give "".
            String text = response.body() != null ? response.body().string() : "";
            // string() has already read the whole body; closing releases the connection.
            response.close();
            return text;
        } catch (Exception e) {
            return "";
        }
    }

    /** Keeps the cookies a response sets for the WebView pages of the same server. */
    public static void saveCookies(Response<?> response, Context context) {
        // A null response stores nothing.
        if (response == null) {
            return;
        }
        // Cookies are stored against the url of the final request, so they apply to WebView pages
        // on that server.
        String url = response.raw().request().url().toString();
        // Each Set-Cookie header is stored on its own; a response without any changes nothing.
        for (String cookie : response.headers().values("Set-Cookie")) {
            CookieManager.getInstance().setCookie(url, cookie);
        }
    }

    /**
     * Sends no request; it only hands the cookie to AppUtils.setCookie.
     */
    public static void postRequest(Context c, String url, String cookie) { AppUtils.setCookie(c, url, cookie); }

    /**
     * buildUrl, getH5Url and getPath are three names for AppUtils.buildPath.
     */
    public static String buildUrl(String route, Context c) { return AppUtils.buildPath(route, c); }

    public static String getH5Url(String route, Context c) { return AppUtils.buildPath(route, c); }

    public static String getPath(String route, Context c) { return AppUtils.buildPath(route, c); }

    public static UIAction createAction(String ctrl, String value, String action) { return AppUtils.buildAction(ctrl, value, action); }

    public static String formatDate(Long millis) { return AppUtils.formatDate(millis); }

    /**
     * Uses the same format as formatDate.
     */
    public static String formatRepayDate(Long millis) { return AppUtils.formatDate(millis); }

    public static String getDeviceId(Context c) { return AppUtils.getDeviceId(c); }

    public static int getStatusBarHeight(Context c) { return AppUtils.getStatusBarHeight(c); }

    public static void hideKeyboard(Context c, View v) { AppUtils.hideKeyboard(c, v); }

    public static boolean isNetworkAvailable(Context c) { return AppUtils.isNetworkAvailable(c); }

    public static boolean isValidCaptcha(String s) { return AppUtils.isValidCaptcha(s); }

    /**
     * Forwards to AppUtils.isBankCardValid.
     */
    public static boolean isValidCardNumber(String s) { return AppUtils.isBankCardValid(s); }

    /** The phone as the screens hold it, "138 0013 8000". */
    public static boolean isValidPhone(String s) { return AppUtils.isPhoneNumber(s == null ? null : s.replace(" ", "")); }

    public static BasicResponse parseError(InputStream in) { return AppUtils.parseErrorResponse(in); }

    public static String readStream(InputStream in) { return AppUtils.readStream(in); }

    /**
     * Forwards to AppUtils.bindRegId.
     */
    public static void uploadPushId(Context c) { AppUtils.bindRegId(c); }
}
