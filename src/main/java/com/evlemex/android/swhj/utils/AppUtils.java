package com.evlemex.android.swhj.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TabHost;

import com.evlemex.android.swhj.EvleMexApplication;
import com.evlemex.android.swhj.db.EvleMexDbManager;
import com.evlemex.android.swhj.dto.BasicResponse;
import com.evlemex.android.swhj.dto.Message;
import com.evlemex.android.swhj.dto.PhoneInfomation;
import com.evlemex.android.swhj.dto.UIAction;
import com.evlemex.android.swhj.event.MessageEvent;
import com.evlemex.android.swhj.task.ApiService;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import de.greenrobot.event.EventBus;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * App helpers: API services, page URLs, UI action records, validators, images, keyboard, device.
 */
public final class AppUtils {

    private AppUtils() {
    }

    // ---- API services ----

    /** Retrofit callbacks run on the main thread, as on Android. */
    static final Executor MAIN = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable r) {
            handler.post(r);
        }
    };

    /** OkHttp client that sends the token as the "cbtk" cookie (none when empty). */
    static OkHttpClient client(final String token, Interceptor extra) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (!TextUtils.isEmpty(token)) {
            builder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws java.io.IOException {
                    return chain.proceed(chain.request().newBuilder().header("Cookie", "cbtk=" + token).build());
                }
            });
        }
        if (extra != null) {
            builder.addInterceptor(extra);
        }
        return builder.build();
    }

    static <T> T create(Class<T> service, String baseUrl, String token, Interceptor extra) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .client(client(token, extra))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(MAIN)
                .build()
                .create(service);
    }

    public static ApiService createApi(String baseUrl, String token) {
        return create(ApiService.class, baseUrl, token, null);
    }

    /** The stored token, which the one-argument factories send as a cookie jar would. */
    static String storedToken() {
        return PrefsUtils.getString(EvleMexApplication.getInstance(), "cbtk", "");
    }

    public static ApiService createApi(String baseUrl) { return createApi(baseUrl, storedToken()); }

    public static ApiService createApiService(String baseUrl, String token) { return createApi(baseUrl, token); }

    public static ApiService createApiService(String baseUrl) { return createApi(baseUrl); }

    public static ApiService createService(String baseUrl, String token) { return createApi(baseUrl, token); }

    public static ApiService getApiService(String baseUrl, String token) { return createApi(baseUrl, token); }

    public static ApiService getApiService(String baseUrl) { return createApi(baseUrl); }

    public static ApiService getService(String baseUrl, String token) { return createApi(baseUrl, token); }

    public static ApiService createAuthApi(String baseUrl, String token) { return createApi(baseUrl, token); }

    public static ApiService createApiWithoutToken(String baseUrl) { return createApi(baseUrl, null); }

    /** Token check whose raw okhttp3.Response is also sent to the handler (msg.obj). */
    public static TokenRequest createTokenRequest(String baseUrl, String token, Handler handler) {
        return new TokenRequest(baseUrl, token, handler);
    }

    public static class TokenRequest {
        private final String baseUrl;
        private final String token;
        private final Handler handler;

        TokenRequest(String baseUrl, String token, Handler handler) {
            this.baseUrl = baseUrl;
            this.token = token;
            this.handler = handler;
        }

        public Call<String> createCall() {
            return create(ApiService.class, baseUrl, token, new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws java.io.IOException {
                    Response response = chain.proceed(chain.request());
                    handler.sendMessage(handler.obtainMessage(0, response));
                    return response;
                }
            }).checkToken();
        }
    }

    // ---- page URLs: "/?<common params>#/route" appended to the server address ----

    public static String buildPath(String route, Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        String params = "platform=android&version=" + version + "&channel=" + ChannelUtil.getChannel(context);
        if (!route.startsWith("/")) {
            route = "/" + route;
        }
        int hash = route.indexOf('#');
        return hash < 0 ? route + (route.contains("?") ? "&" : "?") + params
                : route.substring(0, hash) + (route.substring(0, hash).contains("?") ? "&" : "?") + params + route.substring(hash);
    }

    public static String appendCommonParams(String route, Context c) { return buildPath(route, c); }

    public static String appendParams(String route, Context c) { return buildPath(route, c); }

    public static String appendUrlParams(String route, Context c) { return buildPath(route, c); }

    public static String buildPageUrl(String route, Context c) { return buildPath(route, c); }

    public static String buildRoute(String route, Context c) { return buildPath(route, c); }

    public static String buildUrl(String route, Context c) { return buildPath(route, c); }

    public static String buildUrlPath(String route, Context c) { return buildPath(route, c); }

    public static String buildWebPath(String route, Context c) { return buildPath(route, c); }

    public static String buildWebUrl(String route, Context c) { return buildPath(route, c); }

    public static String getH5Url(String route, Context c) { return buildPath(route, c); }

    /** Sets a WebView cookie for the page at url. */
    public static void setCookie(Context context, String url, String cookie) {
        CookieManager manager = CookieManager.getInstance();
        manager.setAcceptCookie(true);
        manager.setCookie(url, cookie);
    }

    public static void setupWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }

    // ---- UI action records ----

    public static UIAction buildAction(String ctrl, String value, String action) {
        return new UIAction(ctrl, value, action);
    }

    public static UIAction createAction(String ctrl, String value, String action) { return buildAction(ctrl, value, action); }

    public static UIAction createUIAction(String ctrl, String value, String action) { return buildAction(ctrl, value, action); }

    /** Sends the recorded actions; the answer is not needed. */
    public static void uploadActions(Context context, ArrayList<UIAction> actions) {
        if (actions == null || actions.isEmpty() || !isNetworkAvailable(context)) {
            return;
        }
        createApi(String.format(AppConfig.urlFormat, AppConfig.apiHost), PrefsUtils.getString(context, "cbtk", ""))
                .uploadActions(new ArrayList<UIAction>(actions)).enqueue(new Callback<BasicResponse>() {
                    @Override
                    public void onResponse(Call<BasicResponse> call, retrofit2.Response<BasicResponse> response) {
                    }

                    @Override
                    public void onFailure(Call<BasicResponse> call, Throwable t) {
                    }
                });
    }

    public static void reportActions(Context c, ArrayList<UIAction> a) { uploadActions(c, a); }

    public static void saveActions(Context c, ArrayList<UIAction> a) { uploadActions(c, a); }

    public static void uploadUIActions(Context c, ArrayList<UIAction> a) { uploadActions(c, a); }

    // ---- login state ----

    public static void clearLoginState(Context context) {
        PrefsUtils.remove(context, "cbtk");
        PrefsUtils.remove(context, "cbtk_ali");
        PrefsUtils.remove(context, "username");
        CookieManager.getInstance().removeAllCookie();
    }

    public static void logout(Context context) { clearLoginState(context); }

    /** Tells the screens that the signed-in user changed. */
    public static void refreshLoginState(Context context) {
        EventBus.getDefault().post(new MessageEvent.Builder("reload_first_tab").build());
    }

    // the tabs look the same signed in or out
    public static void updateTabHost(Context context, TabHost tabHost) {
    }

    /** Sends the stored push registration id with the device info. */
    public static void bindRegId(Context context) {
        String regId = PrefsUtils.getString(context, "reg_id", "");
        if (TextUtils.isEmpty(regId) || !isNetworkAvailable(context)) {
            return;
        }
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("pushRegId", regId);
        info.put("deviceId", getDeviceId(context));
        createApi(String.format(AppConfig.urlFormat, AppConfig.apiHost), PrefsUtils.getString(context, "cbtk", ""))
                .postDeviceInfo(info).enqueue(new Callback<Object>() {
                    @Override
                    public void onResponse(Call<Object> call, retrofit2.Response<Object> response) {
                    }

                    @Override
                    public void onFailure(Call<Object> call, Throwable t) {
                    }
                });
    }

    public static void syncRegistrationId(Context c) { bindRegId(c); }

    public static void setCertFlag(Context context, boolean needCert) {
        PrefsUtils.putBoolean(context, "cert_flag", needCert);
    }

    public static List<Message> getSavedMessages(Context context, String username) {
        EvleMexDbManager db = new EvleMexDbManager(context);
        List<Message> messages = db.query(username);
        db.closeDB();
        return messages;
    }

    // ---- validators ----

    public static boolean isPhoneNumber(String s) {
        return s != null && s.matches("1[3-9]\\d{9}");
    }

    public static boolean isPhoneValid(String s) { return isPhoneNumber(s); }

    public static boolean isValidPhone(String s) { return isPhoneNumber(s); }

    public static boolean isValidCaptcha(String s) {
        return s != null && s.matches("[0-9A-Za-z]{4,6}");
    }

    public static boolean isValidPassword(String s) {
        return s != null && s.length() >= 6 && s.length() <= 20;
    }

    public static boolean isValidName(String s) {
        return s != null && s.matches("[\\u4e00-\\u9fa5·]{2,15}");
    }

    /** 16 to 19 digits passing the Luhn check. */
    public static boolean isBankCardValid(String s) {
        if (s == null || !s.matches("\\d{16,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = s.length() - 1, k = 0; i >= 0; i--, k++) {
            int d = s.charAt(i) - '0';
            if (k % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    public static boolean isEmail(String s) {
        return s != null && s.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    public static boolean isQq(String s) {
        return s != null && s.matches("[1-9]\\d{4,10}");
    }

    // ---- error bodies ----

    public static String readStream(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** The error body as a BasicResponse (empty one when it isn't one). */
    public static BasicResponse parseErrorResponse(InputStream in) {
        try {
            BasicResponse r = new Gson().fromJson(readStream(in), BasicResponse.class);
            return r != null ? r : new BasicResponse();
        } catch (Exception e) {
            return new BasicResponse();
        }
    }

    // ---- dates ----

    public static String formatDate(Long millis) {
        return millis == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
    }

    public static String formatExpiryDate(Long millis) { return formatDate(millis); }

    public static String formatRepaymentDate(Long millis) { return formatDate(millis); }

    // ---- images (network loads must run off the main thread) ----

    public static Bitmap downloadImage(String url, boolean withToken) {
        try {
            Response response = client(withToken ? storedToken() : null, null).newCall(new Request.Builder().url(url).build()).execute();
            Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
            response.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap getBitmap(String url, boolean withToken) { return downloadImage(url, withToken); }

    public static Bitmap loadBitmap(String url, boolean withToken) { return downloadImage(url, withToken); }

    public static Bitmap loadImage(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** Saves as dir/name.jpg and returns the file's path (null when it failed). */
    public static String saveImage(Bitmap bitmap, String dir, String name) {
        if (bitmap == null) {
            return null;
        }
        try {
            new File(dir).mkdirs();
            File file = new File(dir, name + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return file.getPath();
        } catch (Exception e) {
            return null;
        }
    }

    public static String saveBitmap(Bitmap bitmap, String dir, String name) { return saveImage(bitmap, dir, name); }

    public static File saveImageBytes(byte[] bytes, String dir, String name) {
        try {
            new File(dir).mkdirs();
            File file = new File(dir, name + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(bytes);
                out.close();
            } catch (Exception e) {
                out.close();
                file.delete();
                return null;
            }
            return file;
        } catch (Exception e) {
            return null;
        }
    }

    /** Puts the picture into the phone's gallery. */
    public static void saveImageToGallery(Context context, Bitmap bitmap) {
        String path = saveImage(bitmap, Environment.getExternalStorageDirectory() + "/evlemex/", "img_" + System.currentTimeMillis());
        if (path != null) {
            try {
                MediaStore.Images.Media.insertImage(context.getContentResolver(), path, new File(path).getName(), null);
            } catch (Exception ignored) {
            }
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
        }
    }

    public static void saveBitmap(Context c, Bitmap b) { saveImageToGallery(c, b); }

    public static float readExifRotation(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    // Picasso applies the EXIF rotation itself from Android 7 on
    public static boolean supportsRotation() {
        return Build.VERSION.SDK_INT >= 24;
    }

    public static boolean useSimpleLoad() {
        return false;
    }

    // ---- drawables ----

    /** Rounded top corners in the given color (radii: top, bottom). */
    public static Drawable createTitleBackground(int topRadius, int bottomRadius, int color, int strokeColor) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadii(new float[]{topRadius, topRadius, topRadius, topRadius, bottomRadius, bottomRadius, bottomRadius, bottomRadius});
        if (strokeColor != 0) {
            d.setStroke(1, strokeColor);
        }
        return d;
    }

    /** Pill badge: corner radius, stroke width, fill and stroke colors. */
    public static Drawable createBadgeBackground(int radius, int strokeWidth, int color, int strokeColor) {
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(radius);
        d.setColor(color);
        d.setStroke(strokeWidth, strokeColor);
        return d;
    }

    // ---- keyboard ----

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideSoftInput(Context c, View v) { hideKeyboard(c, v); }

    public static void showSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    // ---- device ----

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** 0 none/unknown, 1 Wi-Fi, 2 2G, 3 3G/4G. */
    public static int getNetworkClass(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return 2;
            default:
                return 3;
        }
    }

    public static int getNetworkType(Context c) { return getNetworkClass(c); }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static PhoneInfomation getPhoneInfo(Context context) {
        PhoneInfomation info = new PhoneInfomation();
        info.setDeviceId(getDeviceId(context));
        info.setBrand(Build.BRAND);
        info.setModel(Build.MODEL);
        info.setOsVersion(Build.VERSION.RELEASE);
        info.setPushRegId(PrefsUtils.getString(context, "reg_id", ""));
        return info;
    }

    public static String getScreenSize(Context context) {
        return AppConfig.screenWidth + "x" + AppConfig.screenHeight;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** Version code of an APK file, 0 when it can't be read. */
    public static int getApkVersionCode(Context context, String apkPath) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return info == null ? 0 : info.versionCode;
    }
}
