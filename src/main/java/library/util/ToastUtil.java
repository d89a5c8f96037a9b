/*
 * A single shared instance shows short toasts on the application context, so callers need no
 * Context of their own.
 */
package library.util;

import android.widget.Toast;

import com.evlemex.android.swhj.EvleMexApplication;

/**
 * Short toasts shown with the application context.
 */
public class ToastUtil {

    private static final ToastUtil instance = new ToastUtil();

    public static ToastUtil getInstance() {
        return instance;
    }

    public void show(String msg) {
        // The application instance is used so a toast can be shown from code that has no activity
        // at hand.
        Toast.makeText(EvleMexApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
    }
}
