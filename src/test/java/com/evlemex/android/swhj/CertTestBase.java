package com.evlemex.android.swhj;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evlemex.android.swhj.utils.AppConfig;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the certification jobs' tests: signed-in calls to the server stand-in, the 认证 tab and its taps. */
public abstract class CertTestBase extends JobTestBase {

    static final String PHONE = "13000000001"; // 中国联通: one SMS code passes the operator check
    String token, setCookie;

    @Before
    public void clearUrls() {
        ShadowChoreographer.setPaused(true); // spinners repeat without end: frames do not move the clock
        AppConfig.creditRedirectUrl = null;
        AppConfig.phoneCertUrl = null;
    }

    /** A signed-in POST (token cookie) to the server stand-in. */
    Map<?, ?> call(String path, RequestBody body) throws Exception {
        Request request = new Request.Builder().url(server.url() + path).header("Cookie", "cbtk=" + token).post(body).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            setCookie = response.header("Set-Cookie");
            return new com.google.gson.Gson().fromJson(response.body().string(), Map.class);
        }
    }

    Map<?, ?> call(String path, String json) throws Exception {
        return call(path, RequestBody.create(MediaType.parse("application/json"), json));
    }

    /** Signs in and gives the real-name info that checkPersonInfo asks for. */
    void signedInWithInfo(String phone) throws Exception {
        token = signIn(phone);
        call("/rest/user/personinfo", "{\"name\":\"张三\",\"cardNo\":\"11010519491231002X\",\"income\":\"3000-5000\",\"job\":\"职员\"}");
    }

    void redirect(String certType, String url) throws Exception {
        Field data = server.getClass().getDeclaredField("data");
        data.setAccessible(true);
        Object d = data.get(server);
        Field redirects = d.getClass().getDeclaredField("redirects");
        redirects.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, String> map = (Map<String, String>) redirects.get(d);
        map.put(certType, url);
    }

    static MainActivity authTab() {
        MainActivity main = start(MainActivity.class);
        main.tabHost.setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return main;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void tap(View item) {
        while (shadowOf((Activity) item.getContext()).getNextStartedActivity() != null) {
            // drops screens opened before the tap
        }
        item.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        item.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Runs the main looper and its clock (spinners, countdowns, answers posted meanwhile) until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        JobTestBase.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.call();
        });
    }

    /** Waits for the screen the activity opens next. */
    static Intent next(final Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Taps the item and waits for the screen it opens. */
    static Intent open(Activity main, int item) throws Exception {
        tap(main.findViewById(item));
        return next(main);
    }

    static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** Opens the screen of the intent as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T launch(Intent intent) throws Exception {
        return Robolectric.buildActivity((Class<T>) Class.forName(target(intent)), intent).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
