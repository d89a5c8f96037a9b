package com.evlemex.android.swhj;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.evlemex.android.swhj.dto.BcLoanInfoResponse;
import com.evlemex.android.swhj.dto.SwhjLoanInfoResponse;
import com.evlemex.android.swhj.fragment.ChooseMoneyFragment;
import com.evlemex.android.swhj.fragment.FqFragment;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PrefsUtils;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Loads the loan info, then hosts the choice fragment: FqFragment for the "fq" extra, else
 * ChooseMoneyFragment. The fragments read the loan info from the fields below.
 */
public class ChooseActivity extends UmengActivity {

    public SwhjLoanInfoResponse swhjLoanInfo;
    public SwhjLoanInfoResponse loanInfo;
    public SwhjLoanInfoResponse loanInfoResponse;
    public BcLoanInfoResponse bcLoanInfo;

    private boolean fq;

    @Override
    void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_choose);
        fq = getIntent().getBooleanExtra("fq", false);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((TextView) findViewById(R.id.title)).setText(fq ? "小分期" : "十万火急");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    void initData() {
        if (!AppUtils.isNetworkAvailable(context)) {
            DialogUtils.showDialog(context, "", "网络不可用", "确定", "", 0, 0, false, null, null);
            return;
        }
        DialogUtils.showLoading(context, "加载中...");
        AppUtils.createApi(String.format(AppConfig.urlFormat, AppConfig.apiHost), PrefsUtils.getString(context, "cbtk", ""))
                .getLoanInfo().enqueue(new CookieCallBack<SwhjLoanInfoResponse>(context) {
            @Override
            public void onResponse(Call<SwhjLoanInfoResponse> call, Response<SwhjLoanInfoResponse> response) {
                super.onResponse(call, response);
                DialogUtils.dismissLoading();
                if (response.body() == null || isFinishing()) {
                    return;
                }
                swhjLoanInfo = loanInfo = loanInfoResponse = response.body();
                Fragment fragment = fq ? new FqFragment() : new ChooseMoneyFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
            }

            @Override
            public void onFailure(Call<SwhjLoanInfoResponse> call, Throwable t) {
                DialogUtils.dismissLoading();
                super.onFailure(call, t);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
