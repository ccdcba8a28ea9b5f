package com.norrilia.android.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.norrilia.android.activities.Checklist;
import com.norrilia.android.activities.Dashboard;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.MediaController;
import com.norrilia.android.controllers.TaskController;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

public class ChecklistScreenTest extends TasksTestCase {

    @Test
    public void checklistShowsSubtasksAndEditsNotes() throws Exception {
        Dashboard dashboard = startLoggedIn();
        Checklist packing = open(dashboard, "Packing list");
        assertEquals("Clothes,Toiletries,Documents", shown(packing));
        TextView notesView = (TextView) packing.findViewById(R.id.notesView);
        EditText notesEdit = (EditText) packing.findViewById(R.id.notesEdit);
        ViewSwitcher switcher = (ViewSwitcher) packing.findViewById(R.id.notesSwitcher);
        assertEquals("Tick things off as they go into the bag.", notesView.getText().toString());

        // a long press opens the editor; cancel keeps the notes
        notesView.performLongClick();
        assertEquals(notesEdit, switcher.getCurrentView());
        assertEquals(View.VISIBLE, packing.findViewById(R.id.menu_ok).getVisibility());
        notesEdit.setText("Passports first");
        packing.findViewById(R.id.menu_cancel).performClick();
        assertEquals(notesView, switcher.getCurrentView());
        assertEquals("Tick things off as they go into the bag.", notesView.getText().toString());

        // OK saves them, on the device and, after a sync, on the server
        notesView.performLongClick();
        assertEquals("Tick things off as they go into the bag.", notesEdit.getText().toString());
        notesEdit.setText("Passports first\nthen tickets");
        packing.findViewById(R.id.menu_ok).performClick();
        assertEquals(notesView, switcher.getCurrentView());
        assertEquals("Passports first\nthen tickets", notesView.getText().toString());
        assertEquals(View.VISIBLE, packing.findViewById(R.id.menu_add).getVisibility());
        assertEquals("Passports first\nthen tickets", new TaskController(context).getTask(packing.currentTask.getId()).getNotes());
        sync();
        assertEquals("Passports first\nthen tickets", serverTask("Packing list").getString("notes"));

        // a subtask opens its own screen with its items; back returns to the checklist
        Checklist clothes = open(packing, "Clothes");
        assertEquals("T-shirts,Socks,Rain jacket", shown(clothes));
        clothes.onBackPressed();
        assertEquals("Clothes,Toiletries,Documents", shown(loaded(follow(clothes, Checklist.class))));
    }

    @Test
    public void attachmentsShowAsHeaderRows() throws Exception {
        Dashboard dashboard = startLoggedIn();
        long packingId = new TaskController(context).getOrCreateChecklistId("Packing list");
        File photo = new File(context.getCacheDir(), "bag.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(new byte[] {1, 2, 3});
        out.close();
        assertTrue(new MediaController(context).uploadMedia(null, photo.getPath(), packingId) != null);

        Checklist packing = open(dashboard, "Packing list");
        waitUntil(() -> shown(packing).startsWith("bag.jpg"));
        assertEquals("bag.jpg,Clothes,Toiletries,Documents", shown(packing));
    }

    @Test
    public void notesOfATaskRemovedMeanwhileAreNotKept() throws Exception {
        Dashboard dashboard = startLoggedIn();
        Checklist packing = open(dashboard, "Packing list");
        TextView notesView = (TextView) packing.findViewById(R.id.notesView);
        notesView.performLongClick();
        ((EditText) packing.findViewById(R.id.notesEdit)).setText("Too late");
        // the checklist goes, as when another device deleted it and a sync took that in
        new TaskController(context).removeTask(new TaskController(context).getTask(packing.currentTask.getId()), 0);
        packing.findViewById(R.id.menu_ok).performClick();
        follow(packing, Dashboard.class);
        assertEquals("Tick things off as they go into the bag.", packing.currentTask.getNotes());
        assertEquals("Tick things off as they go into the bag.", notesView.getText().toString());
    }
}
