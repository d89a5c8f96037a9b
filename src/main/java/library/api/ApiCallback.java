package library.api;

import library.util.ToastUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hands the body to onResult; null when the call failed or had no body.
 */
public abstract class ApiCallback<T> implements Callback<T> {

    public abstract void onResult(T t);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        onResult(response.isSuccessful() ? response.body() : null);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        ToastUtil.getInstance().show("连接服务器失败,请确保网络正常");
        onResult(null);
    }
}
