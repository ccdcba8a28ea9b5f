/*
 * Drives the Dashboard's toolbar search through its suggestion adapter, checking the rows the
 * adapter builds and the task that tapping a row opens. Both tests start from a Dashboard that
 * holds the welcome checklists, where the query "tooth" matches exactly two tasks. The second test
 * builds its own Dashboard controller so that it can pause and resume the screen after the query
 * has been typed.
 */
package com.norrilia.android.lists;

import static org.junit.Assert.assertEquals;

import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norrilia.android.activities.Checklist;
import com.norrilia.android.activities.Dashboard;
import com.norrilia.android.base.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SearchTest extends ListsTestCase {

    @Test
    public void searchFromTheDashboardOpensTheResult() throws Exception {
        Dashboard dashboard = start(RuntimeEnvironment.getApplication(), true);
        MenuItem search = ((Toolbar) dashboard.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        // The SearchView exists as the item's action view only after the item has been expanded,
        // so the cast on the next line depends on this call coming first.
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        // Passing false types the query without submitting it, so the adapter fills with
        // suggestions and no search is run.
        searchView.setQuery("tooth", false);

        // the suggestions: two tasks of the welcome checklists
        CursorAdapter results = searchView.getSuggestionsAdapter();
        assertEquals(2, results.getCount());
        // getView needs a parent to inflate rows into, and a bare FrameLayout stands in for the
        // dropdown list.
        FrameLayout list = new FrameLayout(dashboard);
        View first = results.getView(0, null, list);
        View second = results.getView(1, null, list);
        assertEquals("Toothbrush", name(first));
        assertEquals("Toothpaste", name(second));
        // scrolling hands a row back for another result: it shows the result it now opens
        View recycled = results.getView(1, first, list);
        assertEquals("Toothpaste", name(recycled));
        assertEquals("Toothpaste", name(second));

        // The row was created for Toothbrush and later rebound, so opening Toothpaste proves the
        // click follows the latest bind.
        recycled.performClick();
        Checklist checklist = follow(dashboard, Checklist.class);
        // The Checklist loads its task asynchronously, so currentTask is polled before it is read.
        waitUntil(() -> checklist.currentTask != null);
        assertEquals("Toothpaste", checklist.currentTask.getName());
    }

    @Test
    public void suggestionsStillShowWhenTheDashboardComesBack() throws Exception {
        start(RuntimeEnvironment.getApplication(), true);
        ActivityController<Dashboard> controller = Robolectric.buildActivity(Dashboard.class).setup();
        Dashboard dashboard = controller.get();
        // Waiting for currentTask keeps the query from being typed before the Dashboard has loaded
        // its lists.
        waitUntil(() -> dashboard.currentTask != null);
        MenuItem search = ((Toolbar) dashboard.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        searchView.setQuery("tooth", false);

        // After a pause and a resume the adapter must still produce rows. The row is built with a
        // fresh parent because the old one belonged to the first test's flow.
        controller.pause().resume();
        assertEquals("Toothbrush", name(searchView.getSuggestionsAdapter().getView(0, null, new FrameLayout(dashboard))));
    }

    /**
     * Reads the task name from a suggestion row, by the R.id.name view that every row is expected
     * to carry.
     */
    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.name)).getText().toString();
    }
}
