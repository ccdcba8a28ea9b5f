package com.norrilia.android.lists;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.norrilia.android.activities.Checklist;
import com.norrilia.android.activities.Dashboard;
import com.norrilia.android.activities.Smartlist;
import com.norrilia.android.api.API;
import com.norrilia.android.api.SyncServiceStarter;
import com.norrilia.android.base.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.Arrays;

public class SmartlistTest extends ListsTestCase {

    @Test
    public void eachSmartListAndRefreshAfterASync() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        String email = newEmail();
        Web web = Web.register(email, "secret12");
        String trip = web.add(null, "Trip");
        String hotel = web.add(trip, "Book hotel");
        web.update(hotel, "importance", "importance", "10");
        String pack = web.add(trip, "Pack");
        web.update(pack, "due", "date", LocalDate.now().toString());
        web.update(web.add(trip, "Buy tickets"), "due", "date", LocalDate.now().minusDays(2).toString());
        web.update(web.add(trip, "Get visa"), "due", "date", LocalDate.now().plusDays(3).toString());
        new API(context).loginWithUsernamePassword(email, "secret12");
        SyncServiceStarter.startFullSync(context);

        // each header opens its smart list; Back returns to the Dashboard
        Dashboard dashboard = start(context);
        Smartlist important = open(dashboard, "Important");
        assertEquals("Important", important.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Book hotel", "Star an item to find it under Important"), rows(list(important)));
        important.onBackPressed();
        dashboard = follow(important, Dashboard.class);
        Smartlist today = open(dashboard, "Today and overdue");
        assertEquals(Arrays.asList("Buy tickets", "Pack"), rows(list(today)));
        today.onBackPressed();
        dashboard = follow(today, Dashboard.class);
        Smartlist week = open(dashboard, "This week");
        assertEquals(Arrays.asList("Get visa"), rows(list(week)));
        week.onBackPressed();
        final Dashboard back = follow(week, Dashboard.class);

        // an open checklist shows a task added on the other device once the app syncs
        waitUntil(() -> row(list(back), "Trip") != null);
        row(list(back), "Trip").performClick();
        final Checklist checklist = follow(back, Checklist.class);
        waitUntil(() -> row(list(checklist), "Get visa") != null);
        web.add(trip, "Passport");
        syncLatest(context);
        waitUntil(() -> row(list(checklist), "Passport") != null);
        checklist.onBackPressed();
        dashboard = follow(checklist, Dashboard.class);
        Smartlist recently = open(dashboard, "Recently viewed");
        assertEquals(Arrays.asList("Trip"), rows(list(recently)));
        recently.onBackPressed();
        dashboard = follow(recently, Dashboard.class);

        // so does an open smart list and the Dashboard with its counts
        important = open(dashboard, "Important");
        web.update(pack, "importance", "importance", "10");
        web.update(hotel, "status", "status", "1");
        syncLatest(context);
        final Smartlist open = important;
        waitUntil(() -> rows(list(open)).equals(Arrays.asList("Pack", "Star an item to find it under Important")));
        important.onBackPressed();
        final Dashboard last = follow(important, Dashboard.class);
        waitUntil(() -> row(list(last), "Trip") != null);
        web.add(null, "Party");
        web.update(web.add(null, "Garden"), "importance", "importance", "10");
        syncLatest(context);
        waitUntil(() -> row(list(last), "Party") != null);
        assertEquals(Arrays.asList("Important 3", "Today and overdue 2", "This week 1", "Recently viewed",
                "Getting started", "Packing list", "Baby's first weeks", "Trip", "Party", "Garden"), rows(list(last)));
    }

    private static RecyclerView list(android.app.Activity screen) {
        return screen.findViewById(R.id.listView);
    }

    private static Smartlist open(Dashboard dashboard, String header) throws Exception {
        waitUntil(() -> row(list(dashboard), header) != null);
        row(list(dashboard), header).performClick();
        final Smartlist smartlist = follow(dashboard, Smartlist.class);
        waitUntil(() -> smartlist.currentTask != null);
        return smartlist;
    }
}
