/*
 * Checks the two ways the app opens its web pages. The FAQ entry in Settings shows its page inside
 * the app's Browser with a title and a progress bar. The terms link on Home instead hands its
 * address to another app through ACTION_VIEW. Robolectric shadows replace the real WebView, so the
 * test reads the last loaded URL and drives the Browser's WebChromeClient progress callbacks by
 * hand.
 */
package com.norrilia.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrilia.android.AppTestCase;
import com.norrilia.android.activities.Browser;
import com.norrilia.android.activities.Home;
import com.norrilia.android.activities.Settings;
import com.norrilia.android.base.R;
import com.norrilia.android.globals.Globals;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class BrowserTest extends AppTestCase {

    @Test
    public void faqFromSettingsShowsInTheAppWithTitleAndProgress() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings settings = SettingsTest.openSettings(context).get();
        settings.findViewById(R.id.faq).performClick();
        Browser browser = follow(settings, Browser.class);
        assertEquals(context.getString(R.string.page_faq_title), browser.getSupportActionBar().getTitle());
        WebView web = browser.findViewById(R.id.browser);
        // The shadow records the last address given to loadUrl, and nothing is actually fetched.
        assertEquals("http://127.0.0.1:8765/pages/faq", shadowOf(web).getLastLoadedUrl());

        ProgressBar progress = browser.findViewById(R.id.progressBar);
        // Calling the Browser's own WebChromeClient plays out a page load. Below 100 the bar is
        // shown with the value, and at 100 it is hidden.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());

        // back closes the page; Settings is still open underneath
        browser.onBackPressed();
        // onBackPressed finishes the Browser only, and the Settings screen below it stays open.
        assertTrue(browser.isFinishing());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void termsLinkOnHomeOpens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With the tour marked as seen, Home starts on its sign-in form.
        Globals.saveBoolean("tour_seen", true, context);
        Activity home = Robolectric.buildActivity(Home.class).setup().get();
        ((EditText) home.findViewById(R.id.emailField)).setText(newEmail());
        TextView terms = home.findViewById(R.id.terms);
        // The terms text is polled for after an address has been typed into the email field.
        waitUntil(() -> terms.getVisibility() == View.VISIBLE);

        // The terms text is a Spanned that must carry exactly one URLSpan. Calling onClick on that
        // span fires the same intent that a tap on the link would.
        URLSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.getText().length(), URLSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(terms);
        // getNextStartedActivity takes the link's intent off the shadow's queue of started
        // activities.
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1:8765/pages/terms", opened.getDataString());
    }
}
