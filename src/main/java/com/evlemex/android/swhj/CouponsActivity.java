/*
 * Lists the user's coupons, fetched from the server one page at a time, with loading on scroll.
 * loadCoupons requests page pageIndex. The first non-empty page creates the adapter and attaches
 * ScrollListener, and later pages are appended. ScrollListener calls loadCoupons again when the
 * list rests at its last row, or shows an end-of-list footer once noMoreData is set. Tapping a
 * coupon that is unused and not expired shows its usage limit, and confirming returns that text as
 * "loanType". The "说明" button opens an explanation page in WebViewActivity.
 */
package com.evlemex.android.swhj;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evlemex.android.swhj.adapter.CouponsAdapter;
import com.evlemex.android.swhj.callback.ActionCallback;
import com.evlemex.android.swhj.dto.CouponRes;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PrefsUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

public class CouponsActivity extends UmengActivity {
    @BindView(R.id.tvTitle)
    TextView tvTitle;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.tvEmpty)
    TextView tvEmpty;

    private CouponsAdapter couponsAdapter;
    int lastVisibleItem;
    @BindView(R.id.activity_coupons)
    LinearLayout activityCoupons;
    @BindView(R.id.lvCoupons)
    ListView lvCoupons;
    /**
     * Rows asked for per request.
     */
    private int pageSize = 10;
    /**
     * One-based number of the next page to request. It grows after every response, empty or not.
     */
    private int pageIndex = 1;
    /**
     * Set once a response comes back null or empty. From then on ScrollListener shows the end
     * footer instead of loading.
     */
    private boolean noMoreData = false;
    /**
     * Serves as the end-of-list marker. While it is attached, ScrollListener does nothing.
     */
    View footerView;
    /**
     * Backing list shared with the adapter. The first page replaces it, and later pages are added
     * to it.
     */
    ArrayList<CouponRes> coupons = new ArrayList<>();
    @BindView(R.id.tvRight)
    TextView tvRight;
    @BindView(R.id.tvTip)
    TextView tvTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupons);
        ButterKnife.bind(this);
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.setStatusBarColor(Color.argb(51, 0, 0, 0));
            toolbar.setElevation(4);
        }
        toolbar.setTitle("");
        toolbar.setBackgroundColor(Color.parseColor("#FCFCFC"));
        tvTitle.setText("优惠券");
        tvTitle.setTextColor(getResources().getColor(R.color.T5));
        tvRight.setTextColor(getResources().getColor(R.color.send_weixin_on));
        tvRight.setText("说明");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lvCoupons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CouponRes coupon = coupons.get(position);
                // Only coupons that are not expired and have an empty used value react to a tap.
                if(!coupon.isExpired() && TextUtils.isEmpty(coupon.getUsed())){
                    String target = coupon.getTarget();
                    String loanType = "";
                    // A null target counts as "SWHJ". An unknown target leaves the dialog text
                    // empty.
                    if(target == null || "SWHJ".equals(target)){
                        loanType = "限十万火急使用";
                    }
                    if ("SWHJ_1000".equals(target)) {
                        loanType = "限借款1000元使用";
                    }
                    if ("FQ".equals(target)) {
                        loanType = "限小分期使用";
                    }
                    // An effectively final copy, so the anonymous callback can capture it.
                    String finalLoanType = loanType;
                    DialogUtils.showDialog(context, "", loanType, "确定", "取消", 0, 0, false, new ActionCallback() {
                        @Override
                        public void onConfirm() {
                            Intent intent = new Intent();
                            // The extra carries the display text, not the target code.
                            intent.putExtra("loanType", finalLoanType);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    },null);
                }
            }
        });
    }

    @Override
    void initViews(Bundle savedInstanceState) {
        footerView = getLayoutInflater().inflate(R.layout.listview_footer, null);
    }

    @Override
    void initData() {
        // Starts paging from the first page.
        pageIndex = 1;
    }

    @Override
    void bindData() {
        loadCoupons();
    }

    private void loadCoupons() {
        DialogUtils.showLoading(context, "加载中...");
        // Base URL comes from urlFormat filled with apiHost. The token is the "cbtk" preference,
        // empty if unset.
        AppUtils.createService(String.format(AppConfig.urlFormat, AppConfig.apiHost), PrefsUtils.getString(context.getApplicationContext(), "cbtk", ""))
                .getCoupons(pageIndex, pageSize)
                .enqueue(new CookieCallBack<ArrayList<CouponRes>>(context) {
            @Override
            public void onResponse(Call<ArrayList<CouponRes>> call, Response<ArrayList<CouponRes>> response) {
                super.onResponse(call, response);
                DialogUtils.dismissLoading();
                ArrayList<CouponRes> coupons = response.body();
                if (coupons != null && coupons.size() > 0) {
                    noMoreData = false;
                    // Only the first non-empty page sets up the adapter and scroll listener. So an
                    // empty first page never triggers paging. The footer is added before
                    // setAdapter because older ListView versions reject footers added afterwards.
                    if (pageIndex == 1) {
                        CouponsActivity.this.coupons = coupons;
                        couponsAdapter = new CouponsAdapter(context, CouponsActivity.this.coupons);
                        lvCoupons.addFooterView(footerView);
                        lvCoupons.setAdapter(couponsAdapter);
                        lvCoupons.setOnScrollListener(new ScrollListener());
                    } else {
                        CouponsActivity.this.coupons.addAll(coupons);
                        couponsAdapter.notifyDataSetChanged();
                    }
                } else {
                    // A null or empty body marks the end. On page one it swaps the list for the
                    // empty view and tip.
                    noMoreData = true;
                    if (pageIndex == 1) {
                        lvCoupons.setVisibility(View.GONE);
                        tvEmpty.setVisibility(View.VISIBLE);
                        tvTip.setVisibility(View.VISIBLE);
                        tvTip.setText("您目前没有可用的优惠券，可通过以下途径获取：1.邀请好友；2.首次完成有奖调研。");
                    }
                }
                // For example, page 1 returning 10 rows moves pageIndex to 2. An empty page 2 then
                // sets noMoreData and moves it to 3, and no further request is made.
                pageIndex++;
                // Removing the footer re-arms ScrollListener, whose check requires no footer.
                if (lvCoupons.getFooterViewsCount() > 0) {
                    lvCoupons.removeFooterView(footerView);
                }
                // The tip is shown whenever no coupon loaded so far is both unused and unexpired.
                boolean hasCoupon = false;
                for (CouponRes coupon : CouponsActivity.this.coupons) {
                    String usedAt = coupon.getUsed();
                    boolean expired = coupon.isExpired();
                    if(TextUtils.isEmpty(usedAt) && !expired){
                        hasCoupon = true;
                        break;
                    }
                }
                if (hasCoupon) {
                    tvTip.setVisibility(View.GONE);
                } else {
                    tvTip.setVisibility(View.VISIBLE);
                    tvTip.setText("您目前没有可用的优惠券，可通过以下途径获取：1.邀请好友；2.首次完成有奖调研。");
                }
            }

            @Override
            public void onFailure(Call<ArrayList<CouponRes>> call, Throwable t) {
                super.onFailure(call, t);
                // pageIndex is not advanced here, so the next scroll to the bottom asks for the
                // same page again.
                DialogUtils.dismissLoading();
            }
        });
    }

    @OnClick({R.id.tvRight, R.id.toolbar})
    public void onClick(View view) {
        // The toolbar id is bound too, but only tvRight has an action.
        switch (view.getId()) {
            case R.id.tvRight:
                openDescription();
                break;
        }
    }

    private void openDescription() {
        Intent intent = new Intent(context, WebViewActivity.class);
        String format = String.format(AppConfig.urlFormat, AppConfig.apiHost);
        String url = format + "/#/coupon/intro";
        intent.putExtra("web_activity_link", url);
        intent.putExtra("web_activity_title", "说明");
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Dismisses any loading dialog before the activity finishes. The super result is
                // still returned.
                DialogUtils.dismissLoading();
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        DialogUtils.dismissLoading();
        super.onBackPressed();
    }

    private class ScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Acts only when no footer is attached, scrolling has stopped, and the last visible
            // row is the last row.
            if (lvCoupons.getFooterViewsCount() <= 0 && scrollState == SCROLL_STATE_IDLE &&
                    view.getLastVisiblePosition() == view.getCount() - 1) {
                if (noMoreData) {
                    lvCoupons.addFooterView(footerView);
                    // Hides the progress bar and turns the footer into an end-of-list note.
                    // Because the footer stays attached, no more loads start.
                    footerView.findViewById(R.id.pbFooter).setVisibility(View.GONE);
                    ((TextView) footerView.findViewById(R.id.tvTip)).setText("已经是最后一页了");
                    // Scrolls to the new bottom so the footer comes into view.
                    lvCoupons.setSelection(view.getCount());
                } else {
                    lvCoupons.setSelection(view.getCount());
                    loadCoupons();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // For example, a first visible item of 3 with 5 visible gives 7.
            lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
        }


    }
}
