/*
 * Builds a menu of feedback destinations from the app config and opens the chosen one in Browser,
 * titled with its label. Three parallel lists are filled in one loop, so one list position indexes
 * the config key, the label and the URL alike. Opening the screen stores the FEEDBACK_NEVER flag
 * right away, whether or not a link is then picked.
 */
package com.norrilia.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norrilia.android.base.R;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists the feedback links of the app config; a pick opens it in Browser. Opening this screen
 * answers the Dashboard's feedback request for good.
 */
public class Feedback extends BaseActivity {

    /**
     * LINKS and LABELS are paired by index and must keep the same length and order: LABELS[i] is
     * the text shown for LINKS[i].
     */
    static final String[] LINKS = {AppConfig.SEND_FEEDBACK, AppConfig.REPORT_ISSUE, AppConfig.REPORT_BUG, AppConfig.FEATURE_REQUEST};
    static final int[] LABELS = {R.string.page_feedback_send, R.string.page_feedback_issue, R.string.page_feedback_bug, R.string.page_feedback_feature};

    Toolbar toolbar;
    /**
     * keys, titles and urls always grow together and share an index; titles also backs the list's
     * ArrayAdapter.
     */
    final List<String> keys = new ArrayList<String>();
    final List<String> titles = new ArrayList<String>();
    final List<String> urls = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setNavigationIcon(toolbar);
        getSupportActionBar().setTitle(R.string.page_feedback_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // Stored as soon as the screen is created, before any link is picked.
        Globals.saveBoolean("FEEDBACK_NEVER", true, this);

        // Only the links that the config holds are offered.
        Map<String, String> links = AppConfigManager.getAppConfig(this).getLinks();
        for (int i = 0; i < LINKS.length; i++) {
            // Example: if the config holds only REPORT_BUG and FEATURE_REQUEST, the lists get two
            // entries, and position 0 maps to the bug link and its label.
            String url = links.get(LINKS[i]);
            if (!StringUtils.isEmpty(url)) {
                keys.add(LINKS[i]);
                titles.add(getResources().getString(LABELS[i]));
                urls.add(url);
            }
        }

        ListView list = (ListView) findViewById(R.id.list);
        // The adapter reads titles directly, so the loop above must finish before the list is
        // bound.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openLink(position);
            }
        });
    }

    private void openLink(int position) {
        // The config key is logged, not the URL it points to.
        ChecklistLogger.event(this, "feedback", "open", keys.get(position), null);
        Intent i = new Intent(this, Browser.class);
        i.putExtra("url", urls.get(position));
        i.putExtra("title", titles.get(position));
        startActivity(i);
        // Called after startActivity, so the animation applies to the Browser that is opening.
        transitionInto();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * The caller stays open underneath, so this screen only closes.
     */
    public void goBack() {
        finish();
        transitionBack();
    }
}
