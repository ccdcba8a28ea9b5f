/*
 * Drives the task list's RecyclerView with synthetic touch events to check that a long-press drag
 * reorders rows and a plain horizontal swipe deletes one. gesture builds one whole down, move and
 * up sequence through touch, which advances the paused main looper after each event so the list's
 * handlers run in between. Each test then compares the visible row names, a freshly reopened
 * screen and, after sync, the server's copy.
 */
package com.norrilia.android.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.norrilia.android.activities.Checklist;
import com.norrilia.android.activities.Dashboard;

import org.junit.Test;

import java.time.Duration;

public class DragAndSwipeTest extends TasksTestCase {

    /**
     * Every event of one gesture carries the same down time, which ties the moves and the lift to
     * their press. Idling 20 ms after each dispatch lets the list's posted callbacks run and gives
     * the next event a later time.
     */
    private static void touch(RecyclerView list, int action, float x, float y, long down) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Puts a finger on the row, holds it (long press: drag) or not (swipe), moves it by dx, dy in steps and lifts it. */
    private static void gesture(Activity activity, String name, boolean hold, float dx, float dy) {
        RecyclerView list = list(activity);
        View row = row(activity, name);
        // Starts at the row's centre in the list's own coordinates; row returns a direct child of
        // the list, so getLeft and getTop already match them.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, x, y, down);
        if (hold) {
            // Holding past the long-press timeout before the first move is what makes this a drag
            // rather than a swipe.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        }
        // Twenty equal steps: for dy = 250 the moves go to y + 12.5, y + 25, up to y + 250, and
        // the lift is sent at that last point.
        for (int i = 1; i <= 20; i++) {
            touch(list, MotionEvent.ACTION_MOVE, x + dx * i / 20, y + dy * i / 20, down);
        }
        touch(list, MotionEvent.ACTION_UP, x + dx, y + dy, down);
        // Two seconds let the drop or swipe-out settle before the caller reads the rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void dragReordersRows() throws Exception {
        Dashboard dashboard = startLoggedIn();
        // 2.5 row heights carries Getting started past the two checklists below it; only the tail
        // of the dashboard is checked.
        gesture(dashboard, "Getting started", true, 0, 2.5f * row(dashboard, "Packing list").getHeight());
        assertTrue(shown(dashboard), shown(dashboard).endsWith(",Packing list,Baby's first weeks,Getting started"));

        Checklist packing = open(dashboard, "Packing list");
        int height = row(packing, "Clothes").getHeight();
        // Starting from Clothes, Toiletries, Documents, 2.5 heights down lands last, then 1.5 up
        // lands in the middle.
        gesture(packing, "Clothes", true, 0, 2.5f * height);
        assertEquals("Toiletries,Documents,Clothes", shown(packing));
        gesture(packing, "Clothes", true, 0, -1.5f * height);
        assertEquals("Toiletries,Clothes,Documents", shown(packing));
        assertEquals("Toiletries,Clothes,Documents", shown(reopen(packing)));
        sync();
        assertEquals("Toiletries,Clothes,Documents", names(serverTask("Packing list")));
        // The server's checklist order follows the first drag too: index 2 is the third checklist.
        assertEquals("Getting started", serverChecklists().getJSONObject(2).getString("name"));
    }

    @Test
    public void headerRowsStayAndSwipeDeletes() throws Exception {
        Dashboard dashboard = startLoggedIn();
        attachPhoto("Packing list", "bag.jpg");
        final Checklist packing = open(dashboard, "Packing list");
        // The photo row does not show at once, so the test waits for it.
        waitUntil(() -> shown(packing).startsWith("bag.jpg"));
        int height = row(packing, "Clothes").getHeight();
        // The photo header is expected to stay first, whether it is dragged or swiped.
        gesture(packing, "bag.jpg", true, 0, 2.5f * height);
        gesture(packing, "bag.jpg", false, 400, 0);
        assertEquals("bag.jpg,Clothes,Toiletries,Documents", shown(packing));
        gesture(packing, "Clothes", true, 0, 1.5f * height);
        assertEquals("bag.jpg,Toiletries,Clothes,Documents", shown(packing));
        Checklist again = reopen(packing);
        assertEquals("bag.jpg,Toiletries,Clothes,Documents", shown(again));

        Checklist clothes = open(again, "Clothes");
        gesture(clothes, "Socks", false, 400, 0);
        assertEquals("T-shirts,Rain jacket", shown(clothes));
        sync();
        assertEquals("T-shirts,Rain jacket", names(serverTask("Packing list", "Clothes")));
        // The server's list has no photo entry, so the header is not one of its subtasks.
        assertEquals("Toiletries,Clothes,Documents", names(serverTask("Packing list")));
    }
}
