// Stands in for the app's backend server: the paths it serves and the work behind each.
package stubserver;

import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Handler;
import stubserver.StubServer.Loan;
import stubserver.StubServer.Product;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;
import stubserver.StubServer.User;

import static stubserver.StubServer.DAY;
import static stubserver.StubServer.GSON;
import static stubserver.StubServer.MINUTE;
import static stubserver.StubServer.NEED;
import static stubserver.StubServer.OPTION;
import static stubserver.StubServer.date;
import static stubserver.StubServer.empty;
import static stubserver.StubServer.fail;
import static stubserver.StubServer.hash;
import static stubserver.StubServer.m;
import static stubserver.StubServer.ok;

final class Routes {

    private Routes() {
    }

    static void install(StubServer s) {
        accounts(s);
        codes(s);
        operator(s);
        certs(s);
        cards(s);
        loans(s);
        content(s);
        thirdParty(s);
    }

    // ---- accounts: sign in, sign up, reset, profile, phone change ----

    static void accounts(final StubServer s) {
        s.on("GET", "/rest/user/token", true, r -> Reply.text("text/plain; charset=utf-8", "OK"));

        s.on("POST", "/rest/user/login", false, r -> {
            String phone = spaced(r.s("username")), captcha = r.q("captcha");
            User u = s.users.get(phone);
            if (u != null && u.failedLogins >= 3 && !s.pictureOk("captcha", captcha)) {
                throw new Fail(401, m("needCaptcha", "true", "msg", empty(captcha) ? "请输入图形验证码" : "图形验证码错误"));
            }
            if (u == null || u.passwordHash == null || !u.passwordHash.equals(hash(String.valueOf(r.s("password"))))) {
                if (u != null) {
                    u.failedLogins++;
                }
                throw new Fail(401, m("needCaptcha", String.valueOf(u != null && u.failedLogins >= 3), "msg", "用户名或密码错误"));
            }
            u.failedLogins = 0;
            String token = s.signIn(u, r);
            return m("cbtk", token, "cbtk_ali", token, "user", userEntity(u));
        });

        s.on("POST", "/rest/user/login/sms", false, r -> {
            String phone = spaced(r.s("mobile")), sent = s.captchaTokens.get(r.s("smsToken"));
            if (empty(phone) || sent == null || !sent.startsWith(phone + "|login")) {
                throw fail("请先获取验证码");
            }
            if (sent.endsWith("|pic") && !s.pictureOk("captcha", r.q("captcha"))) {
                throw new Fail(400, m("status", false, "needCaptcha", true, "msg", "图形验证码错误"));
            }
            s.checkCode(phone, "login", r.s("smsCode"));
            s.captchaTokens.remove(r.s("smsToken"));
            User u = s.users.containsKey(phone) ? s.users.get(phone) : s.createUser(phone, null);
            String token = s.signIn(u, r);
            return m("cbtk", token, "cbtk_ali", token, "user", userEntity(u), "status", true, "msg", "登录成功");
        });

        s.on("POST", "/rest/user/login/captcha", false, r -> {
            String phone = r.s("username"), token = r.s("captchaToken");
            if (empty(phone) || token == null || !(phone + "|login").equals(s.captchaTokens.get(token))) {
                throw fail("请先获取验证码");
            }
            s.checkCode(phone, "login", r.s("captcha"));
            s.captchaTokens.remove(token);
            User u = s.users.get(phone);
            long last = u == null ? 0 : u.lastLogin;
            if (u == null) {
                u = s.createUser(phone, null);
            }
            return m("cbtk", s.signIn(u, r), "user", phone,
                    "lastLoginMsg", last == 0 ? null : "上次登录时间:" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(last)));
        });

        s.on("POST", "/rest/user/register", false, r -> {
            Map<?, ?> user = (Map<?, ?>) r.json().get("user");
            String phone = user == null ? null : (String) user.get("username"), pw = user == null ? null : (String) user.get("password");
            if (!isPhone(phone)) {
                throw fail("请输入正确的手机号");
            }
            if (s.users.containsKey(phone)) {
                throw fail("该手机号已注册");
            }
            if (pw == null || pw.length() < 6 || pw.length() > 20) {
                throw fail("密码长度应为6-20位");
            }
            s.checkCode(phone, "register", r.q("captcha"));
            String token = s.signIn(s.createUser(phone, pw), r);
            return m("cbtk", token, "cbtk_ali", token);
        });

        // answered 200 with the outcome in status (200 / 400), as ResetPwdActivity reads it;
        // the new password comes in a form body, never in the URL
        s.on("POST", "/rest/user/password/reset", false, r -> {
            User u = s.users.get(spaced(r.f("phone")));
            String pw = r.f("password");
            if (u == null) {
                return m("status", 400, "message", "该手机号未注册");
            }
            if (pw == null || pw.length() < 6 || pw.length() > 20) {
                return m("status", 400, "message", "密码长度应为6-20位");
            }
            try {
                s.checkCode(u.phone, "reset", r.f("code"));
            } catch (Fail f) {
                return m("status", 400, "message", "验证码错误或已过期");
            }
            u.passwordHash = hash(pw);
            u.failedLogins = 0;
            return m("status", 200, "message", "密码重置成功");
        });

        s.on("GET", "/rest/user/profile", true, r -> {
            User u = r.user;
            String cardNo = (String) u.info.get("cardNo");
            return ok(null, m("showChangePhone", true, "username", u.phone,
                    "gender", cardNo == null ? null : (cardNo.charAt(16) - '0') % 2 == 1 ? "M" : "F",
                    "userLevel", Math.min(3, funded(u)), "invitationNum", 0, "coupons", usableCoupons(u, null).size(),
                    "showOpenFQ", u.fqChance > 0 && !fqOpen(u), "allOpen", fqOpen(u), "fqChance", u.fqChance));
        });

        s.on("GET", "/rest/user/info", true, r -> {
            Map<String, Object> p = new LinkedHashMap<>(r.user.profile);
            p.putAll(r.user.info);
            p.remove("mobile");
            p.putIfAbsent("childrenNum", 0);
            return p;
        });

        s.on("POST", "/rest/user/info", true, r -> {
            unlocked(r.user);
            Map<String, Object> b = r.json();
            if (!empty(b.get("email")) && !b.get("email").toString().matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+")) {
                throw fail("邮箱格式不正确");
            }
            if (!empty(b.get("qq")) && !b.get("qq").toString().matches("[1-9]\\d{4,10}")) {
                throw fail("QQ号格式不正确");
            }
            for (Map.Entry<String, Object> e : b.entrySet()) {
                String k = e.getKey();
                if (k.equals("childrenNum")) {
                    // every SaveProfile carries it; only the page with the marital status sets it
                    if (b.containsKey("maritalStatus")) {
                        r.user.profile.put(k, ((Number) e.getValue()).intValue());
                    }
                } else if (!k.equals("name") && !k.equals("cardNo") && !empty(e.getValue())) {
                    (k.equals("job") || k.equals("income") ? r.user.info : r.user.profile).put(k, e.getValue().toString().trim());
                }
            }
            return ok("保存成功", null);
        });

        Handler personInfoStatus = r -> m("status", "SUCCESS", "empty", empty(r.user.info.get("cardNo")));
        s.on("GET", "/rest/user/personinfo/status", true, personInfoStatus);
        s.on("GET", "/rest/user/personinfo/check", true, personInfoStatus);

        s.on("POST", "/rest/user/personinfo", true, r -> {
            User u = r.user;
            unlocked(u);
            String name = r.s("name"), cardNo = r.s("cardNo"), income = r.s("income"), job = r.s("job");
            if (empty(name) || empty(cardNo) || empty(income) || empty(job)) {
                throw fail("您有信息未填写");
            }
            cardNo = cardNo.toUpperCase();
            if (!validId(cardNo)) {
                throw fail("身份证格式不正确");
            }
            if (u.info.get("cardNo") != null && !cardNo.equals(u.info.get("cardNo"))) {
                throw fail("身份信息已认证,不能修改");
            }
            User owner = cardOwner(s, cardNo);
            if (owner != null && owner != u) {
                throw fail("该身份证号码已存在");
            }
            u.info.put("name", name);
            u.info.put("cardNo", cardNo);
            u.info.put("income", income);
            u.info.put("job", job);
            u.info.put("mobile", u.phone);
            return ok("提交成功", null);
        });

        s.on("POST", "/rest/user/idcard/check", true, r -> {
            User owner = cardOwner(s, String.valueOf(r.s("value")).toUpperCase());
            return m("valid", owner == null || owner == r.user);
        });

        s.on("GET", "/rest/user/phone/change/step", true, r -> {
            User u = r.user;
            if (u.pendingPhone != null) {
                return m("step", "phoneCert", "phone", u.pendingPhone);
            }
            if (u.changedPhone != null) {
                String phone = u.changedPhone;
                u.changedPhone = null;
                return m("step", "result", "phone", phone, "isSuccess", true, "msg", "更换成功");
            }
            return m("step", "confirmPhone", "phone", u.phone);
        });

        s.on("POST", "/rest/user/phone/change", true, r -> {
            User u = r.user;
            String phone = r.s("phone"), token = r.s("captchaToken");
            if (!isPhone(phone)) {
                throw fail("请输入正确的手机号");
            }
            if (phone.equals(u.phone)) {
                throw fail("不能更换为当前注册手机号");
            }
            if (s.users.containsKey(phone)) {
                throw fail("该手机号已注册");
            }
            if (token == null || !(phone + "|changePhone").equals(s.captchaTokens.get(token))) {
                throw fail("请先获取验证码");
            }
            s.checkCode(phone, "changePhone", r.s("captcha"));
            s.captchaTokens.remove(token);
            // with a certified operator account the new number must pass the operator check first
            if ("authed".equals(u.certs.get("phone"))) {
                u.pendingPhone = phone;
                u.pendingCertPassed = false;
                return m("isNeedPhoneCert", true, "phone", phone);
            }
            changePhone(s, u, phone);
            return m("isNeedPhoneCert", false, "phone", phone);
        });

        s.on("POST", "/rest/user/phone/second", true, r -> {
            r.user.secondPhone = r.q("phone");
            return ok(null, null);
        });
    }

    static void changePhone(StubServer s, User u, String phone) {
        s.users.remove(u.phone);
        System.out.println("[账户] " + u.phone + " 更换手机号为 " + phone);
        u.phone = phone;
        u.info.computeIfPresent("mobile", (k, v) -> phone);
        s.users.put(phone, u);
        u.pendingPhone = null;
        u.changedPhone = phone;
    }

    /** Applies a pending phone change whose operator check passed; true when none is left pending. */
    static boolean finishPhoneChange(StubServer s, User u) {
        if (u.pendingPhone != null && u.pendingCertPassed) {
            changePhone(s, u, u.pendingPhone);
        }
        return u.pendingPhone == null;
    }

    // ---- SMS, voice and picture codes ----

    static void codes(final StubServer s) {
        // the second sign-in screens' picture code: they send no phone, so the latest one made here is the one their sign-in takes
        s.on("POST", "/user/captcha/create", false, r -> m("captcha_url", s.pictureUrl("captcha")));
        s.on("GET", "/rest/captcha/picture", false, r -> {
            if (empty(r.q("phone"))) {
                throw fail("缺少手机号");
            }
            return s.picture(r.q("phone"));
        });

        s.on("POST", "/rest/sms/captcha", false, r -> {
            String phone = r.s("phone"), event = empty(r.s("event")) ? "login" : r.s("event");
            if (!isPhone(phone)) {
                throw fail("请输入正确的手机号");
            }
            if ("changePhone".equals(event) && s.users.containsKey(phone)) {
                throw fail("该手机号已注册");
            }
            boolean voice = false;
            if (s.needPicture(phone)) {
                String pic = r.s("picCaptcha");
                if (empty(pic) || !s.pictureOk(phone, pic)) {
                    return m("needImageCaptcha", true, "msg", empty(pic) ? "请输入图形验证码" : "图形验证码错误,请重新输入");
                }
                voice = true; // after repeated SMS the code comes by voice call
            }
            s.sendCode(phone, event, voice);
            String token = s.newToken();
            s.captchaTokens.put(token, phone + "|" + event);
            return m("needImageCaptcha", false, "captchaType", voice ? "voice" : "sms", "captchaToken", token, "msg", "验证码已发送");
        });

        // both names of the call send the phone only; the picture is asked for at sign-in when needed
        s.on("POST", "/rest/sms/login", false, r -> {
            String phone = spaced(r.q("phone"));
            if (!isPhone(phone)) {
                throw fail("请输入正确的手机号");
            }
            boolean pic = s.needPicture(phone);
            s.sendCode(phone, "login", false);
            String token = s.newToken();
            s.captchaTokens.put(token, phone + "|login" + (pic ? "|pic" : ""));
            return m("sms_token", token, "needcaptcha", String.valueOf(pic));
        });

        s.on("POST", "/rest/sms/reset", false, r -> resetCode(s, spaced(r.q("phone")), false));
        s.on("POST", "/rest/voice/reset", false, r -> resetCode(s, spaced(r.q("phone")), true));
        s.on("POST", "/rest/sms/register", false, r -> registerCode(s, r, false));
        s.on("POST", "/rest/voice/register", false, r -> registerCode(s, r, true));
    }

    /** The phone as typed into the second sign-in screens' "138 0013 8000" field, without its spaces. */
    static String spaced(String phone) {
        return phone == null ? null : phone.replace(" ", "");
    }

    static Object resetCode(StubServer s, String phone, boolean voice) {
        if (!s.users.containsKey(phone)) {
            return m("status", 400, "message", "该手机号未注册");
        }
        s.sendCode(phone, "reset", voice);
        return m("status", 200, "message", voice ? "语音验证码已发送,请注意接听电话" : "验证码已发送");
    }

    static Object registerCode(StubServer s, Req r, boolean voice) {
        String phone = r.q("phone");
        if (!isPhone(phone)) {
            throw fail("请输入正确的手机号");
        }
        if (s.users.containsKey(phone)) {
            throw fail("该手机号已注册");
        }
        if (s.needPicture(phone) && !s.pictureOk(phone, r.q("captcha"))) {
            throw fail("请输入正确的图形验证码");
        }
        s.sendCode(phone, "register", voice);
        return m("status", voice ? "0" : "SUCCESS", "msg", voice ? "语音验证码已发送,请注意接听电话" : "验证码已发送"); // the screens read a voice call sent as "0"
    }

    // ---- operator (service password) check: /rest/LKB/phone/1..5, identified by phone ----

    static void operator(final StubServer s) {
        s.on("POST", "/rest/LKB/phone/1", false, r -> {
            String phone = r.s("phone");
            if (!isPhone(phone)) {
                return m("status", 0, "errorMsg", "手机号码有误");
            }
            String op = operatorOf(s, phone);
            s.operatorChecks.put(phone, m("channel", empty(r.s("channel")) ? "cert" : r.s("channel"), "operator", op));
            return m("status", 1, "value", "sms", "imgUrl", "none", "title", op, "forgetPassUrl", s.data.forgetPassUrl);
        });
        s.on("POST", "/rest/LKB/phone/3", false, r -> {
            String phone = checkPhone(s, r);
            if (phone == null) {
                return m("status", 0, "errorMsg", "请重新开始认证");
            }
            s.operatorChecks.get(phone).put("picture", true);
            return m("status", 1, "imgUrl", s.pictureUrl(phone));
        });
        s.on("POST", "/rest/LKB/phone/4", false, r -> {
            String phone = checkPhone(s, r);
            Object refused = phone == null ? m("status", 0, "errorMsg", "请重新开始认证") : pictureRefused(s, phone, r);
            if (refused != null) {
                return refused;
            }
            s.sendCode(phone, "operator", false);
            return m("status", 1, "success", true);
        });
        // password and the first SMS code
        s.on("POST", "/rest/LKB/phone/2", false, r -> {
            String phone = checkPhone(s, r), pw = r.s("password");
            Object refused = phone == null ? m("status", 0, "errorMsg", "请重新开始认证") : pictureRefused(s, phone, r);
            if (refused != null) {
                return refused;
            }
            if (pw == null || !pw.matches("\\d{6,8}")) {
                operatorRefused(s, phone, s.operatorChecks.get(phone));
                return m("status", 0, "result", false, "value", "sms", "imgUrl", "none", "errorMsg", "服务密码错误");
            }
            try {
                s.checkCode(phone, "operator", r.s("smsCode"));
            } catch (Fail f) {
                return m("status", 0, "result", false, "value", "sms", "imgUrl", "none", "errorMsg", "短信验证码错误或已过期");
            }
            Map<String, Object> st = s.operatorChecks.get(phone);
            st.put("password", hash(pw));
            if (s.data.secondCheck.contains(st.get("operator"))) {
                st.put("second", true); // this operator asks for a second SMS code before it hands out records
                return m("status", 1, "result", false, "value", "sms", "imgUrl", "none");
            }
            return operatorPassed(s, phone);
        });
        // the second SMS code
        s.on("POST", "/rest/LKB/phone/5", false, r -> {
            String phone = checkPhone(s, r);
            Object refused = phone == null ? m("status", 0, "errorMsg", "请重新开始认证") : pictureRefused(s, phone, r);
            if (refused != null) {
                return refused;
            }
            Map<String, Object> st = s.operatorChecks.get(phone);
            if (!Boolean.TRUE.equals(st.get("second")) || !hash(String.valueOf(r.s("password"))).equals(st.get("password"))) {
                return m("status", 0, "result", false, "errorMsg", "请重新开始认证");
            }
            try {
                s.checkCode(phone, "operator", r.s("smsCode"));
            } catch (Fail f) {
                int tries = (Integer) st.getOrDefault("tries", 0) + 1;
                if (tries >= s.data.secondCodeTries) { // the operator hands out no records after too many wrong codes
                    operatorRefused(s, phone, s.operatorChecks.remove(phone));
                    return m("status", 1, "result", false, "imgUrl", "none");
                }
                st.put("tries", tries);
                st.put("picture", true); // after a wrong code the operator asks for a picture code as well
                return m("status", 0, "result", false, "value", "sms", "imgUrl", s.pictureUrl(phone), "errorMsg", "短信验证码错误或已过期");
            }
            return operatorPassed(s, phone);
        });
    }

    /** The phone whose check a request continues: its own, or the pending new number of its user. */
    static String checkPhone(StubServer s, Req r) {
        String phone = r.s("phone");
        if (phone != null && !s.operatorChecks.containsKey(phone) && "changePhone".equals(r.s("channel"))) {
            User u = s.users.get(phone);
            phone = u == null ? null : u.pendingPhone;
        }
        return phone != null && s.operatorChecks.containsKey(phone) ? phone : null;
    }

    static Object pictureRefused(StubServer s, String phone, Req r) {
        Map<String, Object> st = s.operatorChecks.get(phone);
        if (Boolean.TRUE.equals(st.get("picture"))) {
            if (!s.pictureOk(phone, r.s("captcha"))) {
                return m("status", 0, "result", false, "imgUrl", s.pictureUrl(phone), "errorMsg", "图形验证码错误");
            }
            st.remove("picture");
        }
        return null;
    }

    /** The operator refused the user's own check: 认证失败 until a check passes. */
    static void operatorRefused(StubServer s, String phone, Map<String, Object> st) {
        User owner = s.users.get(phone);
        if (owner != null && "cert".equals(st.get("channel")) && !"authed".equals(owner.certs.get("phone"))) {
            owner.certs.put("phone", "authFailed");
        }
    }

    static Object operatorPassed(StubServer s, String phone) {
        Map<String, Object> st = s.operatorChecks.remove(phone);
        if ("changePhone".equals(st.get("channel"))) {
            for (User u : s.users.values()) {
                if (phone.equals(u.pendingPhone)) {
                    u.pendingCertPassed = true;
                }
            }
        } else if (s.data.crawlMinutes.containsKey(st.get("operator")) && s.users.containsKey(phone)) {
            User u = s.users.get(phone); // this operator's records take a while: submitted until the crawl ends
            u.certs.put("phone", "submitted");
            u.certTimes.put("phone", System.currentTimeMillis() + s.data.crawlMinutes.get(st.get("operator")) * MINUTE);
            System.out.println("[运营商] " + phone + " 数据获取中");
            return m("status", 0, "doing", true, "imgUrl", "none");
        } else if (s.users.containsKey(phone)) {
            authed(s.users.get(phone), "phone");
        } else {
            return m("status", 0, "result", false, "errorMsg", "该手机号未注册");
        }
        System.out.println("[运营商] " + phone + " 认证通过");
        return m("status", 1, "result", true, "imgUrl", "none");
    }

    static String operatorOf(StubServer s, String phone) {
        for (Map.Entry<String, String[]> e : s.data.operators.entrySet()) {
            for (String prefix : e.getValue()) {
                if (phone.startsWith(prefix)) {
                    return e.getKey();
                }
            }
        }
        return "其他运营商";
    }

    // ---- certifications ----

    static void certs(final StubServer s) {
        s.on("POST", "/rest/cert/support", true, r -> {
            String url = s.data.redirects.get(r.s("certType"));
            // a path is a page of this server; a full URL, a third party's
            return m("supported", url != null, "status", 0, "redirectUrl", url != null && url.startsWith("/") ? s.url() + url : url);
        });
        // the 人行 credit report's page (cert_credit's redirect)
        s.on("GET", "/static/pages/credit.html", false, r -> Reply.text("text/html; charset=utf-8", s.data.creditPage));

        s.on("POST", "/rest/cert/alipay", true, r -> {
            r.user.certs.put("zhifubao", "submitting");
            String session = s.newToken();
            s.operatorChecks.put("alipay:" + session, m("phone", r.user.phone));
            r.setCookies.add("SESSION=" + session + "; Path=/");
            return ok("授权成功", null);
        });
        // the QR picture of an authorization session (the picture stands in for the QR code)
        s.on("GET", "/rest/cert/alipay/qrcode", false, r -> {
            String session = StubServer.cookie(r.cookies, "SESSION");
            if (session == null || !s.operatorChecks.containsKey("alipay:" + session)) {
                throw new Fail(404, m("status", "FAIL", "msg", "授权会话不存在"));
            }
            return new Reply(200, "image/png", Png.digits(String.valueOf(Math.abs(session.hashCode()) % 10000), s.random));
        });
        // Alipay's notice once the user has answered the authorization in its app
        s.on("POST", "/rest/cert/alipay/notify", false, r -> {
            Map<String, Object> st = s.operatorChecks.remove("alipay:" + r.s("session"));
            if (st == null) {
                throw fail("授权会话不存在");
            }
            if ("true".equals(r.s("success"))) {
                authed(s.users.get(st.get("phone")), "zhifubao");
            } else {
                s.users.get(st.get("phone")).certs.put("zhifubao", "authFailed");
            }
            return m("status", "SUCCESS");
        });

        s.on("POST", "/rest/cert/contacts", true, r -> {
            List<?> contacts = GSON.fromJson(r.text(), List.class);
            if (contacts == null || contacts.isEmpty()) {
                throw fail("未读取到联系人");
            }
            r.user.contacts = contacts;
            authed(r.user, "contacts");
            return ok("授权成功", null);
        });

        s.on("GET", "/rest/auth/status", true, r -> ok(null, m("need", items(s, r.user, NEED), "option", items(s, r.user, OPTION),
                "isNewCertPhone", s.data.redirects.containsKey("cert_phone"), "isNewAlipayAuth", s.data.redirects.containsKey("cert_alipay"))));

        s.on("GET", "/rest/auth/info", true, r -> m("data", items(s, r.user, NEED), "option", items(s, r.user, OPTION),
                "oldUser", funded(r.user) > 0, "lock", locked(r.user), "isQuickCredit", funded(r.user) > 0,
                "isNewCertPhone", s.data.redirects.containsKey("cert_phone"), "isNewCertJD", s.data.redirects.containsKey("cert_jd"),
                "isNewCertXueXin", s.data.redirects.containsKey("cert_xuexin"), "isNewAlipayAuth", s.data.redirects.containsKey("cert_alipay"),
                "isThirdCertPhone", s.data.redirects.containsKey("cert_phone")));

        s.on("GET", "/rest/credit/status", true, r -> {
            User u = r.user;
            return m("status", 1, "payload", m("haveIdCard", "authed".equals(certStatus(s, u, "photo")) ? 1 : 0,
                    "serviceMobile", "authed".equals(u.certs.get("phone")) ? 1 : 0, "creditCard", u.creditCards.stream().anyMatch(c -> c.containsKey("active")) ? 1 : 0,
                    "sanfangjr", m("jdVerified", "authed".equals(u.certs.get("jd")) ? 1 : 0), "loop_descrpition", m()));
        });

        Handler submit = r -> {
            User u = r.user;
            if (!needDone(s, u)) {
                throw fail("请完成所有认证");
            }
            u.location = r.json();
            Loan l = current(u);
            if (l != null && "New".equals(l.status)) {
                review(s, u, l);
            }
            return ok("提交成功", null);
        };
        s.on("POST", "/rest/auth/necessary", true, submit);
        s.on("POST", "/rest/auth/quick", true, submit);

        s.on("GET", "/rest/cert/pics", true, r -> ok(null, m(
                "idface", m("idcard", picItem(s, r.user, "idcard"), "face", picItem(s, r.user, "face")),
                "selfie", m("idcard", picItem(s, r.user, "selfieIdcard"), "face", picItem(s, r.user, "selfie")))));

        s.on("GET", "/rest/cert/identity", true, r -> m("name", r.user.info.get("name"), "cardNo", r.user.info.get("cardNo")));

        // automatic check: ID card picture first, then the liveness pictures
        s.on("POST", "/rest/cert/pics", true, r -> {
            User u = r.user;
            unlocked(u);
            byte[] img = picturePart(r);
            if (img == null) {
                return m("status", "failed", "msg", "上传失败");
            }
            if ("face".equals(r.q("type"))) {
                if (!"passed".equals(u.pics.get("idcard"))) {
                    return m("status", "unpassedIdFace", "msg", "请先做身份认证");
                }
                keepPicture(s, u, "face", img, "passed");
                return m("status", "passed", "msg", "认证成功");
            }
            if (empty(u.info.get("cardNo"))) {
                return m("status", "unpassedOcr", "msg", "身份证校验失败");
            }
            keepPicture(s, u, "idcard", img, "passed");
            return m("status", "passed", "msg", "图片校验成功!");
        });
        // manual check: ID picture and selfie are kept for review
        s.on("POST", "/rest/cert/idcard", true, r -> manualPicture(s, r.user, r, "selfieIdcard"));
        s.on("POST", "/rest/cert/selfie", false, r -> {
            User u = r.user != null ? r.user : s.tokens.get(r.q("token"));
            if (u == null) {
                throw new Fail(401, m("status", "FAIL", "msg", "当前用户未登录"));
            }
            return manualPicture(s, u, r, "selfie");
        });
        s.on("GET", "/rest/cert/pic/", true, r -> {
            String id = r.path.substring("/rest/cert/pic/".length());
            if (!r.user.picIds.containsValue(id)) {
                throw new Fail(404, m("status", "FAIL", "msg", "图片不存在"));
            }
            return new Reply(200, "image/jpeg", s.pictures.get(id));
        });

        s.on("POST", "/rest/cert/phone/commit", true, r -> {
            if ("phoneCert".equals(r.q("type")) && r.user.pendingPhone != null && !r.user.pendingCertPassed) {
                throw fail("请先完成运营商认证");
            }
            finishPhoneChange(s, r.user);
            return ok("提交成功", null);
        });
        s.on("GET", "/rest/cert/status", true, r -> {
            String type = r.q("type");
            boolean done = "phoneCert".equals(type) ? finishPhoneChange(s, r.user) : "authed".equals(certStatus(s, r.user, type));
            return done ? ok("认证成功", m("status", "authed")) : m("status", "FAIL", "msg", "认证中", "object", m("status", "submitting"));
        });
    }

    static List<Map<String, Object>> items(StubServer s, User u, String[] types) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String t : types) {
            String st = certStatus(s, u, t);
            // a required certification not done yet is one still to submit, as the app reads it
            list.add(m("type", t, "status", types == NEED && st.isEmpty() ? "submitting" : st));
        }
        return list;
    }

    /** authed / submitted / submitting / "" (not done), worked out from what the user sent. */
    static String certStatus(StubServer s, User u, String type) {
        switch (type) {
            case "info":
                return !empty(u.info.get("cardNo")) && !empty(u.profile.get("workUnit")) && !empty(u.profile.get("dwellAddress"))
                        && !empty(u.profile.get("relativePhone")) ? "authed" : "";
            case "photo":
                return "passed".equals(u.pics.get("idcard")) && "passed".equals(u.pics.get("face")) ? "authed"
                        : u.pics.containsKey("selfieIdcard") && u.pics.containsKey("selfie") ? "submitted" : "";
            case "debitcard":
                return u.card != null ? "authed" : "";
            default:
                String status = u.certs.getOrDefault(type, "");
                Long time = u.certTimes.get(type);
                if ("submitted".equals(status) && time != null && time <= System.currentTimeMillis()) {
                    u.certs.put(type, status = "authed"); // the operator's crawl has ended: passed then
                }
                return "authed".equals(status) && time != null && System.currentTimeMillis() - time > s.data.certValidDays * DAY
                        ? "authOverdue" : status;
        }
    }

    /** A third-party certification passed now; it holds for the data file's certValidDays. */
    static void authed(User u, String type) {
        u.certs.put(type, "authed");
        u.certTimes.put(type, System.currentTimeMillis());
    }

    static boolean needDone(StubServer s, User u) {
        for (String t : NEED) {
            String st = certStatus(s, u, t);
            if (!st.equals("authed") && !st.equals("submitted")) {
                return false;
            }
        }
        return true;
    }

    static byte[] picturePart(Req r) {
        byte[] best = null;
        for (byte[] b : r.parts().values()) {
            boolean image = b.length > 3 && ((b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8 || (b[0] & 0xFF) == 0x89 && b[1] == 'P');
            if (image && (best == null || b.length > best.length)) {
                best = b;
            }
        }
        return best;
    }

    static void keepPicture(StubServer s, User u, String key, byte[] img, String status) {
        String id = s.newToken();
        s.pictures.remove(u.picIds.put(key, id));
        s.pictures.put(id, img);
        u.pics.put(key, status);
    }

    static Object manualPicture(StubServer s, User u, Req r, String key) {
        unlocked(u);
        byte[] img = picturePart(r);
        if (img == null) {
            throw fail("上传失败,请重新拍照");
        }
        keepPicture(s, u, key, img, "submitted");
        return m("status", "SUCCESS", "msg", "上传成功", "object", m("status", "submitted"));
    }

    static Object picItem(StubServer s, User u, String key) {
        String id = u.picIds.get(key);
        return id == null ? null : m("status", u.pics.get(key), "url", s.url() + "/rest/cert/pic/" + id);
    }

    // ---- bank and credit cards, black card ----

    static void cards(final StubServer s) {
        s.on("GET", "/rest/card/banks", true, r -> s.data.banks);
        s.on("GET", "/rest/card/binding", true, r -> m("bind", r.user.card != null && Boolean.TRUE.equals(r.user.card.get("bind")),
                "exits", r.user.card != null, "debitCard", r.user.card));

        s.on("POST", "/rest/card/bind", true, r -> {
            User u = r.user;
            String number = checkCard(s, u, r);
            boolean same = u.card != null && number.equals(u.card.get("number"));
            if (!same) {
                u.card = m("bankName", r.s("bankName"), "province", r.s("province"), "city", r.s("city"),
                        "number", number, "reservePhone", r.s("reservePhone"), "bind", false);
                System.out.println("[银行] " + u.phone + " 绑定 " + r.s("bankName") + " 尾号" + number.substring(number.length() - 4));
            }
            return ok(same ? "该卡已绑定" : "提交成功!", m("bindStatus", same ? "bound" : "submitted"));
        });
        s.on("POST", "/rest/card/bind/confirm", true, r -> {
            User u = r.user;
            String number = checkCard(s, u, r);
            if (u.card == null || !number.equals(u.card.get("number"))) {
                throw fail("确认打款失败");
            }
            u.card.put("bind", true);
            return ok("确认成功", null);
        });

        s.on("POST", "/rest/bc/creditcard", true, r -> {
            String number = String.valueOf(r.s("cardNo")).replace(" ", "");
            if (!luhn(number)) {
                throw fail("信用卡号有误");
            }
            int bill = r.i("billDay"), repay = r.i("repaymentDay");
            if (bill < 1 || bill > 30 || repay < 1 || repay > 30) {
                throw fail("账单日或还款日有误");
            }
            String refId = "CC" + (++s.loanSeq);
            r.user.creditCards.add(m("refId", refId, "cardNo", number, "billDay", bill, "repaymentDay", repay));
            return m("refId", refId);
        });
        // the one-cent check of a card request: once charged, the card is active
        s.on("POST", "/rest/bc/creditcard/activate", true, r -> {
            for (Map<String, Object> card : r.user.creditCards) {
                if (card.get("refId").equals(r.s("refId"))) {
                    String number = (String) card.get("cardNo");
                    System.out.println("[验卡] " + r.user.phone + " 信用卡尾号" + number.substring(number.length() - 4) + " 扣款0.01元");
                    card.put("active", true);
                    return ok("激活成功", null);
                }
            }
            throw fail("激活失败，请重试");
        });
        s.on("POST", "/rest/bc/open", true, r -> {
            if (!needDone(s, r.user)) {
                throw fail("请完成所有必备认证");
            }
            r.user.bcOpen = true;
            return ok("开通成功", null);
        });
        s.on("GET", "/rest/bc/tree", true, r -> {
            User u = r.user;
            if (!u.bcOpen) {
                return m("applyStatus", "noApply", "steps", new ArrayList<>());
            }
            return m("applyStatus", "Approved", "refId", "BCA" + u.phone.substring(7), "descriptions", "",
                    "steps", treeSteps("提交认证", "开通黑卡", "去借款"));
        });
        // the black-card loan's own info: its first repayment date, and quick submit once the required certifications are done
        s.on("GET", "/rest/bc/info", true, r -> m("nextRepaymentDate", System.currentTimeMillis() + s.data.bc.daysPerMonth * DAY,
                "canBeQuickSubmit", needDone(s, r.user)));
        s.on("GET", "/rest/bc/detail", true, r -> {
            Product p = s.data.bc;
            Loan l = current(r.user);
            Loan shown = l != null && "BC".equals(l.kind) ? l : preview(s, "BC", p.amounts[0], p.repayMonths * p.daysPerMonth);
            List<Map<String, Object>> plans = new ArrayList<>();
            for (Map<String, Object> item : plan(s, shown)) {
                plans.add(m("periods", item.get("index"), "repaymentAmount", item.get("amount"), "repaymentDate", date((Long) item.get("repaymentDate"))));
            }
            return m("plans", plans, "description", p.name + shown.amount + "元,分" + p.repayMonths + "期还款");
        });
    }

    static String checkCard(StubServer s, User u, Req r) {
        unlocked(u);
        String number = String.valueOf(r.s("number")).replace(" ", "");
        if (empty(r.s("bankName")) || empty(r.s("province")) || empty(r.s("city")) || empty(r.s("reservePhone"))) {
            throw fail("您有信息未填写");
        }
        if (!java.util.Arrays.asList(s.data.banks).contains(r.s("bankName"))) {
            throw fail("暂不支持该银行");
        }
        if (!luhn(number)) {
            throw fail("银行卡号有误");
        }
        if (!isPhone(r.s("reservePhone"))) {
            throw fail("预留手机号有误");
        }
        if (empty(u.info.get("name"))) {
            throw fail("请先完成实名认证");
        }
        return number;
    }

    // ---- loans ----

    static void loans(final StubServer s) {
        s.on("GET", "/rest/loan/config", true, r -> {
            User u = r.user;
            Product p = s.data.swhj;
            List<Integer> amounts = new ArrayList<>();
            Map<String, Object> fees = new LinkedHashMap<>();
            for (int a : p.amounts) {
                if (a <= creditLimit(s, u)) {
                    amounts.add(a);
                    for (int d : p.days) {
                        fees.put(a + "_" + d, fees(s, "SWHJ", a, d));
                    }
                }
            }
            return m("coupons", couponInfos(u, "SWHJ"), "creditLimitTop", s.data.creditLimitTop, "needAuthStepSWHJ", !needDone(s, u),
                    "loanConfig", m("amounts", amounts, "days", p.days, "loanFees", fees));
        });

        // the choice screens' figures: SWHJ amounts and fees by days then amount, the FQ / black-card offer
        s.on("GET", "/rest/loan/info", true, r -> {
            User u = r.user;
            Product p = s.data.swhj;
            List<Integer> amounts = new ArrayList<>();
            for (int a : p.amounts) {
                if (a <= creditLimit(s, u)) {
                    amounts.add(a);
                }
            }
            Map<String, Object> table = new LinkedHashMap<>();
            for (int d : p.days) {
                Map<String, Object> byAmount = new LinkedHashMap<>();
                for (int a : amounts) {
                    byAmount.put(String.valueOf(a), fees(s, "SWHJ", a, d));
                }
                table.put(String.valueOf(d), byAmount);
            }
            return m("swhj", m("amounts", amounts, "days", p.days, "coupons", couponInfos(u, null), "feeTable", table),
                    "fq", offer(s, "FQ"), "bc", offer(s, "BC"), "needAuthStepSWHJ", !needDone(s, u), "needAuthStepFQ", !needDone(s, u),
                    "nextFQRepaymentDate", System.currentTimeMillis() + s.data.fq.daysPerMonth * DAY);
        });

        Handler swhj = r -> {
            int amount = r.i("amount"), days = r.i("days");
            if (!contains(s.data.swhj.amounts, amount) || amount > creditLimit(s, r.user)) {
                throw fail("借款金额超出可借额度");
            }
            if (!contains(s.data.swhj.days, days)) {
                throw fail("借款期限有误");
            }
            return newLoan(s, r.user, "SWHJ", amount, days, r.s("coupon"));
        };
        s.on("POST", "/rest/loan/apply", true, swhj);
        s.on("POST", "/rest/loan/apply/fq", true, r -> {
            Product p = s.data.fq;
            if (!fqOpen(r.user)) {
                throw fail("暂未开启 敬请期待");
            }
            if (!contains(p.amounts, r.i("amount"))) {
                throw fail("借款金额有误");
            }
            return newLoan(s, r.user, "FQ", r.i("amount"), p.repayMonths * p.daysPerMonth, r.s("coupon"));
        });
        s.on("POST", "/rest/loan/apply/bc", true, r -> {
            Product p = s.data.bc;
            if (!r.user.bcOpen) {
                throw fail("请先开通黑卡");
            }
            if (!contains(p.amounts, r.i("amount"))) {
                throw fail("借款金额有误");
            }
            return newLoan(s, r.user, "BC", r.i("amount"), p.repayMonths * p.daysPerMonth, r.s("coupon"));
        });

        s.on("GET", "/rest/loan/status", true, r -> m("object", loanStatus(s, r.user)));

        s.on("GET", "/rest/loan/fq/detail", true, r -> {
            Product p = s.data.fq;
            Loan shown = preview(s, "FQ", p.amounts[0], p.repayMonths * p.daysPerMonth);
            Map<String, Object> items = new LinkedHashMap<>();
            for (Map<String, Object> item : plan(s, shown)) {
                items.put(String.valueOf(item.get("index")), m("num", item.get("index"), "time", date((Long) item.get("repaymentDate")), "money", item.get("amount")));
            }
            return m("data", items, "description", p.name + shown.amount + "元,分" + p.repayMonths + "期,每期" + plan(s, shown).get(0).get("amount") + "元");
        });

        // the opening of 小分期 (FQ): applied for with submitLoanLoop, shown as a tree
        s.on("GET", "/rest/loan/tree", true, r -> {
            User u = r.user;
            if (u.fqApply == null) {
                return m("object", m("applyStatus", "noApply", "steps", new ArrayList<>()));
            }
            return m("object", m("applyStatus", u.fqApply, "refId", u.fqRef, "descriptions", new String[0],
                    "steps", treeSteps("提交认证", "审核通过", "去借款")));
        });
        s.on("POST", "/rest/loan/loop", true, r -> {
            User u = r.user;
            if (fqOpen(u)) {
                throw fail("小分期已开启");
            }
            if (u.fqChance <= 0) {
                throw fail("您没有开启小分期的机会");
            }
            if (!needDone(s, u)) {
                throw fail("请完成所有必备认证");
            }
            boolean option = false;
            for (String t : OPTION) {
                option |= !certStatus(s, u, t).isEmpty();
            }
            if (!option) {
                throw fail("请至少完成一个可选认证");
            }
            u.fqChance--;
            u.fqApply = "Approved";
            u.fqRef = "FQA" + (++s.loanSeq);
            u.fqTime = System.currentTimeMillis();
            return ok("小分期已开启", null);
        });

        s.on("GET", "/rest/loan/brief", true, r -> {
            User u = r.user;
            Loan l = current(u);
            if (l == null || !("Approved".equals(l.status) || "Confirmed".equals(l.status))) {
                throw fail("当前没有待签约的借款");
            }
            long due = System.currentTimeMillis() + l.days * DAY;
            return m("name", u.info.get("name"), "amount", String.valueOf(l.amount), "totalFee", String.valueOf(total(l)),
                    "days", String.valueOf(l.days), "repayType", "SWHJ".equals(l.kind) ? s.data.repayType : "按月等额还款",
                    "payoffTime", "SWHJ".equals(l.kind) ? date(due) + "，到期当日从绑定的银行卡自动扣款" : "首期" + date((Long) plan(s, l).get(0).get("repaymentDate")) + "，此后每月同日还款",
                    "overdueStrategy", String.join("#", s.data.overdueStrategy), "loanProfile", m("loanRefId", l.refId));
        });
        s.on("GET", "/rest/loan/fee", true, r -> {
            Loan l = loanOf(r.user, r.q("refId"));
            if ("delay".equals(r.q("type"))) {
                return m("title", "逾期费用说明", "inTolerate", s.data.inTolerate, "outTolerate", s.data.outTolerate);
            }
            return m("title", "费用明细", "premiumProcessFee", l.premiumProcessFee, "serviceFee", l.serviceFee, "interest", l.interest,
                    "discountFee", l.couponAmount, "total", total(l));
        });
        s.on("POST", "/rest/loan/sign", true, r -> {
            User u = r.user;
            Loan l = loanOf(u, r.q("refId"));
            if (!("Approved".equals(l.status) || "Confirmed".equals(l.status))) {
                throw fail("该借款当前不能签约");
            }
            if (u.card == null) {
                throw fail("请先绑定银行卡");
            }
            l.status = "Funded";
            l.fundTime = System.currentTimeMillis();
            l.dueDate = l.fundTime + l.days * DAY;
            System.out.println("[放款] " + l.refId + " " + l.amount + "元 -> " + u.card.get("bankName") + " 尾号"
                    + String.valueOf(u.card.get("number")).substring(String.valueOf(u.card.get("number")).length() - 4));
            return m("status", "SUCCESS", "msg", "签约成功!", "needDeviceInfo", u.device == null || !u.device.containsKey("token"));
        });
        s.on("POST", "/rest/loan/confirm", true, r -> {
            Loan l = current(r.user);
            if (l == null || !"Approved".equals(l.status)) {
                throw fail("当前没有待确认的借款");
            }
            l.status = "Confirmed";
            return ok("确认成功", null);
        });
        s.on("POST", "/rest/loan/cancel", true, r -> {
            Loan l = loanOf(r.user, r.q("refId"));
            if (!cancellable(l)) {
                throw fail("当前借款不能取消");
            }
            l.status = "Canceled";
            for (Map<String, Object> c : r.user.coupons) {
                if (l.refId.equals(c.get("used"))) {
                    c.remove("used");
                }
            }
            return ok("取消成功!", null);
        });
        s.on("GET", "/rest/loan/record", true, r -> record(s, loanOf(r.user, r.q("refId"))));
        s.on("GET", "/rest/loan/records", true, r -> {
            List<Loan> loans = new ArrayList<>(r.user.loans);
            Collections.reverse(loans);
            int from = Math.max(0, Integer.parseInt(r.q("offset") == null ? "0" : r.q("offset")));
            int size = Integer.parseInt(r.q("size") == null ? "10" : r.q("size"));
            List<Object> out = new ArrayList<>();
            for (int i = from; i < loans.size() && i < from + size; i++) {
                out.add(record(s, loans.get(i)));
            }
            return out;
        });
        s.on("GET", "/rest/coupons", true, r -> {
            int page = Math.max(1, Integer.parseInt(r.q("page") == null ? "1" : r.q("page")));
            int size = Integer.parseInt(r.q("size") == null ? "10" : r.q("size"));
            List<Object> out = new ArrayList<>();
            List<Map<String, Object>> all = r.user.coupons;
            for (int i = (page - 1) * size; i < all.size() && i < page * size; i++) {
                Map<String, Object> c = all.get(i);
                out.add(m("refId", c.get("refId"), "target", c.get("target"), "amount", String.valueOf(c.get("amount")),
                        "endDate", c.get("endDate"), "used", c.get("used"), "expired", (Long) c.get("endDate") < System.currentTimeMillis()));
            }
            return out;
        });
        s.on("GET", "/rest/loan/viewcont/", true, r -> {
            User u = r.user;
            Loan l = loanOf(u, r.path.substring("/rest/loan/viewcont/".length()));
            String kind = product(s, l.kind).name;
            return Reply.text("text/html; charset=utf-8", String.format(s.data.contract, kind, kind, l.refId, u.info.get("name"),
                    u.info.get("cardNo"), l.amount, l.days, total(l), "SWHJ".equals(l.kind) ? s.data.repayType : "按月等额还款"));
        });
    }

    static Object newLoan(StubServer s, User u, String kind, int amount, int days, String coupon) {
        if (current(u) != null) {
            throw fail("您当前有正在进行的借款,不能重复申请");
        }
        Loan l = new Loan();
        if (!empty(coupon)) {
            Map<String, Object> c = null;
            for (Map<String, Object> x : usableCoupons(u, "BC".equals(kind) ? "FQ" : kind)) { // the black card takes 小分期 coupons
                c = coupon.equals(x.get("refId")) ? x : c;
            }
            if (c == null) {
                throw fail("优惠券不可用");
            }
            l.coupon = coupon;
            l.couponAmount = (Integer) c.get("amount");
        }
        Map<String, Object> fee = fees(s, kind, amount, days);
        l.refId = kind + (++s.loanSeq);
        l.kind = kind;
        l.amount = amount;
        l.days = days;
        l.interest = (Integer) fee.get("interest");
        l.serviceFee = (Integer) fee.get("serviceFee");
        l.premiumProcessFee = (Integer) fee.get("premiumProcessFee");
        l.status = "New";
        l.created = System.currentTimeMillis();
        u.loans.add(l);
        for (Map<String, Object> c : u.coupons) {
            if (l.refId != null && c.get("refId").equals(coupon)) {
                c.put("used", l.refId);
            }
        }
        // with every certification in place the application goes to review at once
        if (needDone(s, u) && u.location != null) {
            review(s, u, l);
        }
        return m("refId", l.refId, "loanStatus", l.status);
    }

    /** The credit review: approved within the user's limit (and an opened FQ / black card). */
    static void review(StubServer s, User u, Loan l) {
        l.submittedTime = System.currentTimeMillis();
        // a minor (by the ID card's birth date) is not lent to
        String cardNo = String.valueOf(u.info.get("cardNo"));
        boolean adult = cardNo.length() < 14 || cardNo.substring(6, 14).compareTo(new SimpleDateFormat("yyyyMMdd")
                .format(new Date(System.currentTimeMillis() - 18L * 365 * DAY))) <= 0;
        boolean ok = adult && ("SWHJ".equals(l.kind) ? l.amount <= creditLimit(s, u) : "FQ".equals(l.kind) ? fqOpen(u) : u.bcOpen);
        l.status = ok ? "Approved" : "Rejected";
        System.out.println("[审核] " + l.refId + " " + l.status);
    }

    static Map<String, Object> loanStatus(StubServer s, User u) {
        Loan l = current(u);
        Map<String, String> n = s.data.stepNames;
        List<Map<String, Object>> steps = new ArrayList<>();
        String style = "default";
        String[] descriptions = new String[0];
        if (l == null) {
            steps.add(step(n.get("apply"), null, null, btn("立即借款", "applyLoan", null, null)));
        } else if ("New".equals(l.status)) {
            // the card's 继续借款 opens 必备认证 for all but the ID info
            steps.add(step(n.get("info"), l.created, null, btn("继续借款", empty(u.info.get("cardNo")) ? "idCard" : "fourVerify", null, "请完成必备认证后提交借款申请")));
        } else if ("Approved".equals(l.status) || "Confirmed".equals(l.status)) {
            steps.add(step(n.get("apply"), l.created, l.submittedTime, btn("", "", null, null)));
            steps.add(step(n.get("review"), l.submittedTime, l.submittedTime, btn("", "", null, null)));
            steps.add(step(n.get("sign"), l.submittedTime, null, btn("去签约", waiting(s, u, "sign"), null, "审核已通过,请尽快签约")));
            descriptions = new String[]{"审核已通过,请尽快签约"};
        } else { // Funded
            long left = l.dueDate - System.currentTimeMillis();
            style = left < 0 ? "severe" : left < 3 * DAY ? "warning" : "default";
            Map<String, Object> repay = btn("去还款", "", "#/loan/repay/" + l.refId,
                    "应还" + (l.amount + total(l)) + "元,还款日" + date(l.dueDate));
            if (!"default".equals(style)) {
                steps.add(step(n.get("repay"), l.fundTime, null, repay));
            } else {
                steps.add(step(n.get("apply"), l.created, l.submittedTime, btn("", "", null, null)));
                steps.add(step(n.get("review"), l.submittedTime, l.submittedTime, btn("", "", null, null)));
                steps.add(step(n.get("sign"), l.submittedTime, l.fundTime, btn("", "", null, null)));
                steps.add(step(n.get("fund"), l.fundTime, null, repay));
            }
        }
        // a rejection shows as no steps until the data file's rejectDays have passed
        Loan last = u.loans.isEmpty() ? null : u.loans.get(u.loans.size() - 1);
        boolean rejected = l == null && last != null && "Rejected".equals(last.status)
                && System.currentTimeMillis() - last.submittedTime < s.data.rejectDays * DAY;
        if (rejected) {
            descriptions = new String[]{"很遗憾,您的借款申请未通过审核", "请于" + date(last.submittedTime + s.data.rejectDays * DAY) + "后再试"};
        }
        if (l != null && !"New".equals(l.status)) { // the current step links to the loan's details
            ((Map<String, Object>) steps.get(steps.size() - 1).get("btnInfo")).put("tipUrl", "#/loan/" + l.kind + "/" + l.refId);
        }
        Loan swhj = l != null && "SWHJ".equals(l.kind) ? l : null, fq = l != null && "FQ".equals(l.kind) ? l : null;
        boolean old = funded(u) > 0;
        return m("refId", l == null ? null : l.refId, "loanStatus", l == null ? null : l.status, "loanType", l == null ? null : l.kind,
                "btnStyle", style, "steps", rejected ? null : steps, "descriptions", descriptions, "idcardEmpty", empty(u.info.get("cardNo")),
                "userLevel", Math.min(3, funded(u)), "continueLoan", false, "continueFunded", false, "oldFlow", false,
                "loanSWHJ", m("isValid", fq == null, "isOldUser", old, "isQuickCredit", old, "amount", swhj == null ? 0 : swhj.amount,
                        "creditLimit", creditLimit(s, u), "creditLimitTop", s.data.creditLimitTop,
                        "couponNum", usableCoupons(u, "SWHJ").size(), "loanSuccessNum", funded(u, "SWHJ"),
                        "refId", swhj == null ? null : swhj.refId, "continueLoanText", "继续借款"),
                "loanFQ", m("isValid", swhj == null, "isCanApply", fqOpen(u), "isVisible", true, "amount", fq == null ? s.data.fq.amounts[0] : fq.amount,
                        "couponNum", usableCoupons(u, "FQ").size(), "loanSuccessNum", funded(u, "FQ"),
                        "refId", fq == null ? null : fq.refId, "month", s.data.fq.repayMonths, "continueLoanText", "继续借款"));
    }

    /** What the loan still waits for, as the user's stored state tells it; else the step's own action. */
    static String waiting(StubServer s, User u, String action) {
        String phone = certStatus(s, u, "phone");
        return empty(u.info.get("cardNo")) ? "idCard" : !phone.equals("authed") && !phone.equals("submitted") ? "phoneAuth"
                : !u.pics.containsKey("selfie") ? "selfie" : u.card == null ? "bandCard" : action;
    }

    static Map<String, Object> step(String name, Long started, Long finished, Map<String, Object> btn) {
        btn.replace("btnText", "", name); // the app's step list shows each step by its btnText
        return m("name", name, "started", started, "finished", finished, "btnInfo", btn);
    }

    static Map<String, Object> btn(String text, String nativeAction, String actionUrl, String tip) {
        return m("btnText", text, "nativeAction", nativeAction, "actionUrl", actionUrl, "tip", tip, "tipUrl", null, "nco", false);
    }

    static List<Map<String, Object>> treeSteps(String... texts) {
        List<Map<String, Object>> steps = new ArrayList<>();
        for (int i = 0; i < texts.length; i++) {
            steps.add(m("status", i < texts.length - 1 ? "finished" : "started", "btnInfo", m("btnText", texts[i], "nativeAction", "", "actionUrl", "")));
        }
        return steps;
    }

    static Map<String, Object> record(StubServer s, Loan l) {
        List<Map<String, Object>> fqList = "SWHJ".equals(l.kind) ? null : plan(s, l);
        return m("loan", m("refId", l.refId, "loanStatus", l.status, "statusDesc", s.data.statusDesc.get(l.status),
                "loanStyle", product(s, l.kind).name, "amount", l.amount, "totalFee", total(l), "days", l.days,
                "interest", l.interest, "serviceFee", l.serviceFee, "premiumProcessFee", l.premiumProcessFee,
                "created", l.created, "submittedTime", l.submittedTime, "fundTime", l.fundTime, "dueDate", l.dueDate,
                "payoffTime", l.payoffTime, "coupon", l.coupon == null ? null : m("amount", l.couponAmount), "cancellable", cancellable(l)),
                "fqList", fqList);
    }

    /** Monthly instalments of an FQ / black-card loan from its payout (or today). */
    static List<Map<String, Object>> plan(StubServer s, Loan l) {
        Product p = product(s, l.kind);
        int months = Math.max(1, l.days / p.daysPerMonth), due = l.amount + total(l);
        long base = l.fundTime != null ? l.fundTime : System.currentTimeMillis();
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 1; i <= months; i++) {
            list.add(m("index", i, "repaymentDate", base + (long) i * p.daysPerMonth * DAY,
                    "amount", i < months ? due / months : due - due / months * (months - 1),
                    "status", l.fundTime != null ? "等待还款" : "待放款"));
        }
        return list;
    }

    static Loan preview(StubServer s, String kind, int amount, int days) {
        Loan l = new Loan();
        Map<String, Object> fee = fees(s, kind, amount, days);
        l.kind = kind;
        l.amount = amount;
        l.days = days;
        l.interest = (Integer) fee.get("interest");
        l.serviceFee = (Integer) fee.get("serviceFee");
        l.premiumProcessFee = (Integer) fee.get("premiumProcessFee");
        return l;
    }

    /** An instalment product's first amount with its fees and monthly repayment. */
    static Map<String, Object> offer(StubServer s, String kind) {
        Product p = product(s, kind);
        Map<String, Object> fee = fees(s, kind, p.amounts[0], p.repayMonths * p.daysPerMonth);
        fee.put("repayMonths", p.repayMonths);
        fee.put("daysPerMonth", p.daysPerMonth);
        fee.put("repayPerMonth", (p.amounts[0] + (Integer) fee.get("totalFee")) / p.repayMonths);
        return fee;
    }

    /** Fees of a loan in whole yuan, from the product's rates in the data file. */
    static Map<String, Object> fees(StubServer s, String kind, int amount, int days) {
        Product p = product(s, kind);
        int interest, service = 0, premium = (int) Math.round(amount * p.premiumRate);
        if ("SWHJ".equals(kind)) {
            interest = (int) Math.round(amount * p.dailyInterest * days);
            service = (int) Math.round(amount * p.dailyService * days);
        } else {
            interest = (int) Math.round(amount * p.monthlyInterest * (days / p.daysPerMonth));
        }
        return m("amount", amount, "interest", interest, "serviceFee", service, "premiumProcessFee", premium,
                "totalFee", interest + service + premium, "rate", p.discount);
    }

    static int total(Loan l) {
        return Math.max(0, l.interest + l.serviceFee + l.premiumProcessFee - l.couponAmount);
    }

    static Product product(StubServer s, String kind) {
        return "FQ".equals(kind) ? s.data.fq : "BC".equals(kind) ? s.data.bc : s.data.swhj;
    }

    static Loan current(User u) {
        for (int i = u.loans.size() - 1; i >= 0; i--) {
            String st = u.loans.get(i).status;
            if (st.equals("New") || st.equals("Submitted") || st.equals("Approved") || st.equals("Confirmed") || st.equals("Funded")) {
                return u.loans.get(i);
            }
        }
        return null;
    }

    static Loan loanOf(User u, String refId) {
        for (Loan l : u.loans) {
            if (l.refId.equals(refId)) {
                return l;
            }
        }
        throw fail("借款不存在");
    }

    static boolean cancellable(Loan l) {
        return l.status.equals("New") || l.status.equals("Submitted") || l.status.equals("Approved") || l.status.equals("Confirmed");
    }

    static int funded(User u, String... kinds) {
        int n = 0;
        for (Loan l : u.loans) {
            n += l.fundTime != null && (kinds.length == 0 || kinds[0].equals(l.kind)) ? 1 : 0;
        }
        return n;
    }

    static int creditLimit(StubServer s, User u) {
        return Math.min(s.data.creditLimitTop, s.data.creditLimit + s.data.creditStep * funded(u, "SWHJ"));
    }

    static boolean fqOpen(User u) {
        return "Approved".equals(u.fqApply);
    }

    static boolean locked(User u) {
        Loan l = current(u);
        return l != null && (l.status.equals("Submitted") || l.status.equals("Approved") || l.status.equals("Confirmed"));
    }

    static void unlocked(User u) {
        if (locked(u)) {
            throw fail("借款审核中，不能修改认证信息");
        }
    }

    /** Unused, unexpired coupons of the user for a loan kind (all kinds when null). */
    static List<Map<String, Object>> usableCoupons(User u, String kind) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> c : u.coupons) {
            if (c.get("used") == null && (Long) c.get("endDate") > System.currentTimeMillis() && (kind == null || kind.equals(c.get("target")))) {
                list.add(c);
            }
        }
        return list;
    }

    static List<Map<String, Object>> couponInfos(User u, String kind) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> c : usableCoupons(u, kind)) {
            list.add(m("refId", c.get("refId"), "target", c.get("target"), "amount", c.get("amount"), "created", c.get("created"),
                    "issued", c.get("created"), "endDate", c.get("endDate"), "used", false, "expired", false, "valid", true, "stackable", false));
        }
        return list;
    }

    // ---- content: lists, notices, promotions, sharing, updates, device and actions ----

    /** The release's package: its bytes are made from the release itself. */
    static byte[] apk(Map<String, Object> release) {
        return ("lender " + release.get("versionCode") + " " + release.get("updateInfo")).getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    static String md5(byte[] bytes) throws Exception {
        return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(bytes)));
    }

    static void content(final StubServer s) {
        s.on("GET", "/rest/config/options", false, r -> s.data.options);
        s.on("GET", "/rest/app/update", false, r -> {
            Map<String, Object> release = s.data.releases.get(r.q("channel"));
            if (release == null) {
                return new Reply(204, null, new byte[0]);
            }
            Map<String, Object> out = new LinkedHashMap<>(release);
            out.put("channelUrl", s.url() + release.get("channelUrl"));
            out.put("md5", md5(apk(release)));
            return out;
        });
        s.on("GET", "/static/app/", false, r -> {
            for (Map<String, Object> release : s.data.releases.values()) {
                if (r.path.equals(release.get("channelUrl"))) {
                    return new Reply(200, "application/vnd.android.package-archive", apk(release));
                }
            }
            throw new Fail(404, m("status", "FAIL", "msg", "文件不存在"));
        });
        s.on("GET", "/rest/notices", false, r -> dated(s.data.notices));
        s.on("GET", "/rest/system/fix", false, r -> s.data.systemFix == null ? m() : s.data.systemFix);
        s.on("GET", "/rest/promotions", false, r -> dated(s.data.promotions));
        Handler share = r -> {
            Map<String, Object> o = new LinkedHashMap<>(s.data.share);
            o.put("url", s.url() + s.data.share.get("url"));
            o.put("shareLogoUrl", s.url() + s.data.share.get("shareLogoUrl"));
            o.put("code", r.user.inviteCode);
            return ok(null, o);
        };
        s.on("GET", "/rest/share/info", true, share);
        s.on("GET", "/rest/invite/info", true, r -> ok(null, m("invitationNum", 0, "iniviteCoupons", 0,
                "coupons", usableCoupons(r.user, null).size(), "description", s.data.inviteDescription,
                "allOpen", fqOpen(r.user), "friends", new ArrayList<>())));
        s.on("POST", "/rest/location", true, r -> {
            User u = r.user;
            u.location = r.json();
            Loan l = current(u);
            if (l != null && "New".equals(l.status) && needDone(s, u)) {
                review(s, u, l);
            }
            return ok("提交成功", null);
        });
        // SignActivity sends it without the token: kept for the user when the token is there
        s.on("POST", "/rest/device/info", false, r -> {
            s.devices.add(r.json());
            if (r.user != null) {
                r.user.device = r.json();
            }
            return m("status", "SUCCESS");
        });
        s.on("POST", "/rest/actions", true, r -> {
            List<Object> actions = GSON.fromJson(r.text(), new TypeToken<List<Object>>() {}.getType());
            r.user.actions += actions == null ? 0 : actions.size();
            return ok(null, null);
        });
    }

    /** Notices / promotions with beginDate as epoch millis (the callers read a number). */
    static List<Map<String, Object>> dated(List<Map<String, Object>> items) throws Exception {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> item : items) {
            Map<String, Object> copy = new LinkedHashMap<>(item);
            copy.put("beginDate", new SimpleDateFormat("yyyy-MM-dd").parse((String) item.get("beginDate")).getTime());
            list.add(copy);
        }
        return list;
    }

    // ---- third-party certifications on the cert server: JD, Xuexin, agreements ----

    static void thirdParty(final StubServer s) {
        s.on("POST", "/rest/cert/agreement", true, r -> {
            r.user.agreements.add(r.s("certType"));
            return m("status", "SUCCESS");
        });

        // JD: account + password, then an SMS code; a wrong code brings a picture code first
        s.on("POST", "/rest/jd/login", true, r -> {
            String account = r.s("account"), pw = r.s("password");
            if (empty(account) || pw == null || pw.length() < 6) {
                return m("status", 0, "result", false, "errorMsg", "账号或密码错误");
            }
            s.operatorChecks.put("jd:" + account, m("password", hash(pw)));
            return m("status", 1, "result", false, "success", true);
        });
        s.on("POST", "/rest/jd/smsCode", true, r -> {
            Map<String, Object> st = s.operatorChecks.get("jd:" + r.s("account"));
            if (st == null) {
                return m("status", 0, "success", false, "errorMsg", "请先输入账号和密码登录");
            }
            s.sendCode(r.s("account"), "jd", false);
            return m("status", 1, "success", true);
        });
        s.on("POST", "/rest/jd/picCode", true, r -> m("status", 1, "imgUrl", s.pictureUrl("jd:" + r.s("account"))));
        s.on("POST", "/rest/jd/login/pic", true, r -> {
            String key = "jd:" + r.s("account");
            if (!s.operatorChecks.containsKey(key)) {
                return m("status", 0, "result", false, "errorMsg", "请先输入账号和密码登录");
            }
            if (!s.pictureOk(key, r.s("picCode"))) {
                return m("status", 0, "result", false, "imgUrl", s.pictureUrl(key), "errorMsg", "图片验证码错误");
            }
            s.operatorChecks.get(key).remove("picture");
            return m("status", 1, "result", false, "success", true);
        });
        s.on("POST", "/rest/jd/login/sms", true, r -> {
            String account = r.s("account"), key = "jd:" + account;
            Map<String, Object> st = s.operatorChecks.get(key);
            if (st == null || !hash(String.valueOf(r.s("password"))).equals(st.get("password"))) {
                return m("status", 0, "result", false, "errorMsg", "请先输入账号和密码登录");
            }
            if (st.containsKey("picture")) {
                return m("status", 0, "result", false, "imgUrl", s.pictureUrl(key), "errorMsg", "请输入图片验证码");
            }
            try {
                s.checkCode(account, "jd", r.s("smsCode"));
            } catch (Fail f) {
                st.put("picture", true);
                return m("status", 0, "result", false, "imgUrl", s.pictureUrl(key), "errorMsg", "短信验证码错误");
            }
            s.operatorChecks.remove(key);
            authed(r.user, "jd");
            return m("status", 1, "result", true, "success", true);
        });

        // Xuexin: every sign-in carries the picture code made for the account
        s.on("POST", "/rest/xuexin/captcha", true, r -> {
            if (empty(r.s("loginName"))) {
                return m("status", 0, "errorMsg", "请输入学信账号");
            }
            return m("status", 1, "imgUrl", s.pictureUrl("xx:" + r.s("loginName")));
        });
        Handler xuexin = r -> {
            String key = "xx:" + r.s("loginName"), pw = r.s("password");
            if (!s.pictureOk(key, r.s("captcha"))) {
                return m("status", 0, "result", false, "doing", false, "imgUrl", s.pictureUrl(key), "errorMsg", "请输入正确的图形验证码");
            }
            if (empty(r.s("loginName")) || pw == null || pw.length() < 6) {
                return m("status", 0, "result", false, "doing", false, "imgUrl", s.pictureUrl(key), "errorMsg", "账号或密码错误");
            }
            authed(r.user, "xuexin");
            return m("status", 1, "result", true, "doing", false, "imgUrl", "none");
        };
        s.on("POST", "/rest/xuexin/login", true, xuexin);
        s.on("POST", "/rest/xuexin/login/captcha", true, xuexin);
    }

    // ---- small checks ----

    static Map<String, Object> userEntity(User u) {
        return m("username", u.phone, "name", u.info.get("name"), "email", u.profile.get("email"));
    }

    static boolean isPhone(String s) {
        return s != null && s.matches("1[3-9]\\d{9}");
    }

    static boolean contains(int[] values, int v) {
        for (int x : values) {
            if (x == v) {
                return true;
            }
        }
        return false;
    }

    static User cardOwner(StubServer s, String cardNo) {
        for (User u : s.users.values()) {
            if (cardNo.equals(u.info.get("cardNo"))) {
                return u;
            }
        }
        return null;
    }

    /** 18-character resident ID with its check character. */
    static boolean validId(String id) {
        if (!id.matches("\\d{17}[\\dX]")) {
            return false;
        }
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * w[i];
        }
        return "10X98765432".charAt(sum % 11) == id.charAt(17);
    }

    static boolean luhn(String n) {
        if (n == null || !n.matches("\\d{16,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = n.length() - 1, k = 0; i >= 0; i--, k++) {
            int d = n.charAt(i) - '0';
            sum += k % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0;
    }
}
