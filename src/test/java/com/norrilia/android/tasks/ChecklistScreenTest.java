/*
 * Tests the notes editor of the Checklist screen. A long press on the notes text flips
 * notesSwitcher to an EditText; cancel restores the saved text, and OK stores the text in the task
 * and shows it. A subtask's notes are edited from its row menu, which opens the subtask's own
 * Checklist with the editor already showing. A sync then checks both notes on the server. The
 * second test checks that pressing OK after the task was removed keeps no notes and moves to the
 * Dashboard.
 */
package com.norrilia.android.tasks;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.norrilia.android.activities.Checklist;
import com.norrilia.android.activities.Dashboard;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TaskController;

import org.junit.Test;

public class ChecklistScreenTest extends TasksTestCase {

    /**
     * These are the notes Packing list has before any edit, as the first asserts require.
     */
    private static final String NOTES = "Tick things off as they go into the bag.";

    @Test
    public void showsSubtasksAndEditsNotes() throws Exception {
        Checklist packing = open(startLoggedIn(), "Packing list");
        assertEquals("Clothes,Toiletries,Documents", shown(packing));
        TextView notesView = (TextView) packing.findViewById(R.id.notesView);
        EditText notesEdit = (EditText) packing.findViewById(R.id.notesEdit);
        ViewSwitcher switcher = (ViewSwitcher) packing.findViewById(R.id.notesSwitcher);
        assertEquals(NOTES, notesView.getText().toString());

        // a long press opens the editor; cancel keeps the notes
        notesView.performLongClick();
        assertEquals(notesEdit, switcher.getCurrentView());
        // The OK button is shown while the editor is open.
        assertEquals(View.VISIBLE, packing.findViewById(R.id.menu_ok).getVisibility());
        notesEdit.setText("Passports first");
        packing.findViewById(R.id.menu_cancel).performClick();
        assertEquals(notesView, switcher.getCurrentView());
        // Cancel leaves the stored notes untouched.
        assertEquals(NOTES, notesView.getText().toString());

        // OK saves them, on the device and, after a sync, on the server
        notesView.performLongClick();
        // The editor reopens with the saved notes, not with the text typed before cancel.
        assertEquals(NOTES, notesEdit.getText().toString());
        notesEdit.setText("Passports first\nthen tickets");
        packing.findViewById(R.id.menu_ok).performClick();
        assertEquals("Passports first\nthen tickets", notesView.getText().toString());
        // The task is read back through TaskController, which shows the notes reached the
        // database.
        assertEquals("Passports first\nthen tickets", new TaskController(context).getTask(packing.currentTask.getId()).getNotes());

        // a subtask's notes, from its row menu: its own screen opens with the editor
        row(packing, "Documents").findViewById(R.id.menu).performClick();
        packing.switchCommand(R.id.menu_notes);
        Checklist documents = loaded(follow(packing, Checklist.class));
        EditText documentNotes = (EditText) documents.findViewById(R.id.notesEdit);
        // Opened from the notes command, the subtask's screen starts on the editor.
        assertEquals(documentNotes, ((ViewSwitcher) documents.findViewById(R.id.notesSwitcher)).getCurrentView());
        documentNotes.setText("Copies in the cloud");
        documents.findViewById(R.id.menu_ok).performClick();
        // Saving notes leaves the subtask's own children listed.
        assertEquals("Passport,Tickets", shown(documents));
        documents.onBackPressed();
        // Back returns to the parent, with its subtasks unchanged.
        assertEquals("Clothes,Toiletries,Documents", shown(loaded(follow(documents, Checklist.class))));
        sync();
        assertEquals("Passports first\nthen tickets", serverTask("Packing list").getString("notes"));
        // With two names, serverTask finds Documents under Packing list.
        assertEquals("Copies in the cloud", serverTask("Packing list", "Documents").getString("notes"));
    }

    @Test
    public void notesOfATaskRemovedMeanwhileAreNotKept() throws Exception {
        Checklist packing = open(startLoggedIn(), "Packing list");
        TextView notesView = (TextView) packing.findViewById(R.id.notesView);
        notesView.performLongClick();
        ((EditText) packing.findViewById(R.id.notesEdit)).setText("Too late");
        // the checklist goes, as when another device deleted it and a sync took that in
        TaskController tasks = new TaskController(context);
        // The task is removed while the editor is open with unsaved text.
        tasks.removeTask(tasks.getTask(packing.currentTask.getId()), 0);
        packing.findViewById(R.id.menu_ok).performClick();
        // OK then leads to the Dashboard.
        follow(packing, Dashboard.class);
        // The screen's task keeps its old notes, in memory and on view, and the typed text is
        // dropped.
        assertEquals(NOTES, packing.currentTask.getNotes());
        assertEquals(NOTES, notesView.getText().toString());
    }
}
