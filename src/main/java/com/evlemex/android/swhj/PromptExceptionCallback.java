/*
 * Base Retrofit callback: a non-2xx response goes to the overridable onResponseNotSuccess hook,
 * and a transport failure shows a short toast with the exception's message. A successful response
 * does nothing here, so subclasses override onResponse to handle it.
 */
package com.evlemex.android.swhj;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A Retrofit callback that prompts a failed request's exception; a non-2xx answer goes to
 * onResponseNotSuccess.
 */
public abstract class PromptExceptionCallback<T> implements Callback<T> {

    protected final Context context;

    public PromptExceptionCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (!response.isSuccessful()) {
            onResponseNotSuccess(call, response);
        }
    }

    protected void onResponseNotSuccess(Call<T> call, Response<T> response) {
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // A failure with a null or empty message shows no toast.
        if (!TextUtils.isEmpty(t.getMessage())) {
            Toast.makeText(context, "错误:" + t.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
