/*
 * Bound service that posts a device-info snapshot and the stored username to the app server.
 * Clients bind, reach the instance through UserInfoBinder and call loadUserInfo themselves;
 * binding alone sends nothing. The send time is recorded only after a successful response, so a
 * failed or rejected send leaves the earlier time in place.
 */
package com.evlemex.android.swhj.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.evlemex.android.swhj.dto.PhoneInfomation;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.PrefsUtils;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Bound service that sends the device info of the signed-in user, at most once a day
 * (MainActivity checks "lastUpdateTime"/"TIME_POST").
 */
public class GetUserInfoService extends Service {

    public class UserInfoBinder extends Binder {
        public GetUserInfoService getService() {
            return GetUserInfoService.this;
        }
    }

    private final IBinder binder = new UserInfoBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void loadUserInfo() {
        // With no network nothing is sent and the stored time stays unchanged.
        if (!AppUtils.isNetworkAvailable(this)) {
            return;
        }
        PhoneInfomation phone = AppUtils.getPhoneInfo(this);
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("device", phone);
        info.put("username", PrefsUtils.getString(this, "username", ""));
        // The base url is the configured format filled with the host. The saved cbtk token goes
        // along, or an empty string when none is saved.
        AppUtils.createApi(String.format(AppConfig.urlFormat, AppConfig.apiHost), PrefsUtils.getString(this, "cbtk", ""))
                .postDeviceInfo(info).enqueue(new Callback<Object>() {
                    @Override
                    public void onResponse(Call<Object> call, Response<Object> response) {
                        // isSuccessful means a 2xx status; the body is not read. Failures in
                        // onFailure are ignored in the same way.
                        if (response.isSuccessful()) {
                            getSharedPreferences("lastUpdateTime", MODE_PRIVATE).edit().putLong("TIME_POST", System.currentTimeMillis()).apply();
                        }
                    }

                    @Override
                    public void onFailure(Call<Object> call, Throwable t) {
                    }
                });
    }
}
