/*
 * Shows a web page inside a toolbar screen, taking the page address and the title from the
 * launching intent's "web_activity_link" and "web_activity_title" extras. All setup happens in
 * initViews. It builds the toolbar, then wires a WebViewClient that shows the progress bar when a
 * page starts and hides it when the page finishes. A chrome client's progress reports fill in the
 * same bar, and the link is loaded last.
 */
package com.evlemex.android.swhj;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evlemex.android.swhj.callback.BridgeChromeClient;
import com.evlemex.android.swhj.utils.JsBridge;

public class QuestionWebviewActivity extends UmengActivity {
    private Toolbar toolbar;
    private TextView title;
    private ProgressBar progressBar;

    @Override
    void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.webview_layout);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        title = (TextView) findViewById(R.id.title);

        toolbar.setTitle("");
        // Strips the literal "&lt;" and "&gt;" text from the title, so "&lt;Survey&gt;" is shown
        // as "Survey".
        title.setText(getIntent().getStringExtra("web_activity_title").replace("&lt;", "").replace("&gt;", ""));
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final WebView webView = (WebView) findViewById(R.id.wbLayout);

        // Returning true consumes every long press, so the WebView's own long-press handling, such
        // as text selection, does not run.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        // Both URL overloads apply the same rule. A non-empty URL containing "jinshuju" is loaded
        // explicitly into this WebView and reported as handled. Any other URL returns false, which
        // lets the WebView load it itself.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(tag, url);
                if (!TextUtils.isEmpty(url) && url.contains("jinshuju")) {
                    webView.loadUrl(url);
                    return true;
                }
                return false;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.d(tag, request.getUrl().toString());
                String url = request.getUrl().toString();
                if (!TextUtils.isEmpty(url) && url.contains("jinshuju")) {
                    webView.loadUrl(url);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });
        webView.setWebChromeClient(new BridgeChromeClient("WeixinJSBridge", JsBridge.class) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);
            }
        });

        webView.loadUrl(getIntent().getStringExtra("web_activity_link"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes this screen; super is still called and its result is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Left empty because initViews does all of the setup; initData below is empty for the same
     * reason.
     */
    @Override
    void initHeader() {

    }

    @Override
    void initData() {

    }
}
