/*
 * Builds a help screen whose toolbar shows a fixed heading with an up arrow, and wires three
 * entries. Two of them open WebViewActivity, passing a link and a title as extras under the keys
 * web_activity_link and web_activity_title. The third opens HotLineActivity. Both links start from
 * AppConfig.urlFormat filled in with AppConfig.apiHost.
 */
package com.evlemex.android.swhj;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;

public class HelpActivity extends UmengActivity {

    private Toolbar toolbar;
    private TextView titleView;

    @Override
    void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_help);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.title);
        toolbar.setTitle("");
        titleView.setText("帮助中心");
        setSupportActionBar(toolbar);
        // getSupportActionBar only returns the toolbar-backed bar after setSupportActionBar has
        // run, so these two calls must stay in this order.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.commonQuestion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The FAQ link is the formatted host string with the literal fragment /#/faq
                // appended.
                bundle.putString("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost) + "/#/faq");
                bundle.putString("web_activity_title", getString(R.string.faq));
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        findViewById(R.id.contactUs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, HotLineActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.ceo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // Unlike the FAQ entry, the feedback path is not appended as a literal;
                // AppUtils.buildUrlPath builds it from the fragment and the context.
                bundle.putString("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost) + AppUtils.buildUrlPath("#/feedback", context));
                bundle.putString("web_activity_title", getString(R.string.ceofaq));
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    @Override
    void initData() {

    }

    @Override
    void initEvents() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        // Home closes the screen but still falls through to super, whose result is returned for
        // every item, home included.
        return super.onOptionsItemSelected(item);
    }
}
