/*
 * Shows a task's media attachment in a WebView and can download the file through the system
 * DownloadManager. onCreate reads the Task and Media extras. For URLs ending in a listed document
 * or archive extension, it loads a viewer page built from a configured URL template. Other URLs
 * are embedded as an image in inline HTML. The toolbar's download item calls downloadAttachment,
 * which saves the file into the public Downloads folder under a name from downloadFileName. Back
 * only finishes this activity.
 */
package com.norrilia.android.activities;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.URLUtil;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.norrilia.android.base.R;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.models.Media;
import com.norrilia.android.models.Task;

public class Attachment extends BaseActivity {
    /**
     * The instance of this activity
     */
    Attachment context;

    Toolbar toolbar;

    ProgressBar progress;

    /**
     * The options menu
     */
    protected Menu menuAttachment;

    /* the task that called this intent */
    Task task;

    /* the media attachment for this browser page */
    Media media;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browser);
        context = this;

        // new toolbar
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setNavigationIcon(toolbar);

        // back arrow (with transition)
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        toolbar.inflateMenu(R.menu.attachment_menu);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int viewId = item.getItemId();

                if (viewId == R.id.menu_download) {
                    downloadAttachment();
                }
                return true;
            }
        });

        progress = (ProgressBar)findViewById(R.id.progressBar);

        final WebView webView = (WebView)findViewById(R.id.browser);

        WebSettings settings = webView.getSettings();
        // The SetJavaScriptEnabled lint annotation on onCreate applies to this call.
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(true);

        webView.setWebViewClient(new WebViewClient() {
            // Every link is loaded inside this WebView rather than handed to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The bar resets to 0 at each page start and hides at page finish; no progress is
                // reported in between.
                progress.setVisibility(View.VISIBLE);
                progress.setProgress(0);
                super.onPageStarted(view, url, favicon);
            }

            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
                progress.setProgress(100);
                super.onPageFinished(view, url);
            }
        });

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // When extras are present, both a Task and a Media are expected, since both are
            // dereferenced right away.
            task = (Task)bundle.get("task");
            media = (Media)bundle.get("media");

            String titleText = task.getName();
            getSupportActionBar().setTitle(titleText);

            String url = media.getAccessURL();
            // The match is case-sensitive and checks the whole URL. So "FILE.PDF", or a URL with a
            // query string after the extension, takes the image branch.
            if (url.endsWith(".pdf") || url.endsWith(".txt") || url.endsWith(".doc") || url.endsWith(".docx") || url.endsWith(".xls")
                    || url.endsWith(".xlsx") || url.endsWith(".ppt") || url.endsWith(".pptx") || url.endsWith(".pages") || url.endsWith(".ai")
                    || url.endsWith(".psd") || url.endsWith(".tiff") || url.endsWith(".dxf") || url.endsWith(".svg") || url.endsWith(".eps")
                    || url.endsWith(".ps") || url.endsWith(".ttf") || url.endsWith(".xps") || url.endsWith(".zip") || url.endsWith(".rar")) {
                String viewResolver = null;
                try {
                    // A missing "attachViewer" link sends the user to the dashboard. Otherwise the
                    // URL is substituted into the template by String.format.
                    viewResolver = AppConfigManager.getAppConfig(context).getLinks().get("attachViewer");

                    if (viewResolver == null) {
                        navigateToDashboard();
                        return;
                    }

                    viewResolver = String.format(viewResolver, url);
                }
                catch (Exception e) {
                }
                webView.loadUrl(viewResolver);
            }
            else {
                // probably an image we can load directly; keep quotes in the URL from closing the attribute
                String html = "<html><body><img src='" + url.replace("%", "%25").replace("'", "%2527") + "' border='0' " + "style='width:100%;'/></body></html>";

                // The data is given as text/html encoded in UTF-8. loadData percent-decodes it, so
                // the URL's percent signs are escaped once more above and a quote stays "%27".
                webView.loadData(html, "text/html", "UTF-8");
            }

            // In debug builds the resolved attachment URL is logged.
            if (AppConfig.isDebug()) {
                Log.d("Attachment", "onCreate:url:" + url);
            }
        }
        else {
            navigateToDashboard();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.attachment_menu, menu);
        // Icons are tinted to the theme, and the menu is kept in menuAttachment.
        tintMenu(menu, R.attr.colorIcons, R.attr.colorAccent);

        menuAttachment = menu;

        return true;
    }

    private void downloadAttachment() {
        try {
            String url = media.getAccessURL();

            // Any failure while building or enqueuing the request, such as a malformed URL or
            // unavailable external storage, lands in the catch, which shows the no-download
            // dialog.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

            request.setDescription(media.getFilename());
            request.setTitle("Download - " + media.getFilename());

            // Both calls need API level 11 (Honeycomb), so older devices get neither media
            // scanning nor the completion notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }

            // The file goes into the shared Downloads directory under the name chosen by
            // downloadFileName.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadFileName(media.getFilename(), url));
            DownloadManager manager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);

            manager.enqueue(request);

            String title = context.getResources().getString(R.string.page_attachment_downloading_title);
            String body = context.getResources().getString(R.string.page_attachment_downloading_body);

            showDialog(title, body, context.getResources().getString(R.string.common_ok));
        }
        catch (Exception ex) {
            ex.printStackTrace();
            showDialog(R.string.page_attachment_no_download_title, R.string.page_attachment_no_download_body, R.string.common_ok);
        }

    }

    /**
     * Keeps only what follows the last '/' or '\'. For example, "docs\q1/report.pdf" gives
     * "report.pdf". With no separator, max(-1,-1)+1 is 0, so the whole name is kept. A null,
     * empty, "." or ".." result such as from "folder/" falls back to a name guessed from the URL.
     */
    private static String downloadFileName(String filename, String url) {
        String name = filename == null ? "" : filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
        if (name.length() == 0 || name.equals(".") || name.equals("..")) {
            name = URLUtil.guessFileName(url, null, null);
        }
        return name;
    }

    @Override
    public void onBackPressed() {
        // back button
        goBack();
    }

    /**
     * Finishes back to whichever screen opened this one instead of navigating to the task.
     */
    public void goBack() {
        // return transition
        transitionBack();

        // finish the intent
        finish();
    }
}
