package com.evlemex.android.swhj.utils;

import android.content.Context;

import com.evlemex.android.swhj.dto.BasicResponse;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Response;

/**
 * dto.CookieCallBack that also keeps the parsed error body of a failed response in errorInfo.
 */
public class CookieCallBack<T> extends com.evlemex.android.swhj.dto.CookieCallBack<T> {

    protected BasicResponse errorInfo = new BasicResponse();

    public CookieCallBack(Context context) {
        super(context);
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
            } catch (Exception ignored) {
            }
        }
    }
}
