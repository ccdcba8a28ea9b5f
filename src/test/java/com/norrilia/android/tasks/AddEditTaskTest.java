/*
 * Walks the AddEditTask screen from the logged-in Packing list checklist. Typing shows the
 * server's name suggestions, and several subtasks are added in one visit, both with the OK button
 * and with the keyboard's done action. Both the checklist and one of its subtasks are then
 * renamed. Each screen change goes through follow, and loaded waits for the Checklist to show its
 * rows. The shown order and, after a sync, the server's names must agree.
 */
package com.norrilia.android.tasks;

import static org.junit.Assert.assertEquals;

import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.norrilia.android.activities.AddEditTask;
import com.norrilia.android.activities.Checklist;
import com.norrilia.android.base.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class AddEditTaskTest extends TasksTestCase {

    @Test
    public void addsSeveralSubtasksSuggestsNamesAndRenames() throws Exception {
        Checklist packing = open(startLoggedIn(), "Packing list");
        packing.findViewById(R.id.menu_add).performClick();
        AddEditTask add = follow(packing, AddEditTask.class);
        final AutoCompleteTextView input = (AutoCompleteTextView) add.findViewById(R.id.inputField);

        // the server suggests names as you type
        final ListAdapter suggestions = input.getAdapter();
        input.requestFocus();
        input.setText("tooth");
        // Suggestions load asynchronously, so the test waits for the two matches of "tooth".
        waitUntil(() -> suggestions.getCount() == 2);
        assertEquals("Toothbrush", suggestions.getItem(0));
        assertEquals("Toothpaste", suggestions.getItem(1));

        input.setText("sunglasses");
        add.findViewById(R.id.ok).performClick();
        // A successful add clears the field and shows a toast, ready for the next name.
        assertEquals("", input.getText().toString());
        assertEquals(add.getString(R.string.page_addTask_added), ShadowToast.getTextOfLatestToast());
        input.setText("Hat");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        input.setText("   ");
        add.findViewById(R.id.ok).performClick();
        // A blank name is not added, and the field keeps its spaces.
        assertEquals("   ", input.getText().toString());
        add.onBackPressed();
        packing = loaded(follow(add, Checklist.class));
        // New subtasks come before the existing ones, in the order they were added, and the
        // lowercase "sunglasses" is shown capitalised.
        assertEquals("Sunglasses,Hat,Clothes,Toiletries,Documents", shown(packing));

        // rename the checklist from the toolbar, and a subtask from its row menu
        packing.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
        AddEditTask edit = follow(packing, AddEditTask.class);
        AutoCompleteTextView name = (AutoCompleteTextView) edit.findViewById(R.id.inputField);
        assertEquals("Packing list", name.getText().toString());
        name.setText("Holiday packing");
        edit.findViewById(R.id.doneOrange).performClick();
        packing = loaded(follow(edit, Checklist.class));
        assertEquals("Holiday packing", ((TextView) packing.findViewById(R.id.actionbarTitle)).getText().toString());
        row(packing, "Hat").findViewById(R.id.menu).performClick();
        // The row's menu button opens a command menu, and switchCommand picks its edit entry.
        packing.switchCommand(R.id.menu_edit);
        edit = follow(packing, AddEditTask.class);
        name = (AutoCompleteTextView) edit.findViewById(R.id.inputField);
        name.setText("Sun hat");
        // The keyboard's done action saves the rename, as the done button did for the checklist.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        packing = loaded(follow(edit, Checklist.class));
        assertEquals("Sunglasses,Sun hat,Clothes,Toiletries,Documents", shown(packing));

        sync();
        // The server's children of the renamed checklist must match the screen, in the same order.
        assertEquals("Sunglasses,Sun hat,Clothes,Toiletries,Documents", names(serverTask("Holiday packing")));
    }
}
