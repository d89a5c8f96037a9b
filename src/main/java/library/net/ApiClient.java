/*
 * Holds one shared OkHttpClient and one Retrofit built on it for CertConfig.baseUrl. retrofit()
 * compares the current base URL with the one the cached instance was built for and rebuilds only
 * on a change. Both methods are synchronized, so concurrent first calls build a single instance.
 * Every request passes an interceptor that adds the stored token as a cookie, and Retrofit's
 * callbacks are posted to the main thread.
 */
package library.net;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.evlemex.android.swhj.EvleMexApplication;
import com.evlemex.android.swhj.utils.PrefsUtils;

import java.io.IOException;
import java.util.concurrent.Executor;

import library.cert.CertConfig;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit client of the cert server at CertConfig.baseUrl. Calls carry the user's token;
 * callbacks run on the main thread.
 */
public class ApiClient {

    private static Retrofit retrofit;
    private static OkHttpClient httpClient;

    public static JdService getApi() {
        return retrofit().create(JdService.class);
    }

    // rebuilt when CertConfig.baseUrl has changed
    public static synchronized Retrofit retrofit() {
        // Retrofit requires a base URL ending in '/', so one is added, turning x/api into x/api/.
        String baseUrl = CertConfig.baseUrl.endsWith("/") ? CertConfig.baseUrl : CertConfig.baseUrl + "/";
        // Comparing against the slash-terminated form keeps a setting without the slash from
        // causing a rebuild on every call.
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            // Posting callbacks to the main looper lets them touch views and dialogs directly.
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(httpClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            mainHandler.post(command);
                        }
                    })
                    .build();
        }
        return retrofit;
    }

    /**
     * Built once and kept even when the Retrofit instance is rebuilt for a new base URL.
     */
    public static synchronized OkHttpClient httpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
                @Override
                public okhttp3.Response intercept(Chain chain) throws IOException {
                    // the app's token, sent as the "cbtk" cookie like the app's own calls
                    String token = PrefsUtils.getString(EvleMexApplication.getInstance(), "cbtk", "");
                    Request request = chain.request();
                    // With no stored token the request goes out unchanged; otherwise header()
                    // replaces any Cookie header the request already had.
                    if (!TextUtils.isEmpty(token)) {
                        request = request.newBuilder().header("Cookie", "cbtk=" + token).build();
                    }
                    return chain.proceed(request);
                }
            }).build();
        }
        return httpClient;
    }
}
