/*
 * Settings screen that offers logout and, when the caller asks for it, a change-phone entry.
 * Logout goes through a confirm dialog that clears the push alias, starts the login screen and
 * then has a worker thread post a delayed message. The Handler receives that message, clears the
 * stored login state, returns RESULT_OK and finishes this activity. The change-phone entry asks
 * the server for the current step and opens the matching screen.
 */
package com.evlemex.android.swhj;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.evlemex.android.swhj.callback.ActionCallback;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.DialogUtils;

import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Response;

public class SettingActivity extends UmengActivity {

    /**
     * Created as a field initializer, so it is bound to the main thread's looper. Any message,
     * whatever its code, ends the session and closes the screen with RESULT_OK.
     */
    Handler handler = new Handler() {
        @Override
        //当有消息发送出来的时候就执行Handler的这个方法
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AppUtils.clearLoginState(context);
            setResult(RESULT_OK);
            finish();
        }
    };

    @Override
    void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((TextView)findViewById(R.id.title)).setText("设置");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog has an empty title and uses the logout strings for its message and
                // confirm button. The confirm action logs out, and the cancel action does nothing.
                DialogUtils.showConfirmDialog(context, "", getResources().getString(R.string.logout_title), getResources().getString(R.string.logout_exit), getResources().getString(R.string.cancel), 0, 0, false, new ActionCallback() {
                    @Override
                    public void execute() {
                        try {
                            // On logout the push alias is cleared with an empty string. Callback code 0
                            // means the alias was accepted, and only that is logged. A thrown
                            // exception is only logged, so logout carries on.
                            JPushInterface.setAlias(context.getApplicationContext(), "", new TagAliasCallback() {
                                @Override
                                public void gotResult(int i, String s, Set<String> set) {
                                    if (i == 0) {
                                        Log.i("logout", "set alias to null successed ");
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Log.e(tag, "jpush bug : " + e.getMessage());
                        }
                        // The login screen is started before this activity closes, so the user
                        // lands on it rather than on whatever was underneath.
                        Intent loginPage = new Intent(context, LoginActivity.class);
                        context.startActivity(loginPage);
                        // The thread only schedules message 1 on the main-thread handler for 200
                        // ms later. Clearing login state and finishing then happen on the main
                        // thread after the login activity has been launched.
                        Thread li = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handler.sendEmptyMessageDelayed(1, 200);
                            }
                        });
                        li.start();
                    }
                }, new ActionCallback() {
                    @Override
                    public void execute() {

                    }
                });
            }
        });

        // The change-phone row is hidden unless the caller passed showChangePhone as true. Its
        // click listener is attached in both cases.
        boolean changPhone = getIntent().getBooleanExtra("showChangePhone", false);
        if (!changPhone) {
            findViewById(R.id.changePhoneLayout).setVisibility(View.GONE);
        }
        findViewById(R.id.changePhoneLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkChangePhoneStep();
            }
        });
    }

    /**
     * Shows a loading dialog, fetches the current change-phone step and dismisses the dialog on
     * either response or failure.
     */
    void checkChangePhoneStep() {
        DialogUtils.showLoading(context, "获取中...");
        AppUtils.createApi(String.format(AppConfig.urlFormat, AppConfig.apiHost)).getChangePhoneStep().enqueue(new CookieCallBack<Map<String, Object>>(context) {
            @Override
            public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                super.onResponse(call, response);
                DialogUtils.dismissLoading();
                // A null body, such as from an error response, leaves the user on this screen with
                // no navigation.
                Map<String, Object> result = response.body();
                if (result != null) {
                    String step = (String)result.get("step");
                    if (!TextUtils.isEmpty(step)) {
                        // The step string picks the screen: phoneCert, confirmPhone and timeline
                        // each pass the phone on, and result also passes isSuccess and msg as the
                        // result and tip extras. A non-empty step not in this list opens nothing.
                        if ("phoneCert".equals(step)) {
                            Intent intent = new Intent(context, ChangePhoneStepOneActivity.class);
                            intent.putExtra("phone", (String)result.get("phone"));
                            startActivity(intent);
                        } else if ("result".equals(step)) {
                            Intent intent = new Intent(context, ChangePhoneResult.class);
                            intent.putExtra("phone", (String)result.get("phone"));
                            intent.putExtra("result", (Boolean) result.get("isSuccess"));
                            intent.putExtra("tip", (String) result.get("msg"));
                            startActivity(intent);
                        } else if ("confirmPhone".equals(step)) {
                            Intent intent = new Intent(context, ChangePhoneActivity.class);
                            intent.putExtra("phone", (String)result.get("phone"));
                            startActivity(intent);
                        } else if ("timeline".equals(step)) {
                            Intent intent = new Intent(context, ChangePhoneTimeLineActivity.class);
                            intent.putExtra("phone", (String)result.get("phone"));
                            startActivity(intent);
                        }
                    } else {
                        // A missing or empty step starts the change-phone flow from the beginning,
                        // without a phone extra.
                        Intent intent = new Intent(context, ChangePhoneActivity.class);
                        context.startActivity(intent);
                    }
                }
            }

            @Override
            public void onFailure(Call<Map<String, Object>> call, Throwable t) {
                super.onFailure(call, t);
                DialogUtils.dismissLoading();
            }
        });
    }

    @Override
    void initData() {

    }

    @Override
    void initAdapter() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Going back up only closes the screen and leaves login state as it is.
                finish();

                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
