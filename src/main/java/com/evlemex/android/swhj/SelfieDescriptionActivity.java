/*
 * Shows a vertical list of six bundled sample selfie images under a toolbar with a back arrow.
 * initData fills a SparseArray with the drawable ids, and initAdapter hands that array to
 * SampleImageAdapter inside a RecyclerView. The adapter reads sampleImages, so the array has to be
 * filled before initAdapter runs.
 */
package com.evlemex.android.swhj;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.MenuItem;
import android.widget.TextView;

import com.evlemex.android.swhj.adapter.SampleImageAdapter;

public class SelfieDescriptionActivity extends UmengActivity {

    private RecyclerView recyclerView;
    private Toolbar toolbar; //标题toolbar
    private TextView titleView; //标题tv
    private SampleImageAdapter adapter;
    /**
     * Maps list position to drawable resource id, with keys 0 to 5 in display order.
     */
    private SparseArray<Integer> sampleImages; //自拍示例
    @Override
    void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.activity_selfie_desc);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.title);
        toolbar.setTitle("");
        titleView.setText(getString(R.string.selfie_cert));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
    }

    @Override
    void initData() {
        loadSampleImages();
    }

    @Override
    void initAdapter() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SampleImageAdapter(context, sampleImages);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Returning true here marks the up action as handled, so super is not called for
                // it.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadSampleImages() {
        // Reuses the array if it already exists, and clears it so the keys start at 0 again.
        if (sampleImages == null) {
            sampleImages = new SparseArray<>();
        } else {
            sampleImages.clear();
        }
        // Each key is the current size, so the six puts get keys 0, 1, 2, 3, 4 and 5 with no gaps,
        // and each key matches its list position.
        sampleImages.put(sampleImages.size(), R.drawable.img_sample1);
        sampleImages.put(sampleImages.size(), R.drawable.img_sample2);
        sampleImages.put(sampleImages.size(), R.drawable.img_sample3);
        sampleImages.put(sampleImages.size(), R.drawable.img_sample4);
        sampleImages.put(sampleImages.size(), R.drawable.img_sample5);
        sampleImages.put(sampleImages.size(), R.drawable.img_sample6);
    }
}
