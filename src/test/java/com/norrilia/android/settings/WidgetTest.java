/*
 * Tests the app's home-screen widget, with Robolectric playing the launcher. Manager records which
 * widget ids were told that their list data changed. Widget creates one widget, binds the app's
 * RemoteViewsService for it, and reads list rows through reflection as a launcher would, reloading
 * only after Manager has recorded a change. deliver runs the broadcasts that a tap queued and
 * returns the screen the app opened. Static caches in the widget provider, RemoteViewsService and
 * Manager outlive each test's application, so forgetWidgets clears them after every test. The
 * tests page through every list, open screens from the widget, check rows off and keep two widgets
 * apart.
 */
package com.norrilia.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.norrilia.android.AppTestCase;
import com.norrilia.android.activities.AddChecklist;
import com.norrilia.android.activities.AddEditTask;
import com.norrilia.android.activities.Checklist;
import com.norrilia.android.activities.Dashboard;
import com.norrilia.android.activities.Smartlist;
import com.norrilia.android.app.ChecklistApp;
import com.norrilia.android.app.widget.ChecklistWidgetDataProvider;
import com.norrilia.android.app.widget.ChecklistWidgetProvider;
import com.norrilia.android.app.widget.ChecklistWidgetService;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.models.Task;
import com.norrilia.android.views.TaskDestination;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

@Config(shadows = WidgetTest.Manager.class)
public class WidgetTest extends AppTestCase {

    /** The home screen's side of notifyAppWidgetViewDataChanged: the widgets told to reload their list. */
    @Implements(AppWidgetManager.class)
    public static class Manager extends ShadowAppWidgetManager {
        /**
         * The set is static so that the shadow and the Widget helper share it. It is emptied after
         * each test.
         */
        static final Set<Integer> changed = new HashSet<>();

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int[] ids, int viewId) {
            // Both overloads only record the ids. Widget.rows reloads the list later, when it is
            // next read.
            for (int id : ids) changed.add(id);
        }

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int id, int viewId) {
            changed.add(id);
        }
    }

    /** One widget on the home screen: its views, and its list rows from the app's RemoteViewsService as a launcher reads them. */
    static final class Widget {
        final Application app = RuntimeEnvironment.getApplication();
        final ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app));
        /**
         * The title is read right after construction, which relies on createWidget having run the
         * provider's update for the new id.
         */
        final int id = manager.createWidget(ChecklistWidgetProvider.class, R.layout.widget_layout);
        final IBinder rows;

        Widget() {
            Intent adapter = new Intent(app, ChecklistWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            // The intent's own URI form is set as its data, so each widget id gives a distinct
            // intent. RemoteViewsService keeps one factory per distinct intent, so each widget
            // gets its own factory.
            rows = Robolectric.setupService(ChecklistWidgetService.class).onBind(adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME))));
        }

        String title() {
            return ((TextView) manager.getViewFor(id).findViewById(R.id.title)).getText().toString();
        }

        RemoteViews row(int position) {
            // The binder is the service's list factory, and its methods are called by name through
            // reflection.
            return ReflectionHelpers.callInstanceMethod(rows, "getViewAt", ClassParameter.from(int.class, position));
        }

        List<String> rows() {
            // remove returns true only when a change was recorded, so the factory reloads once for
            // each notification, as a launcher would.
            if (Manager.changed.remove(id)) ReflectionHelpers.callInstanceMethod(rows, "onDataSetChanged");
            List<String> names = new ArrayList<>();
            // getCount is called again on each pass of the loop, and the row indices follow the
            // count that this reload produced.
            for (int i = 0; i < ReflectionHelpers.<Integer>callInstanceMethod(rows, "getCount"); i++) {
                // apply inflates the RemoteViews into a real view so its title text can be read,
                // and no parent is needed for that.
                names.add(((TextView) row(i).apply(app, null).findViewById(R.id.title)).getText().toString());
            }
            return names;
        }

        Intent tap(int viewId) {
            manager.getViewFor(id).findViewById(viewId).performClick();
            return deliver();
        }

        /** A tap on list row (R.id.row) or on a view in it: the launcher fills in the list's intent. */
        Intent tapRow(int position, int viewId) {
            // Reading the rows first loads any pending change before the tapped row is taken.
            rows();
            ListView list = manager.getViewFor(id).findViewById(R.id.list);
            RemoteViews item = row(position);
            // The flag makes the row's click handlers combine their fill-in intents with the
            // list's pending intent template, as rows in a launcher's list do.
            item.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            final View row = item.apply(app, list);
            // The one-row adapter always returns the tapped row, so it sits at list position 0
            // whatever its position in the widget.
            list.setAdapter(new BaseAdapter() {
                public int getCount() { return 1; }
                public Object getItem(int p) { return null; }
                public long getItemId(int p) { return p; }
                public View getView(int p, View convert, ViewGroup parent) { return row; }
            });
            // The list must be measured and laid out with the row as its child before
            // performItemClick can find it; the 400 by 800 size only has to hold one row.
            list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 400, 800);
            // A tap on the row itself goes through the list's item click, and a tap on any view
            // inside the row goes to that view.
            if (viewId == R.id.row) list.performItemClick(row, 0, 0);
            else row.findViewById(viewId).performClick();
            return deliver();
        }

        void showList(String title) {
            // Next is tapped at most 10 times and stops as soon as the title matches. The
            // assertion after the loop fails the test when the list is not reached within those 10
            // steps.
            for (int i = 0; i < 10 && !title.equals(title()); i++) tap(R.id.next);
            assertEquals(title, title());
        }
    }

    /** Delivers the broadcasts sent (Android hands each to a new receiver, Robolectric keeps one: its cache goes); returns the screen opened. */
    static Intent deliver() {
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            BroadcastReceiver receiver = w.getBroadcastReceiver();
            // With dataProvider cleared, the next broadcast reads the stored lists afresh, and
            // nothing is taken from the receiver's earlier state.
            if (receiver instanceof ChecklistWidgetProvider) ReflectionHelpers.setField(receiver, "dataProvider", null);
        }
        // Idling the main looper runs the queued broadcasts. The result is null when no activity
        // was started.
        ShadowLooper.idleMainLooper();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The widget lists the tasks still to do. */
    private static List<String> openTasks(TaskController tasks, long listId) {
        List<String> names = new ArrayList<>();
        for (Task task : tasks.getTasksList(listId).getSubTasks()) {
            if (!task.isCompleted()) names.add(task.getName());
        }
        return names;
    }

    private static void assertOpens(Class<?> screen, long taskId, Intent opened) {
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        // A taskId of 0 skips the destination check, as in the calls for Smartlist, AddChecklist
        // and Dashboard.
        if (taskId > 0) assertEquals(taskId, ((TaskDestination) opened.getSerializableExtra("destination")).getTaskId());
    }

    /** The widget's and Android's caches of list providers outlive the test's application. */
    @After
    public void forgetWidgets() {
        // A new empty TreeMap replaces the provider cache, so the next test's widgets start
        // without any.
        ReflectionHelpers.setStaticField(ChecklistWidgetDataProvider.class, "provider", new TreeMap<>());
        ReflectionHelpers.<Map<?, ?>>getStaticField(RemoteViewsService.class, "sRemoteViewFactories").clear();
        Manager.changed.clear();
    }

    @Test
    public void widgetShowsEveryListAndOpensTheApp() throws Exception {
        // Lists are read only once ChecklistApp.welcomeTask is null, so the counts below are taken
        // from settled lists.
        waitUntil(() -> ChecklistApp.welcomeTask == null);
        TaskController tasks = new TaskController(RuntimeEnvironment.getApplication());
        Task lists = tasks.getTasksList(0L);
        Widget widget = new Widget();

        // a new widget shows the important tasks at once
        assertEquals("Important", widget.title());
        // A new widget shows the Important smart list, which holds exactly one task at this point.
        assertEquals(1, tasks.getSmartList(0).getSubTasksSize());
        assertEquals(tasks.getSmartList(0).getSubTaskNames(), widget.rows());
        Intent smartlist = widget.tap(R.id.title);
        assertOpens(Smartlist.class, 0, smartlist);
        // The Smartlist intent carries category 0 for Important.
        assertEquals(0, smartlist.getIntExtra("category", -1));
        assertOpens(AddChecklist.class, 0, widget.tap(R.id.add));
        assertOpens(Dashboard.class, 0, widget.tap(R.id.logo));

        // next: the other smart lists, my checklists, each checklist, then round again
        List<String> titles = new ArrayList<>();
        // The eight taps walk the expected sequence: four titles from Today and overdue to My
        // checklists, then one per checklist, then Important again. Eight taps therefore imply
        // three checklists (4 + 3 + 1). At i == 3 the widget shows My checklists, whose rows are
        // the checklist names.
        for (int i = 0; i < 8; i++) {
            widget.tap(R.id.next);
            titles.add(widget.title());
            if (i == 3) {
                assertEquals(lists.getSubTaskNames(), widget.rows());
                assertOpens(Dashboard.class, 0, widget.tap(R.id.title));
            }
        }
        List<String> expected = new ArrayList<>(Arrays.asList("Today and overdue", "This week", "Recently viewed", "My checklists"));
        expected.addAll(lists.getSubTaskNames());
        expected.add("Important");
        assertEquals(expected, titles);

        // a checklist: title and add open it, a row the task
        widget.showList("Packing list");
        // Packing list is the second checklist at the top level.
        Task packing = tasks.getTasksList(lists.getSubTaskAtPosition(1).getId());
        assertEquals(openTasks(tasks, packing.getId()), widget.rows());
        assertOpens(Checklist.class, packing.getId(), widget.tap(R.id.title));
        Intent add = widget.tap(R.id.add);
        assertOpens(AddEditTask.class, 0, add);
        // AddEditTask receives the checklist as its parentId, so a new task goes into Packing
        // list.
        assertEquals(packing.getId(), add.getLongExtra("parentId", 0));
        // The third widget row must open the third subtask, so none of the first three tasks is
        // completed at this point.
        assertOpens(Checklist.class, packing.getSubTaskAtPosition(2).getId(), widget.tapRow(2, R.id.row));
    }

    @Test
    public void checkingARowCompletesItAndTheWidgetFollowsTheApp() throws Exception {
        waitUntil(() -> ChecklistApp.welcomeTask == null);
        TaskController tasks = new TaskController(RuntimeEnvironment.getApplication());
        long packing = tasks.getTasksList(0L).getSubTaskAtPosition(1).getId();
        Widget widget = new Widget();
        widget.showList("Packing list");

        // The first widget row was Clothes. After its check is tapped, Clothes is completed and
        // sits at position 2, after the two open tasks.
        widget.tapRow(0, R.id.check);
        Task done = tasks.getTasksList(packing).getSubTaskAtPosition(2);
        assertEquals("Clothes", done.getName());
        assertTrue(done.isCompleted());
        assertEquals(Arrays.asList("Toiletries", "Documents"), widget.rows());

        // the app changes the list; once a screen of the app pauses, the widget shows it
        tasks.add(packing, "Sunglasses", 0, true);
        // Pausing a Dashboard is what makes the app update the widget, and deliver then runs that
        // broadcast.
        Robolectric.buildActivity(Dashboard.class).setup().pause();
        deliver();
        assertEquals(Arrays.asList("Sunglasses", "Toiletries", "Documents"), widget.rows());
        // The refresh keeps the widget on the list it was showing.
        assertEquals("Packing list", widget.title());
    }

    @Test
    public void twoWidgetsKeepTheirOwnLists() throws Exception {
        waitUntil(() -> ChecklistApp.welcomeTask == null);
        TaskController tasks = new TaskController(RuntimeEnvironment.getApplication());
        Widget first = new Widget();
        Widget second = new Widget();
        first.showList("Packing list");
        second.showList("Baby's first weeks");
        List<String> babyRows = second.rows();

        // Checking a row in the first widget must leave the second widget's rows as they were.
        first.tapRow(0, R.id.check);
        assertEquals(Arrays.asList("Toiletries", "Documents"), first.rows());
        assertEquals(babyRows, second.rows());

        // a new checklist from the app: each widget shows the list its title names
        tasks.add((Task) null, "Camping", 0, true);
        Robolectric.buildActivity(Dashboard.class).setup().pause();
        deliver();
        for (Widget widget : new Widget[] {first, second}) {
            // shown stays -1 when no checklist matches the widget's title.
            long shown = -1;
            for (Task list : tasks.getTasksList(0L).getSubTasks()) {
                if (list.getName().equals(widget.title())) shown = list.getId();
            }
            assertEquals(openTasks(tasks, shown), widget.rows());
        }
    }
}
