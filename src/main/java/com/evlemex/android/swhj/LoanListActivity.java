/*
 * Shows the loan records fetched with the string stored under "cbtk" as a paged list, with
 * pull-to-refresh and load-more. initContent wires the toolbar and the swipe layout, whose gesture
 * calls refreshList. It also adds a footer to the recycler and attaches LoadMoreHelper, which
 * calls onLoadMore. loadPage appends the next page, while refreshList fetches page 1 again and
 * replaces the rows; both build the request offset from page and pageSize and advance page on
 * success. The two paths share the page counter, the loading flags, noMoreData and
 * refreshGeneration, and a loadPage response that arrives after a refresh has started is dropped.
 */
package com.evlemex.android.swhj;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evlemex.android.swhj.adapter.LoanListAdapter;
import com.evlemex.android.swhj.dto.LoanRecordRes;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.PrefsUtils;
import com.evlemex.android.swhj.view.LoadMoreHelper;
import com.evlemex.android.swhj.view.XCRecyclerView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Registered with LoadMoreHelper in initContent, so reaching the end of the list calls onLoadMore
 * here.
 */
public class LoanListActivity extends UmengActivity implements LoadMoreHelper.OnLoadMoreListener {

    XCRecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;

    LoanListAdapter adapter;
    /**
     * Starts empty, and the first successful response replaces this reference with the response
     * list itself. Later pages are appended to that same list, so this field and the adapter share
     * one list object.
     */
    List<LoanRecordRes> records = new ArrayList<>();
    /**
     * page is 1-based and names the next page to request; the offset sent is (page - 1) *
     * pageSize, so page 3 asks for offset 20 with 10 items.
     */
    private int page = 1, pageSize = 10;
    /**
     * Keeps loadPage from overlapping itself: it is set before enqueueing and cleared in both
     * callbacks. refreshList neither reads nor sets it.
     */
    private boolean loading = false;
    /**
     * Advanced by every refreshList call, so a loadPage response started before it is ignored.
     */
    private int refreshGeneration = 0;
    /**
     * True while a request comes from onLoadMore, which makes loadPage show the footer spinner
     * instead of the swipe spinner; both callbacks clear it.
     */
    boolean loadingMore = false;
    /**
     * Set when a page returns fewer than pageSize items or no body, after which onLoadMore stops
     * requesting; 7 items with pageSize 10 ends paging.
     */
    private boolean noMoreData;
    /**
     * Footer row holding a progress bar (pbFooter) and a tip text (tvTip) that the callbacks show
     * and hide.
     */
    View footerView;
    Toolbar toolbar;

    @Override
    void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_loanlist);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView title = (TextView) findViewById(R.id.title);
        toolbar.setTitle("");
        title.setText("我的借款");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srfLayout);
        recyclerView = (XCRecyclerView) findViewById(R.id.recyclerView);
        refreshLayout.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.colorPrimary));
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.step_text_un), getResources().getColor(R.color.step_waiting), getResources().getColor(R.color.step_finish), getResources().getColor(R.color.step_text_au));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });
        LinearLayoutManager rschedule = new LinearLayoutManager(context);
        rschedule.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(rschedule);
        // Inflated against the recycler so its layout params resolve, but not attached to it,
        // because XCRecyclerView adds it as a footer; the spinner stays hidden until a load-more
        // starts.
        footerView = LayoutInflater.from(this).inflate(R.layout.item_white_footer, recyclerView, false);
        footerView.findViewById(R.id.pbFooter).setVisibility(View.GONE);
        recyclerView.addFooterView(footerView);
        new LoadMoreHelper().attach(this, recyclerView);
    }

    @Override
    void reloadData() {
        // Goes through the paging path, so it requests the page after the last one loaded rather
        // than restarting from page 1.
        loadPage();
    }

    @Override
    void onEmptyState() {

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    void loadPage() {
        if (loading)
            return;
        loading = true;
        // The swipe spinner covers the first-page case, and the footer spinner and tip cover later
        // pages.
        if (!loadingMore)
            refreshLayout.setRefreshing(true);
        else {
            footerView.findViewById(R.id.pbFooter).setVisibility(View.VISIBLE);
            footerView.findViewById(R.id.tvTip).setVisibility(View.VISIBLE);
        }
        // Captured per request. If refreshList bumps refreshGeneration before this response
        // arrives, the check below fails and the rows are discarded instead of being appended
        // after the refreshed page.
        final int generation = refreshGeneration;
        AppUtils.createApi(String.format(AppConfig.urlFormat, AppConfig.apiHost)
            , PrefsUtils.getString(context.getApplicationContext(), "cbtk", ""))
            .getLoanRecords((page - 1) * pageSize, pageSize).enqueue(new CookieCallBack<List<LoanRecordRes>>(context) {
            @Override
            public void onResponse(Call<List<LoanRecordRes>> call, Response<List<LoanRecordRes>> response) {
                super.onResponse(call, response);
                // The flags are cleared before the generation check, so a discarded response still
                // frees loadPage for the next call.
                loadingMore = false;
                loading = false;
                if (generation != refreshGeneration) {
                    footerView.findViewById(R.id.pbFooter).setVisibility(View.GONE);
                    return;
                }
                refreshLayout.setRefreshing(false);
                recyclerView.setVisibility(View.VISIBLE);
                // Advanced only for a current response, which moves the next request's offset on
                // by pageSize.
                page++;
                footerView.findViewById(R.id.pbFooter).setVisibility(View.GONE);
                List<LoanRecordRes> list = response.body();
                if (list != null) {
                    // The first page adopts the response list as the backing list and installs the
                    // adapter; later pages append and notify.
                    if (adapter == null) {
                        records = list;
                        adapter = new LoanListAdapter(LoanListActivity.this.context, records);
                        recyclerView.setAdapter(adapter);
                    } else {
                        records.addAll(list);
                        adapter.notifyDataSetChanged();
                    }
                    // A full page (pageSize items or more) means another page may exist.
                    noMoreData = list.size() < pageSize;
                } else
                    noMoreData = true;
                // When nothing has been loaded at all, the whole refresh layout is hidden;
                // refreshList shows it again once it gets records.
                if(records.size()==0){
                    refreshLayout.setVisibility(View.GONE);
                }
                if (noMoreData) {
                    footerView.findViewById(R.id.tvTip).setVisibility(View.GONE);
                    if (adapter == null) {
                        adapter = new LoanListAdapter(LoanListActivity.this.context, records);
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<List<LoanRecordRes>> call, Throwable t) {
                // On failure page and noMoreData are left unchanged, so the next loadPage retries
                // the same offset.
                super.onFailure(call, t);
                refreshLayout.setRefreshing(false);
                footerView.findViewById(R.id.pbFooter).setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                loadingMore = false;
                loading = false;
            }
        });
    }

    void refreshList() {
        // Resets to page 1 (offset 0) and bumps the generation, so any loadPage still in flight is
        // ignored when it returns.
        page = 1;
        refreshGeneration++;
        refreshLayout.setRefreshing(true);
        AppUtils.createApi(String.format(AppConfig.urlFormat, AppConfig.apiHost)
            , PrefsUtils.getString(context.getApplicationContext(), "cbtk", ""))
            .getLoanRecords((page - 1) * pageSize, pageSize).enqueue(new CookieCallBack<List<LoanRecordRes>>(context) {
            @Override
            public void onResponse(Call<List<LoanRecordRes>> call, Response<List<LoanRecordRes>> response) {
                super.onResponse(call, response);
                refreshLayout.setRefreshing(false);
                recyclerView.setVisibility(View.VISIBLE);
                // After a successful refresh page becomes 2, so the next load-more requests offset
                // pageSize.
                page++;
                footerView.findViewById(R.id.pbFooter).setVisibility(View.GONE);
                // When an adapter exists, the shared list is cleared and refilled in place so the
                // adapter keeps its list reference; otherwise the response list is adopted as in
                // loadPage.
                if (response.body() != null) {
                    records.clear();
                    if (adapter == null) {
                        records = response.body();
                        adapter = new LoanListAdapter(LoanListActivity.this.context, records);
                        recyclerView.setAdapter(adapter);
                    } else {
                        records.addAll(response.body());
                        adapter.notifyDataSetChanged();
                    }
                    noMoreData = response.body().size() < pageSize;
                } else
                    noMoreData = true;
                // Restores the refresh layout that loadPage hides when an earlier fetch returned
                // nothing.
                if (records.size() > 0) {
                    refreshLayout.setVisibility(View.VISIBLE);
                }
                if (noMoreData) {
                    footerView.findViewById(R.id.tvTip).setVisibility(View.GONE);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<LoanRecordRes>> call, Throwable t) {
                // On failure the current rows and page stay as they were.
                super.onFailure(call, t);
                refreshLayout.setRefreshing(false);
                footerView.findViewById(R.id.pbFooter).setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onLoadMore() {
        // Ignored once noMoreData is set; a refresh recomputes the flag from the first page.
        if (!noMoreData) {
            loadingMore = true;
            loadPage();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
           // The up arrow closes the screen, but the call still falls through to the superclass,
           // whose result is returned.
           switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK result for request code 100 reloads the list from page 1.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            refreshList();
        }
    }
}
