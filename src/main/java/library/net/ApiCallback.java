package library.net;

import library.util.DialogUtil;
import library.util.ToastUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hands a successful body to onSuccess. Otherwise it closes the loading dialog and tells the
 * user, as the callers leave that to it.
 */
public abstract class ApiCallback<T> implements Callback<T> {

    public abstract void onSuccess(T t);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful() && response.body() != null) {
            onSuccess(response.body());
        } else {
            onFailure(call, null);
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        DialogUtil.dismissLoading();
        ToastUtil.getInstance().show("连接服务器失败,请确保网络正常");
    }
}
