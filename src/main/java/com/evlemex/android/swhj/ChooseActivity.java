package com.evlemex.android.swhj;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.evlemex.android.swhj.dto.BcLoanInfoResponse;
import com.evlemex.android.swhj.dto.SwhjLoanInfoResponse;
import com.evlemex.android.swhj.fragment.BcFragment;
import com.evlemex.android.swhj.fragment.ChooseMoneyFragment;
import com.evlemex.android.swhj.fragment.FqFragment;
import com.evlemex.android.swhj.utils.ApiUtils;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PrefsUtils;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Loads the loan info, then hosts the choice fragment: FqFragment for the "fq" extra, BcFragment
 * for the "bc" extra (once its own info is in), else ChooseMoneyFragment. The fragments read the
 * loan info from the fields below.
 */
public class ChooseActivity extends UmengActivity {

    public SwhjLoanInfoResponse swhjLoanInfo;
    public SwhjLoanInfoResponse loanInfo;
    public SwhjLoanInfoResponse loanInfoResponse;
    public BcLoanInfoResponse bcLoanInfo;

    private boolean fq;
    private boolean bc;

    @Override
    void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_choose);
        fq = getIntent().getBooleanExtra("fq", false);
        bc = getIntent().getBooleanExtra("bc", false);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((TextView) findViewById(R.id.title)).setText(fq ? "小分期" : bc ? "黑卡" : "十万火急");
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
                if (bc) {
                    loadBcLoanInfo();
                } else {
                    show(fq ? new FqFragment() : new ChooseMoneyFragment());
                }
            }

            @Override
            public void onFailure(Call<SwhjLoanInfoResponse> call, Throwable t) {
                DialogUtils.dismissLoading();
                super.onFailure(call, t);
            }
        });
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    private void loadBcLoanInfo() {
        ApiUtils.createBankCardService(String.format(AppConfig.urlFormat, AppConfig.apiHost), PrefsUtils.getString(context, "cbtk", ""))
                .getBcLoanInfo().enqueue(new CookieCallBack<BcLoanInfoResponse>(context) {
            @Override
            public void onResponse(Call<BcLoanInfoResponse> call, Response<BcLoanInfoResponse> response) {
                super.onResponse(call, response);
                if (response.body() != null && !isFinishing()) {
                    bcLoanInfo = response.body();
                    show(new BcFragment());
                }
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
