/*
 * Thin static aliases over DialogUtils: dismiss and dismissLoading both close the loading dialog,
 * and showAlert shows a message whose single button tap goes to the listener.
 */
package library.util;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Same dialogs as DialogUtils under the names JdActivity uses.
 */
public class DialogUtil {

    public static void showLoading(Context context, String msg) { DialogUtils.showLoading(context, msg); }

    public static void dismissLoading() { DialogUtils.dismissLoading(); }

    public static void dismiss() { DialogUtils.dismissLoading(); }

    public static void showAlert(Context context, String msg, DialogInterface.OnClickListener listener) { DialogUtils.showMessage(context, msg, listener); }
}
