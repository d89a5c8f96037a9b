package com.evlemex.android.swhj.utils;

import com.evlemex.android.swhj.dto.JsonInfo;

import cn.pedant.SafeWebViewBridge.JsCallback;

/**
 * Process-wide settings and shared state. The server fields are set at start (WelcomeActivity).
 */
public final class AppConfig {

    // server: URL = String.format(urlFormat, apiHost)
    public static String apiHost = "app.service.example";
    public static String urlFormat = "https://%s";
    public static String captchaUrl = "https://app.service.example/rest/anon/captcha";
    public static String certHost = "cert.service.example";

    // certification status values
    public static final int AUTHING = 1;
    public static final int AUTHED = 2;
    public static final int AUTH_FAIL = 3;

    public static int screenWidth;
    public static int screenHeight;

    // controller name of the screen whose UI actions are recorded
    public static String ctrlName;

    // option lists from the server, with the built-in ones used before they arrive
    public static JsonInfo jsonInfo;
    public static String[] defaultEducations = {"初中及以下", "高中/中专", "大专", "本科", "硕士及以上"};
    public static String[] defaultMarriages = {"未婚", "已婚", "离异", "丧偶"};
    public static String[] jobTypes = {"企业职员", "公务员/事业单位", "个体经营", "自由职业", "学生", "其他"};
    public static String[] incomeRanges = {"2000以下", "2000-3000", "3000-5000", "5000-8000", "8000以上"};
    public static String[] bankNames;
    public static String[] dayOptions;

    // redirect pages of the third-party certifications
    public static String phoneCertUrl;
    public static String creditRedirectUrl;
    public static String alipayCertUrl;
    public static String jdCertUrl;

    public static JsCallback jsCallback;
    public static boolean needRelogin;
    public static boolean hasNewPromotion;
    public static boolean noticeChecked;
    public static long lastBackPressTime;

    private AppConfig() {
    }
}
