package library.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import library.net.ApiClient;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Blocking image download; call it off the main thread.
 */
public class ImageUtils {

    // withToken: send the user's token as the cert API calls do. Null when the load failed.
    public static Bitmap loadImage(String url, boolean withToken) {
        OkHttpClient client = withToken ? ApiClient.httpClient() : new OkHttpClient();
        try {
            Response response = client.newCall(new Request.Builder().url(url).build()).execute();
            try {
                return response.isSuccessful() ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
            } finally {
                response.close();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
