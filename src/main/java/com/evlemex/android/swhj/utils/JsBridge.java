/*
 * Turns each bridge call from a web page into an EventBus MessageEvent that carries only a type
 * string; whichever screen subscribes does the actual work. The handlers ignore the view, and only
 * updateHomeStatus reads the data. geoLocation and debitCard also park the page's callback in a
 * static field so the subscriber can answer later.
 */
package com.evlemex.android.swhj.utils;

import android.webkit.WebView;

import com.evlemex.android.swhj.event.MessageEvent;

import org.json.JSONObject;

import cn.pedant.SafeWebViewBridge.JsCallback;
import de.greenrobot.event.EventBus;

/**
 * Calls the H5 pages make through the "WeixinJSBridge" object (see BridgeChromeClient). Each one
 * posts its event to the open screens; geoLocation and debitCard answer through AppConfig.jsCallback.
 */
public class JsBridge {

    /**
     * Subscribers match on these exact strings, and for several calls the string differs from the
     * method name: moreAuth posts "more_auth", for example.
     */
    static void post(String type) {
        EventBus.getDefault().post(new MessageEvent.Builder(type).build());
    }

    public static void closeWindow(WebView view, JSONObject data, JsCallback cb) { post("closeWindow"); }

    public static void selfie(WebView view, JSONObject data, JsCallback cb) { post("selfie"); }

    public static void h5InvitationShare(WebView view, JSONObject data, JsCallback cb) { post("h5InvitationShare"); }

    public static void share2weixin(WebView view, JSONObject data, JsCallback cb) { post("share2weixin"); }

    public static void unregister(WebView view, JSONObject data, JsCallback cb) { post("unregister"); }

    public static void reloadFirstTab(WebView view, JSONObject data, JsCallback cb) { post("reloadFirstTab"); }

    public static void goCert(WebView view, JSONObject data, JsCallback cb) { post("goCert"); }

    public static void relogin(WebView view, JSONObject data, JsCallback cb) { post("relogin"); }

    public static void geoLocation(WebView view, JSONObject data, JsCallback cb) {
        // One shared slot: a second geoLocation or debitCard call made before the answer replaces
        // the stored callback.
        AppConfig.jsCallback = cb;
        post("geoLocation");
    }

    public static void debitCard(WebView view, JSONObject data, JsCallback cb) {
        AppConfig.jsCallback = cb;
        post("debitCard");
    }

    public static void moreAuth(WebView view, JSONObject data, JsCallback cb) { post("more_auth"); }

    public static void setFirstTab(WebView view, JSONObject data, JsCallback cb) { post("set_first_tab"); }

    public static void quickLoan(WebView view, JSONObject data, JsCallback cb) { post("qucik_loan"); }

    public static void updateHomeStatus(WebView view, JSONObject data, JsCallback cb) {
        // The off variant is posted only when data is present and its "on" field is false; missing
        // data or a missing field counts as on, so {"on":false} gives update_home_status_off.
        post(data != null && !data.optBoolean("on", true) ? "update_home_status_off" : "update_home_status");
    }

    public static void getPromotion(WebView view, JSONObject data, JsCallback cb) { post("get_promotion"); }

    public static void getSystemFix(WebView view, JSONObject data, JsCallback cb) { post("get_system_fix"); }
}
