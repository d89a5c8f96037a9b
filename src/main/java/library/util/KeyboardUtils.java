/*
 * Hides the soft keyboard from the window of a view, using the window token.
 */
package library.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard from a view's window.
 */
public class KeyboardUtils {

    public static void hideKeyboard(Context context, View view) {
        // With a null view there is no window token to pass, so the call is skipped.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
