package library.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import library.net.ApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Tells the cert server that the user opened a certification and was shown its agreement.
 */
public class CertAgreementUploader {

    public void upload(Context context, String certType) {
        Map<String, String> body = new HashMap<>();
        body.put("certType", certType);
        // nothing to show either way
        ApiClient.getApi().uploadAgreement(body).enqueue(new Callback<Map<String, Object>>() {
            @Override
            public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
            }

            @Override
            public void onFailure(Call<Map<String, Object>> call, Throwable t) {
            }
        });
    }
}
