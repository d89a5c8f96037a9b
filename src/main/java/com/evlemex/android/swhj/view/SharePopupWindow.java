/*
 * Builds a full-width, focusable popup from the share layout and wires every share target in
 * TARGETS to one caller's listener, which tells targets apart by view id. The cancel view only
 * dismisses, and a touch outside also closes the popup.
 */
package com.evlemex.android.swhj.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.evlemex.android.swhj.R;

/**
 * Bottom panel of share targets; a tap on a target goes to the caller's listener.
 */
public class SharePopupWindow extends PopupWindow {

    /**
     * Every id here must exist in share_popup_window, since each lookup result gets a listener
     * without a null check.
     */
    private static final int[] TARGETS = {R.id.fp_linear_sharetoWeixin, R.id.fp_linear_sharetoquan,
            R.id.fp_linear_sharetoQQ, R.id.fp_linear_sharetoQzone, R.id.microblog, R.id.sms};

    public SharePopupWindow(Context context, View.OnClickListener listener) {
        super(LayoutInflater.from(context).inflate(R.layout.share_popup_window, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View content = getContentView();
        for (int id : TARGETS) {
            content.findViewById(id).setOnClickListener(listener);
        }
        content.findViewById(R.id.share_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        setOutsideTouchable(true);
    }
}
