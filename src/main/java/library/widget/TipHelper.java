package library.widget;

import android.content.Context;
import android.content.DialogInterface;

import library.util.DialogUtils;

/**
 * A tip dialog with an OK button.
 */
public class TipHelper {

    public static void show(Context context, String tip, DialogInterface.OnClickListener listener) { DialogUtils.showMessage(context, tip, listener); }
}
