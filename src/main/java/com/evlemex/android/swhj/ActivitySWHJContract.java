/*
 * Shows the details of one loan record passed in through the launching intent and lets the user
 * cancel the loan or open its contract. initContent binds the views, fills each field from the
 * record's loan and colors the status from its status code. It then shows or hides the cancel and
 * contract actions based on the cancellable flag and the fund time. Cancelling goes through a
 * confirm dialog into requestCancel, which posts the refId to the API and, on a SUCCESS status,
 * returns RESULT_OK and closes. With no record in the intent, every field and action keeps its
 * layout default.
 */
package com.evlemex.android.swhj;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evlemex.android.swhj.callback.ActionCallback;
import com.evlemex.android.swhj.dto.BasicResponse;
import com.evlemex.android.swhj.dto.LoanRecordRes;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PrefsUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Response;

public class ActivitySWHJContract extends UmengActivity {

    @BindView(R.id.loanNum)
    TextView loanNum;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.tvMoney)
    TextView tvMoney;
    @BindView(R.id.tvDays)
    TextView tvDays;
    @BindView(R.id.tvApplyTime)
    TextView tvApplyTime;
    @BindView(R.id.tvFundTime)
    TextView tvFundTime;
    @BindView(R.id.tvRepayDueDate)
    TextView tvRepayDueDate;
    @BindView(R.id.tvReallyDueDate)
    TextView tvReallyDueDate;
    @BindView(R.id.tvPremiumProcessFee)
    TextView tvPremiumProcessFee;
    @BindView(R.id.tvServiceFee)
    TextView tvServiceFee;
    @BindView(R.id.tvInterest)
    TextView tvInterest;
    @BindView(R.id.tvDiscountFee)
    TextView tvDiscountFee;
    @BindView(R.id.tvTotalRepay)
    TextView tvTotalRepay;
    @BindView(R.id.tvStatus)
    TextView tvStatus;
    @BindView(R.id.lookContract)
    LinearLayout lookContract;
    @BindView(R.id.cancelLoan)
    RelativeLayout cancelLoan;
    /**
     * Loan record from the intent extra "loanRecordRes", or null when absent. The click handlers
     * read it long after initContent, so it must stay set for the activity's lifetime.
     */
    LoanRecordRes loanRecord;

    @Override
    void checkPermissions() {

    }

    @Override
    void onPostInit() {

    }

    @Override
    void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_swhj_loandetail);
        ButterKnife.bind(this);
        // The title view is looked up by id rather than bound, and the toolbar's own title is
        // blanked so that only this view's text shows as the heading.
        TextView title = ((TextView) findViewById(R.id.title));
        toolbar.setTitle("");
        title.setText("我的借款");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loanRecord = (LoanRecordRes) getIntent().getSerializableExtra("loanRecordRes");
        if (loanRecord != null) {
            // One pattern serves every date field. Each date getter goes straight into new
            // Date(long), so each value is treated as epoch milliseconds.
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");

            // The apply time prefers the submitted time, falls back to the creation time, and
            // shows "---" when both are null. For example, a null submitted time with a set
            // creation time shows the creation date.
            if(loanRecord.getLoan().getSubmittedTime()!=null){
                tvApplyTime.setText(sf.format(new Date(loanRecord.getLoan().getSubmittedTime())));
            }else if (loanRecord.getLoan().getCreated() != null) {
                String time = sf.format(new Date(loanRecord.getLoan().getCreated()));
                tvApplyTime.setText(time);
            } else {
                tvApplyTime.setText("---");
            }

            loanNum.setText(loanRecord.getLoan().getRefId());
            // Amounts and days are appended as they are, in Java's default string form, with no
            // rounding or grouping.
            tvMoney.setText(loanRecord.getLoan().getAmount() + "元");
            tvDays.setText(loanRecord.getLoan().getDays() + "天");
            if (loanRecord.getLoan().getFundTime() != null) {
                tvFundTime.setText(sf.format(new Date(loanRecord.getLoan().getFundTime())));
            } else {
                tvFundTime.setText("---");
            }
            if (loanRecord.getLoan().getDueDate() != null) {
                tvRepayDueDate.setText(sf.format(new Date(loanRecord.getLoan().getDueDate())));
            } else {
                tvRepayDueDate.setText("---");
            }

            if (loanRecord.getLoan().getPayoffTime() != null) {
                tvReallyDueDate.setText(sf.format(new Date(loanRecord.getLoan().getPayoffTime())));
            } else {
                tvReallyDueDate.setText("---");
            }

            tvPremiumProcessFee.setText(loanRecord.getLoan().getPremiumProcessFee() + "元");
            tvServiceFee.setText(loanRecord.getLoan().getServiceFee() + "元");

            tvInterest.setText(loanRecord.getLoan().getInterest() + "元");
            if (loanRecord.getLoan().getCoupon() != null) {
                // The coupon is a map, and only its "amount" entry is shown, cut to whole units by
                // intValue. A value such as 9.9 therefore shows as 9元.
                tvDiscountFee.setText(loanRecord.getLoan().getCoupon().get("amount").intValue() + "元");
            } else {
                tvDiscountFee.setText("---");
            }
            // The total is computed here as principal plus total fee rather than read from the
            // record. For example, 1000 and 150 give 1150元. Interest and the two fees shown above
            // are not added in separately.
            tvTotalRepay.setText((loanRecord.getLoan().getAmount() + loanRecord.getLoan().getTotalFee()) + "元");
            // The text comes from the server's description, while the color below is chosen from
            // the status code. In-progress codes use the primary color, closed ones grey and
            // repayment-stage ones orange. A code outside all three lists keeps the layout's text
            // color. The literals are on the left of equalsIgnoreCase, so a null code simply
            // matches nothing.
            tvStatus.setText(loanRecord.getLoan().getStatusDesc());
            // [ "Pending", "New", "Submitted", "NeedMoreInfo", "Approved", "Confirmed", "Funding" ];
            if ("Pending".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    || "New".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    || "Submitted".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    || "NeedMoreInfo".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    || "Approved".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    || "Confirmed".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    || "Funding".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())) {
                tvStatus.setTextColor(getResources().getColor(R.color.colorPrimary));
            } else if ("Canceled".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    || "Rejected".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    || "PaidOff".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    || "RepaySuccess".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())) {
                tvStatus.setTextColor(Color.parseColor("#666666"));
            } else if ("WaitInterest".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    || "ReschedulePayment".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    || "InterestPaidOff".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    || "RepayFailed".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    || "Funded".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    || "ContinueLend".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    || "InstallRepaySuccess".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    || "OverDue".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())) {
                tvStatus.setTextColor(Color.parseColor("#FF6F00"));
            }
        }
        // This separate guard keeps the action wiring below from ever running without a record.
        if (loanRecord == null) {
            return;
        }
        // The cancel action exists only for cancellable loans. The dialog's confirm callback sends
        // the loan refId to requestCancel, and the second callback is null, so dismissing the
        // dialog does nothing.
        if (loanRecord.getLoan().isCancellable()) {
            cancelLoan.setVisibility(View.VISIBLE);
            cancelLoan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.showConfirmDialog(context, "确定要取消这次借款申请吗?", "确定", "取消",
                            0, 0, false, new ActionCallback() {
                                @Override
                                public void onConfirm() {
                                    requestCancel(loanRecord.getLoan().getRefId());
                                }
                            }, null);
                }
            });
        } else {
            cancelLoan.setVisibility(View.GONE);
        }
        // The contract link appears only once the loan has a fund time. There is no else branch,
        // so an unfunded loan leaves lookContract as the layout sets it.
        if (loanRecord.getLoan().getFundTime() != null) {
            lookContract.setVisibility(View.VISIBLE);
            lookContract.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, WebViewActivity.class);
                    Bundle args = new Bundle();
                    // The link is the formatted API host followed by the contract route for this
                    // refId, with the common parameters appended by AppUtils.
                    args.putString("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost) +
                            AppUtils.appendCommonParams("/#/loan/contracts/" + loanRecord.getLoan().getRefId(), context));
                    args.putString("web_activity_title", "速借合同");
                    args.putBoolean("contractBack", true);
                    i.putExtras(args);
                    startActivity(i);
                }
            });
        }
        // If both actions are present, paddingView is turned on. If neither is present, the whole
        // bottomLayout is hidden. If exactly one is present, both views are left as laid out.
        if (loanRecord.getLoan().getFundTime() != null && loanRecord.getLoan().isCancellable()) {
            findViewById(R.id.paddingView).setVisibility(View.VISIBLE);
        } else if (loanRecord.getLoan().getFundTime() == null && !loanRecord.getLoan().isCancellable()) {
            findViewById(R.id.bottomLayout).setVisibility(View.GONE);
        }
    }

    /**
     * Shows a loading dialog, then cancels through an API service built from the formatted host
     * and the stored "cbtk" token, which is empty when missing. Both callbacks dismiss the loading
     * dialog. Only a non-null body with status SUCCESS shows a toast, sets RESULT_OK and finishes.
     * Any other answer leaves the screen open, handled only by CookieCallBack's own methods.
     */
    void requestCancel(String loanID) {
        DialogUtils.showLoading(context, "提交中...");
        AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost),
                PrefsUtils.getString(context.getApplicationContext(), "cbtk", ""))
                .cancelLoan(loanID)
                .enqueue(new CookieCallBack<BasicResponse>(context) {
                    @Override
                    public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                        // The superclass handling runs first, before the body is read.
                        super.onResponse(call, response);
                        BasicResponse loginbasicResponse = response.body();
                        DialogUtils.dismissLoading();
                        if (loginbasicResponse != null) {
                            if (loginbasicResponse.getStatus().equalsIgnoreCase("SUCCESS")) {
                                if (!TextUtils.isEmpty(loginbasicResponse.getMsg())) {
                                    // The server's message is preferred, and the fixed success
                                    // text is used only when that message is null or empty.
                                    showToast(loginbasicResponse.getMsg());
                                } else {
                                    showToast("取消成功!");
                                }
                                // RESULT_OK lets the launching activity see that the cancel went
                                // through.
                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BasicResponse> call, Throwable t) {
                        super.onFailure(call, t);
                        DialogUtils.dismissLoading();
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the screen, and the superclass handler still runs afterwards.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
