/*
 * The first-run intro, three slides on AppIntro. Done logs the event, stores the tour_seen flag
 * and reopens Home with CLEAR_TOP while this screen finishes.
 */
package com.norrilia.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.norrilia.android.appintro.AppIntro;
import com.norrilia.android.base.R;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;

/**
 * The first-run tour. Leaving it marks it seen and brings back Home, which then shows its form.
 */
public class Tour extends AppIntro {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addSlide(R.string.page_tour_slide1_title, R.string.page_tour_slide1_text);
        addSlide(R.string.page_tour_slide2_title, R.string.page_tour_slide2_text);
        addSlide(R.string.page_tour_slide3_title, R.string.page_tour_slide3_text);
    }

    @Override
    protected void onDonePressed() {
        ChecklistLogger.event(this, "tour", "done", null, null);
        // Saved before Home is started, so the new Home already sees the flag.
        Globals.saveBoolean("tour_seen", true, this);

        // Home opened the tour and stayed underneath without a layout: CLEAR_TOP replaces it
        // with a new Home, which now passes the tour check.
        Intent i = new Intent(this, Home.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        // finish is still needed: CLEAR_TOP clears the screens above Home, and finish makes sure
        // this one is gone as well.
        finish();
        transitionInto();
    }
}
