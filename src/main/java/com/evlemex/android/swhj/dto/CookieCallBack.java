/*
 * Retrofit callback base that stores the cookies of every response through ApiUtils.saveCookies
 * and shows an error dialog when a call fails. Subclasses override both methods and call super
 * first.
 */
package com.evlemex.android.swhj.dto;

import android.content.Context;
import android.text.TextUtils;

import com.evlemex.android.swhj.utils.ApiUtils;
import com.evlemex.android.swhj.utils.DialogUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CookieCallBack<T> implements Callback<T> {

    Context context;

    public CookieCallBack(Context context){
        this.context = context;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        ApiUtils.saveCookies(response,context);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {

        // A failure whose message contains either of two fixed server strings gets a generic
        // connection-failed dialog. Any other non-empty message is shown as it is, and a null
        // throwable or empty message shows nothing.
        if(t!=null){
            if(!TextUtils.isEmpty(t.getMessage())&&(t.getMessage().contains("app.lending.example")||t.getMessage().contains("203.0.113.10"))){
                DialogUtils.showDialog(context,"错误:","连接服务器失败,请确保网络正常","确定","",0,0,false,null,null);
            }
            else if (!TextUtils.isEmpty(t.getMessage())){
                DialogUtils.showDialog(context,"错误:",t.getMessage(),"确定","",0,0,false,null,null);
            }
        }

    }
}
