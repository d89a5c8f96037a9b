package com.evlemex.android.swhj.utils;

import android.content.Context;
import android.text.TextUtils;

import com.evlemex.android.swhj.dto.BasicResponse;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Response;

/**
 * dto.CookieCallBack that also keeps the parsed error body of a refused request in errorInfo and
 * shows its message in the error dialog.
 */
public class CookieCallBack<T> extends com.evlemex.android.swhj.dto.CookieCallBack<T> {

    protected BasicResponse errorInfo = new BasicResponse();

    private final Context context;

    public CookieCallBack(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        super.onResponse(call, response);
        if (!response.isSuccessful() && response.errorBody() != null) {
            try {
                // read a copy, so callers can still read the error body
                BasicResponse parsed = new Gson().fromJson(response.errorBody().source().buffer().clone().readUtf8(), BasicResponse.class);
                if (parsed != null) {
                    errorInfo = parsed;
                }
                if (!TextUtils.isEmpty(errorInfo.getMsg())) {
                    DialogUtils.showDialog(context, "错误:", errorInfo.getMsg(), "确定", "", 0, 0, false, null, null);
                }
            } catch (Exception ignored) {
            }
        }
    }
}
