package com.evlemex.android.swhj.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Tells the user that the one-cent card check has been started for the card request refId and
 * shows itself at once; confirming reports the activation to the caller.
 */
public class ActivationDialog {

    public interface ActivationListener {
        void onActivated();
    }

    public ActivationDialog(Context context, String refId, boolean cancelable, final ActivationListener listener) {
        new AlertDialog.Builder(context)
                .setTitle("额度激活")
                .setMessage("已向您的信用卡发起1分钱验卡扣款，扣款成功后额度即可使用。")
                .setCancelable(cancelable)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.onActivated();
                    }
                })
                .show();
    }
}
