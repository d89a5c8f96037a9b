/*
 * Shows one loan's details from a LoanRecordRes passed in the launching intent: dates, fees,
 * coupon, a status colored by group, and an installment table. The table is four vertical column
 * layouts, and each installment appends one text view to every column so the rows line up across
 * them. When the loan is cancellable, a confirmation dialog leads to cancelLoan, which posts to
 * the server and closes the page with RESULT_OK on success. When the loan has a fund time, a
 * contract link opens a web view. Nothing is refreshed after creation, because onPageResume and
 * onPagePause do nothing.
 */
package com.evlemex.android.swhj;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class ActivityFQContract extends UmengActivity {

    Toolbar toolbar;
    LinearLayout lookContractLayout;
    RelativeLayout cancelLoanLayout;
    LinearLayout repayPeriodsLayout, repayDayLayout, repayNumLayout, repayStatusLayout;
    TextView applyTimeTv, loanNumTv, moneyTv, premiumProcessFeeTv, serviceFeeTv, interestTv, discountFeeTv, nextDueDateTv, repayNumTv, statusTv;
    /**
     * Read once from the "loanRecordRes" extra; when the extra is missing it is null and every
     * view keeps its layout default.
     */
    LoanRecordRes loanRecord;

    @Override
    void onPageCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fq_loandetail);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView titleTv = (TextView) findViewById(R.id.title);
        toolbar.setTitle("");
        titleTv.setText("我的借款");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        cancelLoanLayout = (RelativeLayout) findViewById(R.id.cancelLoan);
        repayPeriodsLayout = (LinearLayout) findViewById(R.id.repayPeriodsLayout);
        repayDayLayout = (LinearLayout) findViewById(R.id.repayDayLayout);
        repayNumLayout = (LinearLayout) findViewById(R.id.repayNumLayout);
        repayStatusLayout = (LinearLayout) findViewById(R.id.repayStatusLayout);
        applyTimeTv = (TextView) findViewById(R.id.tvApplyTime);
        loanNumTv = (TextView) findViewById(R.id.loanNum);
        moneyTv = (TextView) findViewById(R.id.tvMoney);
        premiumProcessFeeTv = (TextView) findViewById(R.id.tvPremiumProcessFee);
        serviceFeeTv = (TextView) findViewById(R.id.tvServiceFee);
        interestTv = (TextView) findViewById(R.id.tvInterest);
        discountFeeTv = (TextView) findViewById(R.id.tvDiscountFee);
        nextDueDateTv = (TextView) findViewById(R.id.tvNextDueDate);
        repayNumTv = (TextView) findViewById(R.id.tvRepayNum);
        statusTv = (TextView) findViewById(R.id.tvStatus);
        lookContractLayout = (LinearLayout) findViewById(R.id.lookContract);

        loanRecord = (LoanRecordRes) getIntent().getSerializableExtra("loanRecordRes");
        if (loanRecord != null) {

            // One day-only formatter in year-month-day order is reused for the creation date, the
            // installment dates and the next due date; created and repayment values become Dates
            // as epoch milliseconds.
            SimpleDateFormat dateByDayFormat = new SimpleDateFormat("yyyy-MM-dd");
            if (loanRecord.getLoan().getCreated() != null) {
                String dateString = dateByDayFormat.format(new Date(loanRecord.getLoan().getCreated()));
                applyTimeTv.setText(dateString);
            } else {
                // Placeholder when the loan has no creation time.
                applyTimeTv.setText("---");
            }

            loanNumTv.setText(loanRecord.getLoan().getRefId());
            // Amounts are appended unchanged with the yuan suffix, with no rounding or grouping.
            moneyTv.setText(loanRecord.getLoan().getAmount() + "元");
            premiumProcessFeeTv.setText(loanRecord.getLoan().getPremiumProcessFee() + "元");
            serviceFeeTv.setText(loanRecord.getLoan().getServiceFee() + "元");
            interestTv.setText(loanRecord.getLoan().getInterest() + "元");
            if (loanRecord.getLoan().getCoupon() != null) {
                // The coupon map's "amount" is truncated to int, so 5.8 shows as "5元"; a loan
                // without a coupon shows the placeholder.
                discountFeeTv.setText(loanRecord.getLoan().getCoupon().get("amount").intValue() + "元");
            } else {
                discountFeeTv.setText("---");
            }

            // The status text comes from the record, and its color follows the groups below. Each
            // group compares with the constant on the left, so a null status matches no group. A
            // null status, like any status outside the three groups, keeps the default color.
            statusTv.setText(loanRecord.getLoan().getStatusDesc());
            //审核中、提交、新建
            if ("Pending".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    || "New".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    || "Submitted".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    || "NeedMoreInfo".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    || "Approved".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    || "Confirmed".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    || "Funding".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    ) {
                statusTv.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
            //已完成、取消、已拒绝
            else if ("Canceled".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    || "Rejected".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    || "PaidOff".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    || "RepaySuccess".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    ) {
                statusTv.setTextColor(Color.parseColor("#666666"));
            }
            //还款中、延期还款、资方申请还款
            else if ("WaitInterest".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    || "ReschedulePayment".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    || "InterestPaidOff".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    || "RepayFailed".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    || "Funded".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    || "ContinueLend".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    || "InstallRepaySuccess".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    || "OverDue".equalsIgnoreCase(loanRecord.getLoan().getLoanStatus())
                    ) {
                statusTv.setTextColor(Color.parseColor("#FF6F00"));
            }

            //是否能取消借款
            if (loanRecord.getLoan().isCancellable()) {
                // A cancellable loan shows the cancel row; the dialog's confirm action cancels by
                // the loan's refId, and its second button has no action.
                cancelLoanLayout.setVisibility(View.VISIBLE);
                cancelLoanLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtils.showDialog(context, "确定要取消这次借款申请吗?",
                                "确定", "取消", 0, 0, false, new ActionCallback() {
                                    @Override
                                    public void onAction() {
                                        cancelLoan(loanRecord.getLoan().getRefId());
                                    }
                                }, null);
                    }
                });
            } else {
                cancelLoanLayout.setVisibility(View.GONE);
            }

            //分期列表
            if (loanRecord.getFqList() != null && loanRecord.getFqList().size() > 0) {
                // Each installment adds exactly one entry per column, so the i-th entry in each
                // column belongs to installment i.
                int len = loanRecord.getFqList().size();
                LoanRecordRes.FQlist item;
                for (int i = 0; i < len; i++) {
                    item = loanRecord.getFqList().get(i);
                    addInfoItem(repayPeriodsLayout, item.getIndex() + "期");
                    addInfoItem(repayDayLayout, dateByDayFormat.format(new Date(item.getRepaymentDate())));
                    addInfoItem(repayNumLayout, item.getAmount() + "元");
                    addInfoItem(repayStatusLayout, item.getStatus());
                }

                // Placeholders are set first so they remain when no installment is waiting.
                repayNumTv.setText("---");
                nextDueDateTv.setText("---");
                // Takes the first waiting installment in list order and stops there: with statuses
                // 已还款, 等待还款, 等待还款, the second installment's amount and date are shown.
                for (int i = 0; i < len; i++) {
                    item = loanRecord.getFqList().get(i);
                    if ("等待还款".equals(item.getStatus())) {
                        repayNumTv.setText(item.getAmount() + "元");
                        nextDueDateTv.setText(dateByDayFormat.format(new Date(item.getRepaymentDate())));
                        break;
                    }
                }
            } else {
                repayNumTv.setText("---");
                nextDueDateTv.setText("---");
            }
        }

        // Without a record, the page stops here and leaves the contract row and the bottom layout
        // as inflated.
        if (loanRecord == null) {
            return;
        }

        //查看协议
        if (loanRecord.getLoan().getFundTime() != null) {
            // A non-null fund time shows the contract row. Tapping it opens WebViewActivity with
            // the formatted API host plus the web URL built for this loan's contracts path, a
            // fixed title and contractBack set to true.
            lookContractLayout.setVisibility(View.VISIBLE);
            lookContractLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    Bundle bundleData = new Bundle();
                    bundleData.putString("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost) + AppUtils.buildWebUrl("/#/loan/contracts/" + loanRecord.getLoan().getRefId(), context));
                    bundleData.putString("web_activity_title", "小分期借款");
                    bundleData.putBoolean("contractBack", true);
                    intent.putExtras(bundleData);
                    startActivity(intent);
                }
            });
        }


        // When both the contract and cancel rows show, a padding view separates them; when neither
        // shows, the whole bottom area is hidden; with only one, the layout is left as it is.
        if (loanRecord.getLoan().getFundTime() != null && loanRecord.getLoan().isCancellable()) {
            findViewById(R.id.paddingView).setVisibility(View.VISIBLE);
        } else if (loanRecord.getLoan().getFundTime() == null && !loanRecord.getLoan().isCancellable()) {
            findViewById(R.id.bottomLayout).setVisibility(View.GONE);
        }
    }

    /**
     * Shows a loading dialog, then sends the cancel request with the token stored under "cbtk",
     * read through the application context.
     */
    void cancelLoan(String loanId) {
        DialogUtils.showLoading(context, "提交中...");
        AppUtils.createApi(String.format(AppConfig.urlFormat, AppConfig.apiHost),
                PrefsUtils.getString(context.getApplicationContext(), "cbtk", "")).cancelLoan(loanId)
                .enqueue(new CookieCallBack<BasicResponse>(context) {
            @Override
            public void onResponse(retrofit2.Call<BasicResponse> call, retrofit2.Response<BasicResponse> response) {
                super.onResponse(call, response);
                BasicResponse basicResponse = response.body();
                DialogUtils.dismissLoading();
                // Success means a non-null body whose status equals "SUCCESS" ignoring case, and
                // the server's message is preferred over the default text. Any other body only
                // dismisses the loading and the page stays open.
                if (basicResponse != null && basicResponse.getStatus().equalsIgnoreCase("SUCCESS")) {
                    if (!TextUtils.isEmpty(basicResponse.getMsg())) {
                        showMessage(basicResponse.getMsg());
                    } else {
                        showMessage("取消成功!");
                    }
                    // RESULT_OK tells the launching screen the cancel succeeded before this page
                    // closes.
                    setResult(RESULT_OK);
                    finish();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<BasicResponse> call, Throwable t) {
                super.onFailure(call, t);
                DialogUtils.dismissLoading();
            }
        });
    }

    /**
     * Appends one gray, wrap-content TextView with a small top gap to the given column.
     */
    void addInfoItem(ViewGroup parentLayout, String text) {
        TextView item = new TextView(context);
        item.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        item.setText(text);
        item.setPadding(0, getResources().getDimensionPixelSize(R.dimen.public_space_value_5), 0, 0);
        item.setTextColor(Color.parseColor("#999999"));
        // getDimensionPixelSize already returns pixels, so the size is set with the pixel unit
        // rather than scaled a second time.
        item.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.public_textsize_value_14));
        parentLayout.addView(item);
    }

    @Override
    void onPageResume() {
    }

    @Override
    void onPagePause() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home closes the page, and the item still goes on to the parent handler.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
