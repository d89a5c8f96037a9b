/*
 * Shows and hides the soft keyboard of an activity. Hiding passes the activity's focused view to
 * KeyboardUtils; showing focuses the given view and asks the input method service for the
 * keyboard.
 */
package library.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard of an activity.
 */
public class KeyboardUtil {

    // hides it from the activity's focused view
    public static void hideKeyboard(Context context) {
        // The context must be an Activity or this cast throws. A null current focus is handed on,
        // and KeyboardUtils then does nothing.
        KeyboardUtils.hideKeyboard(context, ((Activity) context).getCurrentFocus());
    }

    public static void showKeyboard(Context context, View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not explicitly asked for by the user.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
