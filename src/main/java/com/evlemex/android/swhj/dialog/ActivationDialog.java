package com.evlemex.android.swhj.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.evlemex.android.swhj.dto.BasicResponse;
import com.evlemex.android.swhj.utils.ApiUtils;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.PrefsUtils;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Asks the server for the one-cent card check of the card request refId and tells the user it has
 * started; when the server reports the card active, the dialog closes and the caller is told.
 */
public class ActivationDialog {

    public interface ActivationListener {
        void onActivated();
    }

    public ActivationDialog(Context context, String refId, boolean cancelable, final ActivationListener listener) {
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("额度激活")
                .setMessage("已向您的信用卡发起1分钱验卡扣款，扣款成功后额度即可使用。")
                .setCancelable(cancelable)
                .setPositiveButton("确定", null)
                .show();
        HashMap<String, Object> card = new HashMap<>();
        card.put("refId", refId);
        ApiUtils.createBankCardService(String.format(AppConfig.urlFormat, AppConfig.apiHost), PrefsUtils.getString(context, "cbtk", ""))
                .activateCreditCard(card).enqueue(new CookieCallBack<BasicResponse>(context) {
                    @Override
                    public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                        super.onResponse(call, response);
                        if (response.body() != null && "SUCCESS".equals(response.body().getStatus())) {
                            dialog.dismiss();
                            listener.onActivated();
                        }
                    }
                });
    }
}
