/*
 * Shows the user's verification progress: three status icons with labels, and a rotating LoopView
 * fed by six item states and their descriptions. With no stored "cbtk" token it shows fixed
 * placeholder states. With a token it fetches the credit status and keeps the views in step from
 * background threads that post redraws to the UI thread. infoStatus, verifyStatus and
 * verifyDescriptions are shared by the network callback, those threads and the UI code, while
 * refreshing and refreshThread govern which thread runs. The static lastPauseTime and the stored
 * reload flag decide on each refresh whether to fetch, redraw briefly or keep rolling.
 */
package com.evlemex.android.swhj.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlemex.android.swhj.NoPwdLoginActivity;
import com.evlemex.android.swhj.PersonInfoActivity;
import com.evlemex.android.swhj.R;
import com.evlemex.android.swhj.WebViewActivity;
import com.evlemex.android.swhj.dto.CreditStatusPayload;
import com.evlemex.android.swhj.dto.SwhjCallback;
import com.evlemex.android.swhj.event.MessageEvent;
import com.evlemex.android.swhj.task.ApiService;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.ApiUtils;
import com.evlemex.android.swhj.utils.PrefsUtils;
import com.evlemex.android.swhj.view.LoopView;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class AuthFragment extends UmengFragment implements View.OnClickListener {

    private View rootView;
    LoopView loopView;
    ImageView personInfoIcon;
    ImageView idCardIcon;
    ImageView teleCreditIcon;
    TextView personInfoText;
    TextView teleCreditText;
    TextView idCardText;

    /**
     * Time of the last pause while logged in, or 0 when logged out or not yet paused. It is
     * static, so it outlives this fragment instance. A value of 0 makes refreshVerifyState fetch.
     */
    public static long lastPauseTime = 0;
    /**
     * The single background redraw thread. refreshing is its loop condition; onPause clears it,
     * and RefreshRunnable clears it when it finishes.
     */
    Thread refreshThread;
    boolean refreshing = false;

    /**
     * Six item states for the LoopView, in the order of the keys read in fetchCreditStatus.
     */
    int[] infoStatus;
    /**
     * Three states in the server's order: ID card, phone service, credit card. The redraw code
     * uses index 0 for the ID-card icon, 1 for the personal-info icon and 2 for the telecredit
     * icon.
     */
    int[] verifyStatus;
    /**
     * A description for each item key, handed to the LoopView together with infoStatus.
     */
    JSONObject verifyDescriptions;
    boolean dataLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the stored reload flag for every new instance. The last branch of
        // refreshVerifyState checks this flag to decide between fetching and only starting a roll
        // thread.
        PrefsUtils.putBoolean(getActivity().getApplicationContext(), "authfragment_need_reload", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and returned again, so a recreated view hierarchy reuses the
        // same widgets and their listeners.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_auth_layout, null);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("","onActivityCreated2");
        // Binding and listeners run once per instance, because rootView is reused and
        // personInfoIcon stays set after the first bind.
        if (personInfoIcon == null) {
            bindViews();
            setListeners();
        }

        refreshVerifyState();

        // Posts a "close_home_up" message on the default event bus each time the activity is
        // created.
        de.greenrobot.event.EventBus.getDefault().post(new MessageEvent.Builder("close_home_up").build());
    }

    void bindViews() {
        personInfoIcon = (ImageView) rootView.findViewById(R.id.personinfo_icon);
        idCardIcon = (ImageView) rootView.findViewById(R.id.idcard_icon);
        teleCreditIcon = (ImageView) rootView.findViewById(R.id.telecredit_icon);
        personInfoText = (TextView) rootView.findViewById(R.id.personinfo_text);
        idCardText = (TextView) rootView.findViewById(R.id.idcard_text);
        teleCreditText = (TextView) rootView.findViewById(R.id.telecredit_text);
        loopView = (LoopView) rootView.findViewById(R.id.loopView);
        // Hands the info text view to the LoopView through its public field.
        loopView.infoView = (TextView) rootView.findViewById(R.id.info_text);
    }

    /**
     * Returns true when any of the three states equals 2. Example: {1,2,1} gives true and {1,1,0}
     * gives false. refreshVerifyState fills verifyStatus before calling this.
     */
    final boolean hasAnyVerified() {
        for (int i = 0; i < 3; ++i) {
            if (verifyStatus[i] == 2) return true;
        }

        return false;
    }

    void setListeners() {
        teleCreditIcon.setOnClickListener(this);
        idCardIcon.setOnClickListener(this);
        personInfoIcon.setOnClickListener(this);

        // Every LoopView item opens the same bills web page; the position is ignored.
        loopView.onClick(new LoopView.onItemClickListener() {
            @Override
            public void onClick(LoopView loopView, int position) {
                Bundle bundle = new Bundle();
                bundle.putString("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost) + ApiUtils.buildUrl("#/bills", getActivity()));
                bundle.putString("web_activity_title", "账单详情");
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * Fetches status with the stored token. On any response it clears the reload flag and starts
     * AutoRollRunnable if no thread is running. It returns without a call when the fragment is
     * detached or no token is stored.
     */
    final void fetchCreditStatus() {
        if (getActivity() == null
            || getActivity().getApplicationContext() == null) {
            return;
        }

        if (!TextUtils.isEmpty(PrefsUtils.getString(getActivity().getApplicationContext(), "cbtk", ""))) {
            String cbtk = PrefsUtils.getString(getActivity().getApplicationContext(), "cbtk", "");
            ApiService apiService = ApiUtils.createService(String.format(AppConfig.urlFormat, AppConfig.apiHost), cbtk);
            apiService.getCreditStatus().enqueue(new SwhjCallback<CreditStatusPayload>(getActivity(), apiService){
                @Override
                public void onResponse(Call<CreditStatusPayload> call, Response<CreditStatusPayload> response) {
                    super.onResponse(call, response);
                    // Detached meanwhile: the reload flag stays set, so the next resume fetches.
                    if (getActivity() == null) {
                        return;
                    }
                    if (response.body() != null) {
                        CreditStatusPayload payload = response.body();
                        if (payload.status == 200) {
                            if (payload.payload != null) {
                                // Built as a new array in the server's order: ID card, phone
                                // service, credit card.
                                verifyStatus = new int[]{
                                        payload.payload.haveIdCard,
                                        payload.payload.serviceMobile,
                                        payload.payload.creditCard
                                };
                                // Entries the JSON lacks stay 0. The first getInt that throws
                                // skips every later key, while earlier ones keep their read
                                // values. Example: if the third key is missing, entries 0 and 1
                                // are read and 2 through 5 stay 0.
                                int[] iconStatus = {0, 0, 0, 0, 0, 0};
                                JSONObject info = payload.payload.sanfangjr;
                                try {
                                    iconStatus[0] = info.getInt("jdVerified");
                                    iconStatus[1] = info.getInt("alipayVerified");
                                    iconStatus[2] = info.getInt("qqVerified");
                                    iconStatus[3] = info.getInt("weiXinVerified");
                                    iconStatus[4] = info.getInt("xueXinVerified");
                                    iconStatus[5] = info.getInt("questionVerified");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Assigned even when parsing stopped early, so partial results are
                                // shown.
                                infoStatus = iconStatus;
                                verifyDescriptions = payload.payload.loop_descrpition;
                            }

                        }
                    }
                    // Cleared whether or not the body was usable. A failed status therefore does
                    // not force another fetch in refreshVerifyState's last branch.
                    PrefsUtils.putBoolean(getActivity().getApplicationContext(), "authfragment_need_reload", false);
                    // Starts rolling only when refreshing is false and no thread is alive. If
                    // RefreshRunnable is still running, it starts AutoRollRunnable itself when it
                    // finishes.
                    if (!refreshing && (refreshThread == null || !refreshThread.isAlive())) {
                        refreshThread = new Thread(new AutoRollRunnable());
                        refreshing = true;
                        refreshThread.start();
                    }
                }

                @Override
                public void onFailure(Call<CreditStatusPayload> call, Throwable t) {
                    super.onFailure(call, t);
                    if (getActivity() == null) {
                        return;
                    }
                    // A failed call also clears the flag, so a recent-pause refresh does not retry
                    // it.
                    PrefsUtils.putBoolean(getActivity().getApplicationContext(), "authfragment_need_reload", false);
                }
            });
        }
    }

    /**
     * Chooses between placeholders, fetching and redrawing. When logged out it shows placeholders
     * and plain icons and resets lastPauseTime. When logged in it uses placeholders only while no
     * data is held, then decides by lastPauseTime: 0 fetches after 1000 ms, any state 2 runs
     * RefreshRunnable, a pause over 30 s ago fetches now, and otherwise the reload flag decides.
     */
    private void refreshVerifyState() {
        if (TextUtils.isEmpty(PrefsUtils.getString(getActivity().getApplicationContext(), "cbtk", ""))) {
            lastPauseTime = 0L;
            // Placeholder state 1 is set for all six items and all three statuses.
            infoStatus = new int[]{
                1, 1, 1, 1, 1, 1
            };
            verifyStatus = new int[]{
                1,1,1
            };
            // Default descriptions are filled in only when none exist, so descriptions from an
            // earlier fetch are kept even after logout.
            if (verifyDescriptions == null) {
                verifyDescriptions = new JSONObject();
                try {
                    verifyDescriptions.put("jdVerified", "有38%的用户通过京东认证成功获得借款");
                    verifyDescriptions.put("alipayVerified", "有65%的用户通过支付宝认证成功获得借款");
                    verifyDescriptions.put("qqVerified","有82%的用户通过QQ认证成功获得借款");
                    verifyDescriptions.put("weiXinVerified", "有56%的用户通过微信认证成功获得借款");
                    verifyDescriptions.put("xueXinVerified", "有42%的用户通过学信认证成功获得借款");
                    verifyDescriptions.put("questionVerified", "有37%的用户通过问卷认证成功获得借款");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Icons and label colours are set straight to the unverified look, with normal-state
            // images and subtitle colour.
            loopView.setImageInfoList(infoStatus, verifyDescriptions);
            personInfoIcon.setBackgroundResource(R.drawable.personal_no_auth);
            idCardIcon.setBackgroundResource(R.drawable.icon_upidcard_info);
            teleCreditIcon.setBackgroundResource(R.drawable.icon_telecredit);
            personInfoText.setTextColor(getResources().getColor(R.color.subtitle_color));
            teleCreditText.setTextColor(getResources().getColor(R.color.subtitle_color));
            idCardText.setTextColor(getResources().getColor(R.color.subtitle_color));
        } else {
            // Placeholders are used only until the first fetch fills verifyStatus. After that, the
            // last fetched data is kept and redrawn.
            if (verifyStatus == null) {
                infoStatus = new int[]{
                    1, 1, 1, 1, 1, 1
                };
                verifyStatus = new int[]{
                    1, 1, 1
                };
                if (verifyDescriptions == null) {
                    verifyDescriptions = new JSONObject();
                    try {
                        verifyDescriptions.put("jdVerified", "有38%的用户通过京东认证成功获得借款");
                        verifyDescriptions.put("alipayVerified", "有65%的用户通过支付宝认证成功获得借款");
                        verifyDescriptions.put("qqVerified", "有82%的用户通过QQ认证成功获得借款");
                        verifyDescriptions.put("weiXinVerified", "有56%的用户通过微信认证成功获得借款");
                        verifyDescriptions.put("xueXinVerified", "有42%的用户通过学信认证成功获得借款");
                        verifyDescriptions.put("questionVerified", "有37%的用户通过问卷认证成功获得借款");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                loopView.setImageInfoList(infoStatus, verifyDescriptions);
                personInfoIcon.setBackgroundResource(R.drawable.personal_no_auth);
                idCardIcon.setBackgroundResource(R.drawable.icon_upidcard_info);
                teleCreditIcon.setBackgroundResource(R.drawable.icon_telecredit);
                personInfoText.setTextColor(getResources().getColor(R.color.subtitle_color));
                teleCreditText.setTextColor(getResources().getColor(R.color.subtitle_color));
                idCardText.setTextColor(getResources().getColor(R.color.subtitle_color));
            }

            //判断是否已有刷新线程
            if (lastPauseTime == 0) {
                // The placeholder step above guarantees verifyStatus is set, so the delayed run
                // fetches only while lastPauseTime is still 0. A pause within that second sets it
                // and skips the fetch.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (verifyStatus == null || lastPauseTime == 0) {
                            lastPauseTime = 0;
                            // lastPauseTime is already 0 when this is reached, so the assignment
                            // does not change it.
                            fetchCreditStatus();
                        }
                    }
                }, 1000);
            } else if (hasAnyVerified()) {
                // A thread that is still alive is left running. A new RefreshRunnable starts only
                // when there is no thread or the old one has ended.
                if (refreshThread == null) {
                    refreshing = true;
                    refreshThread = new Thread(new RefreshRunnable());
                    refreshThread.start();
                } else {
                    if (!refreshThread.isAlive()) {
                        refreshThread.interrupt();
                        refreshing = true;
                        refreshThread = new Thread(new RefreshRunnable());
                        refreshThread.start();
                    }
                }
            } else if (System.currentTimeMillis() - lastPauseTime > 30000) {
                // Example: a pause 45 s ago gives 45000 ms, which is more than 30000, so the
                // status is fetched now.
                fetchCreditStatus();
            } else {
                // After a recent pause, a fetch happens only if the reload flag is set, for
                // example by onClick. Otherwise a new AutoRollRunnable thread is started with the
                // data already held.
                if (PrefsUtils.getBoolean(getActivity().getApplicationContext(), "authfragment_need_reload", true)) {
                    fetchCreditStatus();
                } else {
                    refreshThread = new Thread(new AutoRollRunnable());
                    refreshThread.start();
                }
            }
        }
    }

    /**
     * When logged in, each icon opens its own screen; otherwise it opens the login screen. The
     * ID-card and telecredit icons also set the reload flag, so a quick return fetches unless some
     * item is already in state 2. The personal-info icon does not set it.
     */
    @Override
    public void onClick(View v) {
        Intent i;
        Bundle bundle = new Bundle();

        switch (v.getId()) {
            case R.id.idcard_icon:
                if (!TextUtils.isEmpty(PrefsUtils.getString(getActivity().getApplicationContext(), "cbtk", ""))) {
                    PrefsUtils.putBoolean(getActivity().getApplicationContext(), "authfragment_need_reload", true);
                    bundle.putString("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost) + ApiUtils.buildUrl("#/user/idCard/none", getActivity()));
                    bundle.putString("web_activity_title", getString(R.string.idcard_authorization));
                    i = new Intent(getActivity(), WebViewActivity.class);
                } else {
                    i = new Intent(getActivity(), NoPwdLoginActivity.class);
                }
                break;
            case R.id.personinfo_icon:
                if (!TextUtils.isEmpty(PrefsUtils.getString(getActivity(), "cbtk", ""))) {
                    i = new Intent(getActivity(), PersonInfoActivity.class);
                } else {
                    i = new Intent(getActivity(), NoPwdLoginActivity.class);
                }
                break;
            case R.id.telecredit_icon:
                if (!TextUtils.isEmpty(PrefsUtils.getString(getActivity().getApplicationContext(), "cbtk", ""))) {
                    PrefsUtils.putBoolean(getActivity().getApplicationContext(), "authfragment_need_reload", true);
                    bundle.putString("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost) + ApiUtils.buildUrl("#/user/teleCredit/none", getActivity()));
                    bundle.putString("web_activity_title", getString(R.string.telecredit));
                    i = new Intent(getActivity(), WebViewActivity.class);
                } else {
                    i = new Intent(getActivity(), NoPwdLoginActivity.class);
                }
                break;
            default:
                i = null;
        }
        if (i != null) {
            i.putExtras(bundle);
            // Request code 1 is used for every target. onActivityResult redraws on RESULT_OK
            // whatever the code.
            startActivityForResult(i, 1);
        }
    }

    /**
     * Records the pause time only while logged in, then stops any alive thread. Clearing
     * refreshing ends its loop, interrupt wakes it from sleep, and dropping the reference lets the
     * next refresh start a new one.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!TextUtils.isEmpty(PrefsUtils.getString(getActivity().getApplicationContext(), "cbtk", ""))) {
            lastPauseTime = System.currentTimeMillis();
        } else {
            lastPauseTime = 0;
        }
        if (refreshThread != null && refreshThread.isAlive()) {
            refreshing = false;
            refreshThread.interrupt();
            refreshThread = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("","onActivityResult");
        getActivity();
        if (resultCode == Activity.RESULT_OK) {
            refreshVerifyState();
        }
    }

    /**
     * Redraws on every other 1500 ms tick: idx 0, 2 and 4 draw, after 1.5, 4.5 and 7.5 s. It stops
     * once idx reaches 6, at about 9 s, then sets refreshing again and starts AutoRollRunnable. An
     * interrupt during a sleep clears refreshing and skips that hand-off.
     */
    class RefreshRunnable implements Runnable {

        @Override
        public void run() {
            try {
                int idx = 0;
                while (refreshing) {
                    Thread.sleep(1500);
                    if (idx % 2 == 0) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // AUTHED and AUTHING get normal text colour; AUTH_FAIL and
                                // anything else get subtitle colour. The ID card shows its
                                // verified image for both AUTHED and AUTHING. Personal info shares
                                // its in-progress image between AUTHING and AUTH_FAIL. Telecredit
                                // has separate images for AUTHED and AUTHING.
                                if (infoStatus != null) {
                                    loopView.setImageInfoList(infoStatus, verifyDescriptions);
                                    if (verifyStatus[0] == AppConfig.AUTHED) {
                                        idCardIcon.setBackgroundResource(R.drawable.icon_idcard_authed);
                                        idCardText.setTextColor(getResources().getColor(R.color.text_color));
                                    } else if (verifyStatus[0] == AppConfig.AUTHING) {
                                        idCardIcon.setBackgroundResource(R.drawable.icon_idcard_authed);
                                        idCardText.setTextColor(getResources().getColor(R.color.text_color));
                                    } else if (verifyStatus[0] == AppConfig.AUTH_FAIL) {
                                        idCardIcon.setBackgroundResource(R.drawable.icon_upidcard_info);
                                        idCardText.setTextColor(getResources().getColor(R.color.subtitle_color));
                                    } else {
                                        idCardIcon.setBackgroundResource(R.drawable.icon_upidcard_info);
                                        idCardText.setTextColor(getResources().getColor(R.color.subtitle_color));
                                    }
                                    if(verifyStatus[1]==AppConfig.AUTHED){
                                        personInfoIcon.setBackgroundResource(R.drawable.personal_auth);
                                        personInfoText.setTextColor(getResources().getColor(R.color.text_color));
                                    }
                                    else if(verifyStatus[1]==AppConfig.AUTHING){
                                        personInfoIcon.setBackgroundResource(R.drawable.personal_authing);
                                        personInfoText.setTextColor(getResources().getColor(R.color.text_color));
                                    }
                                    else if(verifyStatus[1]==AppConfig.AUTH_FAIL){
                                        personInfoIcon.setBackgroundResource(R.drawable.personal_authing);
                                        personInfoText.setTextColor(getResources().getColor(R.color.subtitle_color));
                                    }
                                    else{
                                        personInfoIcon.setBackgroundResource(R.drawable.personal_no_auth);
                                        personInfoText.setTextColor(getResources().getColor(R.color.subtitle_color));
                                    }
                                    if (verifyStatus[2] == AppConfig.AUTHED) {
                                        teleCreditIcon.setBackgroundResource(R.drawable.icon_telecredit_authed);
                                        teleCreditText.setTextColor(getResources().getColor(R.color.text_color));
                                    } else if (verifyStatus[2] == AppConfig.AUTHING) {
                                        teleCreditIcon.setBackgroundResource(R.drawable.icon_teleccredit_authing);
                                        teleCreditText.setTextColor(getResources().getColor(R.color.text_color));
                                    } else if (verifyStatus[2] == AppConfig.AUTH_FAIL) {
                                        teleCreditIcon.setBackgroundResource(R.drawable.icon_telecredit);
                                        teleCreditText.setTextColor(getResources().getColor(R.color.subtitle_color));
                                    } else {
                                        teleCreditIcon.setBackgroundResource(R.drawable.icon_telecredit);
                                        teleCreditText.setTextColor(getResources().getColor(R.color.subtitle_color));
                                    }
                                }

                            }
                        });
                    }
                    ++idx;
                    if (idx >= 6) {
                        refreshing = false;
                        break;
                    }
                }
                // The field is replaced from inside the ending thread, so it now names the rolling
                // thread that onPause will stop.
                refreshThread = new Thread(new AutoRollRunnable());
                refreshing = true;
                refreshThread.start();
            } catch (InterruptedException e) {
                refreshing = false;
            }
        }
    }

    /**
     * Redraws once a second for as long as refreshing stays true, giving the LoopView the current
     * arrays each time. The check after the sleep skips a final redraw when refreshing was cleared
     * during the sleep. A detached fragment skips the redraw but keeps looping.
     */
    class AutoRollRunnable implements Runnable {
        public void run() {
            try {
                while (refreshing) {
                    Thread.sleep(1000);
                    if (!refreshing) break;
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Applies the same state-to-icon mapping as RefreshRunnable.
                                if (infoStatus != null) {
                                    loopView.setImageInfoList(infoStatus, verifyDescriptions );
                                    if (verifyStatus[0] == AppConfig.AUTHED) {
                                        idCardIcon.setBackgroundResource(R.drawable.icon_idcard_authed);
                                        idCardText.setTextColor(getResources().getColor(R.color.text_color));
                                    } else if (verifyStatus[0] == AppConfig.AUTHING) {
                                        idCardIcon.setBackgroundResource(R.drawable.icon_idcard_authed);
                                        idCardText.setTextColor(getResources().getColor(R.color.text_color));
                                    } else if (verifyStatus[0] == AppConfig.AUTH_FAIL) {
                                        idCardIcon.setBackgroundResource(R.drawable.icon_upidcard_info);
                                        idCardText.setTextColor(getResources().getColor(R.color.subtitle_color));
                                    } else {
                                        idCardIcon.setBackgroundResource(R.drawable.icon_upidcard_info);
                                        idCardText.setTextColor(getResources().getColor(R.color.subtitle_color));
                                    }
                                    if(verifyStatus[1]==AppConfig.AUTHED){
                                        personInfoIcon.setBackgroundResource(R.drawable.personal_auth);
                                        personInfoText.setTextColor(getResources().getColor(R.color.text_color));
                                    }
                                    else if(verifyStatus[1]==AppConfig.AUTHING){
                                        personInfoIcon.setBackgroundResource(R.drawable.personal_authing);
                                        personInfoText.setTextColor(getResources().getColor(R.color.text_color));
                                    }
                                    else if(verifyStatus[1]==AppConfig.AUTH_FAIL){
                                        personInfoIcon.setBackgroundResource(R.drawable.personal_authing);
                                        personInfoText.setTextColor(getResources().getColor(R.color.subtitle_color));
                                    }
                                    else{
                                        personInfoIcon.setBackgroundResource(R.drawable.personal_no_auth);
                                        personInfoText.setTextColor(getResources().getColor(R.color.subtitle_color));
                                    }
                                    if (verifyStatus[2] == AppConfig.AUTHED) {
                                        teleCreditIcon.setBackgroundResource(R.drawable.icon_telecredit_authed);
                                        teleCreditText.setTextColor(getResources().getColor(R.color.text_color));
                                    } else if (verifyStatus[2] == AppConfig.AUTHING) {
                                        teleCreditIcon.setBackgroundResource(R.drawable.icon_teleccredit_authing);
                                        teleCreditText.setTextColor(getResources().getColor(R.color.text_color));
                                    } else if (verifyStatus[2] == AppConfig.AUTH_FAIL) {
                                        teleCreditIcon.setBackgroundResource(R.drawable.icon_telecredit);
                                        teleCreditText.setTextColor(getResources().getColor(R.color.subtitle_color));
                                    } else {
                                        teleCreditIcon.setBackgroundResource(R.drawable.icon_telecredit);
                                        teleCreditText.setTextColor(getResources().getColor(R.color.subtitle_color));
                                    }
                                }

                            }
                        });
                    }
                }
            } catch (InterruptedException e) {
                // interrupted when the fragment pauses
            }
        }

    }

}
