/*
 * Displays one web page in a WebView under a toolbar whose title comes from the launching intent.
 * JavaScript is on, and a progress bar follows page loading. Taps on links load inside the same
 * WebView. The toolbar arrow, the back key once history is used up, and an empty url all leave
 * through goBack, so a subclass such as Wizard can choose where the user goes by overriding that
 * one method.
 */
package com.norrilia.android.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.norrilia.android.base.R;
import com.norrilia.android.utils.StringUtils;

/**
 * Shows a web page inside the app. Extras: "url" (the page) and "title" (the toolbar title).
 */
public class Browser extends BaseActivity {

    Toolbar toolbar;
    ProgressBar progress;
    WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setNavigationIcon(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // A missing "url" extra gives null, and the isEmpty check at the end of onCreate turns
        // that into an immediate goBack once the views are set up.
        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        getSupportActionBar().setTitle(title);

        progress = (ProgressBar) findViewById(R.id.progressBar);
        webView = (WebView) findViewById(R.id.browser);
        webView.getSettings().setJavaScriptEnabled(true);

        // Returning true after loadUrl keeps the redirect inside this view, so the back history
        // collects every page and onBackPressed can walk it.
        webView.setWebViewClient(new WebViewClient() {
            // Links open inside this WebView instead of being handed to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress.setProgress(newProgress);
                // Example: at 40 the bar shows 40 and stays visible; at 100 it is hidden; a later
                // page that reports below 100 makes it visible again.
                progress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });

        // Leaving through goBack rather than finish lets a subclass decide where an empty url
        // leads.
        if (StringUtils.isEmpty(url)) {
            goBack();
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the pages opened here before it leaves the screen.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            goBack();
        }
    }

    /**
     * The caller stays open underneath, so this screen only closes.
     */
    public void goBack() {
        // Wizard overrides goBack, so the navigation arrow, the back key and the empty-url case
        // all follow that override in that subclass.
        finish();
        transitionBack();
    }
}
