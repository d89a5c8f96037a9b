/*
 * Shows, under a titled toolbar, the image whose URI string arrives in the "path" extra, and
 * closes when the up arrow is tapped.
 */
package com.evlemex.android.swhj;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

public class ShowPicActivity extends UmengActivity {

    private Toolbar toolbar;
    private TextView titleView;

    @Override
    void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.show_pic_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.title);
        toolbar.setTitle("");
        titleView.setText("查看照片");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String path = getIntent().getStringExtra("path");
        ImageView view = (ImageView) findViewById(R.id.photo);
        // A missing or empty path leaves the image view with no content.
        if(!TextUtils.isEmpty(path)) {
            // The extra is parsed as a URI string, so a plain file path or a content URI both go
            // straight to setImageURI.
            view.setImageURI(Uri.parse(path));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    void initData() {

    }

    @Override
    void initAdapter() {

    }
}
