// Stand-in for SafeWebViewBridge (cn.pedant.SafeWebViewBridge.JsCallback), not served by Maven Central.
package cn.pedant.SafeWebViewBridge;

import android.webkit.WebView;

import java.lang.ref.WeakReference;

/** Calls back into the page: injectedName.callback(index, permanent, args...). */
public class JsCallback {

    private final WeakReference<WebView> webViewRef;
    private final String injectedName;
    private final int index;
    private boolean used;

    public JsCallback(WebView view, String injectedName, int index) {
        this.webViewRef = new WeakReference<>(view);
        this.injectedName = injectedName;
        this.index = index;
    }

    /** String arguments are put in double quotes, so their own quotes must come escaped. */
    public void apply(Object... args) throws JsCallbackException {
        WebView view = webViewRef.get();
        if (view == null) {
            throw new JsCallbackException("the WebView of the JsCallback has been recycled");
        }
        if (used) {
            throw new JsCallbackException("the JsCallback can be called only once");
        }
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) {
            sb.append(',');
            sb.append(arg instanceof String ? "\"" + arg + "\"" : String.valueOf(arg));
        }
        view.loadUrl(String.format("javascript:%s.callback(%d, %d %s);", injectedName, index, 0, sb));
        used = true;
    }

    public static class JsCallbackException extends Exception {
        public JsCallbackException(String msg) {
            super(msg);
        }
    }
}
