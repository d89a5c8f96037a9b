package com.evlemex.android.swhj;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.evlemex.android.swhj.service.GetUserInfoService;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.PrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.google.gson.Gson;

import library.cert.CertConfig;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Runs the app's jobs under Robolectric against the server stand-in, started per test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {JobTestBase.RealTabHost.class, JobTestBase.RealTabSpec.class})
public abstract class JobTestBase {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        pointAppAt(server.port());
        hostServices();
    }

    /** Binding to the app's service hands out its binder, as Android's host does. */
    static void hostServices() {
        Application app = RuntimeEnvironment.getApplication();
        GetUserInfoService service = Robolectric.setupService(GetUserInfoService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GetUserInfoService.class),
                service.onBind(new Intent(app, GetUserInfoService.class)));
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // a fresh EventBus for the next test: this test's screens, never destroyed, stay registered on it
        java.lang.reflect.Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** Points every server address the app reads at the stand-in on this port. */
    static void pointAppAt(int port) {
        String host = "127.0.0.1:" + port;
        AppConfig.apiHost = host;
        AppConfig.urlFormat = "http://%s";
        AppConfig.captchaUrl = "http://" + host + "/rest/anon/captcha";
        AppConfig.certHost = host;
        CertConfig.baseUrl = "http://" + host;
    }

    /** Runs the main looper until the condition holds (server answers arrive on other threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Opens the activity that the given one started last, as Android would. */
    static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // permission requests and other apps' screens are not the app's next screen
        while (next != null && (next.getComponent() == null
                || !next.getComponent().getPackageName().equals(from.getPackageName()))) {
            next = shadowOf(from).getNextStartedActivity();
        }
        if (next == null) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the visible TextViews under the view. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Signs the phone in at the server as LoginActivity does (code by SMS) and stores the token. */
    protected String signIn(String phone) throws Exception {
        Map<?, ?> sent = post("/rest/sms/captcha", "{\"phone\":\"" + phone + "\",\"event\":\"login\"}");
        Map<?, ?> login = post("/rest/user/login/captcha", "{\"username\":\"" + phone + "\",\"captcha\":\""
                + server.lastCode(phone) + "\",\"captchaToken\":\"" + sent.get("captchaToken") + "\"}");
        String token = (String) login.get("cbtk");
        storeToken(token, phone);
        return token;
    }

    protected Map<?, ?> post(String path, String json) throws Exception {
        return postAs("", path, json);
    }

    /** MainActivity of the signed-in phone with the 我的 tab shown once its profile has arrived. */
    protected MainActivity profileTab(String phone) throws Exception {
        signIn(phone);
        final MainActivity main = start(MainActivity.class);
        waitFor(() -> StartJobsTest.tab(main, 2).contains(phone + " " + phone));
        return main;
    }

    /** A view of the tab's fragment (MainActivity's own layout reuses some ids). */
    static View row(MainActivity main, int id) {
        return main.getSupportFragmentManager().getFragments().get(0).getView().findViewById(id);
    }

    /** Runs TabHost's own code, so its tab widget holds the tab views (Robolectric's shadow adds none). */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** Posts as a signed-in user: the token goes as the cbtk cookie. */
    protected Map<?, ?> postAs(String token, String path, String json) throws Exception {
        return postAs(token, path, RequestBody.create(MediaType.parse("application/json"), json));
    }

    protected Map<?, ?> postAs(String token, String path, RequestBody body) throws Exception {
        Request request = new Request.Builder().url(server.url() + path).header("Cookie", "cbtk=" + token).post(body).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new Gson().fromJson(response.body().string(), Map.class);
        }
    }

    /** The four required certifications (info, phone, photos, debit card), sent as their screens send them. */
    protected void certifyRequired(String phone, String token) throws Exception {
        postAs(token, "/rest/user/personinfo", "{\"name\":\"张三\",\"cardNo\":\"11010519491231002X\",\"income\":\"3000-5000\",\"job\":\"企业职员\"}");
        postAs(token, "/rest/user/info", "{\"workUnit\":\"示例公司\",\"dwellAddress\":\"北京市\",\"relativePhone\":\"13100000000\"}");
        postAs(token, "/rest/LKB/phone/1", "{\"phone\":\"" + phone + "\"}");
        postAs(token, "/rest/LKB/phone/4", "{\"phone\":\"" + phone + "\"}");
        postAs(token, "/rest/LKB/phone/2", "{\"phone\":\"" + phone + "\",\"password\":\"123456\",\"smsCode\":\"" + server.lastCode(phone) + "\"}");
        for (String path : new String[]{"/rest/cert/idcard", "/rest/cert/selfie"}) {
            postAs(token, path, new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "a.jpg",
                    RequestBody.create(MediaType.parse("image/jpeg"), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3})).build());
        }
        postAs(token, "/rest/card/bind", "{\"bankName\":\"招商银行\",\"province\":\"北京\",\"city\":\"北京\",\"number\":\"6225880000000001\",\"reservePhone\":\"" + phone + "\"}");
    }

    /** The phone's contacts. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{"王五", "139-0000-0002"});
            cursor.addRow(new Object[]{"张父", "139 0000 0001"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static void storeToken(String token, String username) {
        PrefsUtils.putString(RuntimeEnvironment.getApplication(), "cbtk", token);
        PrefsUtils.putString(RuntimeEnvironment.getApplication(), "username", username);
    }
}
