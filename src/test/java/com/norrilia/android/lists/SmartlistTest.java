/*
 * Creates an account and a shared "Trip" checklist on the server through Web, syncs it into the
 * app, and walks each smart list from its Dashboard header. The same test then changes tasks on
 * the server while a checklist, a smart list and the Dashboard are on screen, and checks that
 * syncLatest makes each one redraw. The open and back helpers keep the order these screens need:
 * tap a header, wait for the Smartlist's currentTask, then return to the Dashboard through Back.
 */
package com.norrilia.android.lists;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import com.norrilia.android.Web;
import com.norrilia.android.activities.*;
import com.norrilia.android.api.API;
import com.norrilia.android.api.SyncServiceStarter;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.models.Task;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.Arrays;

public class SmartlistTest extends ListsTestCase {

    @Test
    public void eachSmartListAndWhatASyncChanges() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String email = newEmail();
        Web web = Web.register(email, "secret12");
        // This second account exists so that inviting the "bo" address below yields a contact who
        // has an account, unlike the "cy" address.
        Web.register("bo" + email, "secret12");
        String trip = web.add(null, "Trip");
        String hotel = web.add(trip, "Book hotel");
        // Importance 10 is what puts Book hotel under Important.
        web.update(hotel, "importance", "importance", "10");
        String pack = web.add(trip, "Pack");
        // Pack is due today and Buy tickets two days ago, so both count as today and overdue. Get
        // visa, due three days ahead, is expected only under This week.
        web.update(pack, "due", "date", LocalDate.now().toString());
        web.update(web.add(trip, "Buy tickets"), "due", "date", LocalDate.now().minusDays(2).toString());
        web.update(web.add(trip, "Get visa"), "due", "date", LocalDate.now().plusDays(3).toString());
        // shared with someone who has an account and with someone who has none yet
        web.update(trip, "share", "contactId", web.invite("bo" + email));
        web.update(trip, "share", "contactId", web.invite("cy" + email));
        new API(context).loginWithUsernamePassword(email, "secret12");
        SyncServiceStarter.startFullSync(context);

        // each header opens its smart list; Back returns to the Dashboard
        Smartlist important = open(start(context, false), "Important");
        assertEquals("Important", important.getSupportActionBar().getTitle());
        // The Important list is expected to show its hint row after its one starred task.
        assertEquals(Arrays.asList("Book hotel", "Star an item to find it under Important"), rows(important));
        Smartlist today = open(back(important), "Today and overdue");
        // Buy tickets, two days overdue, sorts before Pack, which is due today.
        assertEquals(Arrays.asList("Buy tickets", "Pack"), rows(today));
        Smartlist week = open(back(today), "This week");
        assertEquals(Arrays.asList("Get visa"), rows(week));

        // an open checklist shows what another device adds once the app syncs; new tasks share the checklist
        Dashboard dashboard = back(week);
        tap(dashboard, "Trip");
        Checklist checklist = follow(dashboard, Checklist.class);
        waitUntil(() -> row(checklist, "Get visa") != null);
        // The task is added on the server after the checklist is already showing, so only the
        // syncLatest call brings it onto the screen.
        web.add(trip, "Passport");
        syncLatest(context);
        waitUntil(() -> row(checklist, "Passport") != null);
        checklist.findViewById(R.id.menu_add).performClick();
        AddEditTask add = follow(checklist, AddEditTask.class);
        ((TextView) add.findViewById(R.id.inputField)).setText("Stove");
        add.findViewById(R.id.ok).performClick();
        TaskController tasks = new TaskController(context);
        Task shared = tasks.getTasksList(checklist.currentTask.getId());
        // The two invites above are expected to become one account id and one contact id on the
        // checklist.
        assertEquals(1, shared.getShareAccountIds().size());
        assertEquals(1, shared.getShareContactIds().size());
        for (String name : new String[] {"Passport", "Stove"}) {
            // Each task is found by name among the checklist's subtasks and then reloaded by id,
            // so the check covers what was stored and not the list in memory.
            Task stored = tasks.getTask(shared.getSubTaskAtPosition(shared.getSubTaskNames().indexOf(name)).getId());
            assertEquals(name, shared.getShareAccountIds(), stored.getShareAccountIds());
            assertEquals(name, shared.getShareContactIds(), stored.getShareContactIds());
        }

        checklist.onBackPressed();
        // Trip is the only checklist opened in this run, so Recently viewed is expected to hold
        // just that one.
        Smartlist recently = open(follow(checklist, Dashboard.class), "Recently viewed");
        assertEquals(Arrays.asList("Trip"), rows(recently));

        // so does an open smart list, and the Dashboard with its counts
        Smartlist open = open(back(recently), "Important");
        web.update(pack, "importance", "importance", "10");
        // Starring Pack and changing Book hotel's status on the server are expected to swap the
        // two tasks in the open Important list.
        web.update(hotel, "status", "status", "1");
        syncLatest(context);
        // Both conditions are polled together because the list may redraw in more than one step.
        waitUntil(() -> rows(open).contains("Pack") && !rows(open).contains("Book hotel"));
        Dashboard last = back(open);
        // Waiting for the Dashboard's rows ensures the next server change lands on a screen that
        // has already loaded.
        waitUntil(() -> row(last, "Trip") != null);
        web.update(web.add(null, "Garden"), "importance", "importance", "10");
        syncLatest(context);
        waitUntil(() -> row(last, "Garden") != null);
        // The first Dashboard row is the Important header with its count, which must now include
        // Garden.
        assertEquals("Important 3", rows(last).get(0));
    }

    /**
     * Opens a smart list from the named Dashboard header. It returns only after the Smartlist has
     * loaded its currentTask, so the caller can read its rows at once.
     */
    private static Smartlist open(Dashboard dashboard, String header) throws Exception {
        tap(dashboard, header);
        Smartlist smartlist = follow(dashboard, Smartlist.class);
        waitUntil(() -> smartlist.currentTask != null);
        return smartlist;
    }

    /**
     * Back finishes the Smartlist, and follow yields the Dashboard it returns to, which the caller
     * uses for the next header.
     */
    private static Dashboard back(Smartlist smartlist) throws Exception {
        smartlist.onBackPressed();
        return follow(smartlist, Dashboard.class);
    }
}
