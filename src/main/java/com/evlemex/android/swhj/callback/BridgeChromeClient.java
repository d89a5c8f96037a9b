/*
 * WebChromeClient that installs a JavaScript object on the page and receives its calls through
 * prompt(). The page's call turns the method name, data and a callback index into JSON, and
 * onJsPrompt runs the public static method of that name on the bridge class. The method's return
 * value becomes the prompt's result. A queued JS function can be answered later through a
 * JsCallback that holds its index.
 */
package com.evlemex.android.swhj.callback;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONObject;

import java.lang.reflect.Method;

import cn.pedant.SafeWebViewBridge.JsCallback;

/**
 * Chrome client that gives the page a JS object (injectedName) whose call(method, data, fn) runs
 * the public static method(WebView, JSONObject, JsCallback) of the bridge class; fn, if given,
 * receives the answer through injectedName.callback(index, permanent, args...).
 */
public class BridgeChromeClient extends WebChromeClient {

    private final String injectedName;
    private final Class<?> bridge;

    public BridgeChromeClient(String injectedName, Class<?> bridge) {
        this.injectedName = injectedName;
        this.bridge = bridge;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Injection repeats on each progress update above 25, but the window check keeps the first
        // object and its queued functions.
        if (newProgress > 25) {
            String n = injectedName;
            view.loadUrl("javascript:if(!window." + n + "){window." + n + "={queue:[],call:function(m,d,f){var i=-1;"
                    + "if(f){this.queue.push(f);i=this.queue.length-1;}return prompt(JSON.stringify({method:m,data:d||{},index:i}));},"
                    + "callback:function(i,p){var f=this.queue[i];if(f){f.apply(this,Array.prototype.slice.call(arguments,2));}}};}");
        }
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        try {
            JSONObject call = new JSONObject(message);
            // Index -1 means the page passed no function, so the method receives a null
            // JsCallback.
            int index = call.optInt("index", -1);
            Method method = bridge.getMethod(call.getString("method"), WebView.class, JSONObject.class, JsCallback.class);
            Object answer = method.invoke(null, view, call.optJSONObject("data"),
                    index < 0 ? null : new JsCallback(view, injectedName, index));
            // A null return confirms with an empty string, so the page's prompt still returns.
            result.confirm(answer == null ? "" : String.valueOf(answer));
        } catch (Exception e) {
            // not a bridge call
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
        return true;
    }
}
