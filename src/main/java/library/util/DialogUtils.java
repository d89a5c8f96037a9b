/*
 * Keeps at most one loading dialog in a static field and shows one-button message dialogs.
 */
package library.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Loading and message dialogs of the certification screens.
 */
public class DialogUtils {

    /**
     * The loading dialog currently held; null when none.
     */
    private static ProgressDialog loadingDialog;

    public static void showLoading(Context context, String msg) {
        // Closing any earlier dialog first keeps a single one; otherwise the old dialog would stay
        // on screen with nothing left to dismiss it.
        dismissLoading();
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage(msg);
        // Back cannot close it; only dismissLoading does.
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    public static void dismissLoading() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // Cleared even when already hidden, so a second call does nothing.
            loadingDialog = null;
        }
    }

    public static void showMessage(Context context, String msg, DialogInterface.OnClickListener listener) {
        // A null listener is allowed; the button then only closes the dialog.
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton("确定", listener)
                .show();
    }
}
