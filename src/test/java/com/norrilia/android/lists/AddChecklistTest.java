/*
 * Exercises AddChecklist: creating a checklist by name, finding templates by typed text or by
 * category, and copying a template through its preview screens. Each test signs up a new user and
 * reaches AddChecklist from Dashboard's add button. Results are read through the input's adapter,
 * the screens started next, and the server's checklist names fetched with Web. Template previews
 * form a chain of screens started for a result, and the test passes each result back by hand with
 * receiveResult.
 */
package com.norrilia.android.lists;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrilia.android.Web;
import com.norrilia.android.activities.*;
import com.norrilia.android.base.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AddChecklistTest extends ListsTestCase {

    @Test
    public void createByNameTemplateSearchAndCategories() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String email = newEmail();
        signUpAndLogIn(context, email, "secret12");
        AddChecklist add = openAddChecklist(context);
        AutoCompleteTextView input = add.findViewById(R.id.inputField);

        // an empty name is refused, by the OK button and by the keyboard
        input.setText("   ");
        add.findViewById(R.id.ok).performClick();
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(shadowOf(add).getNextStartedActivity());

        // typing searches the templates in the user's language
        input.setText("pack");
        // The search runs asynchronously, so the test waits until the adapter holds the three
        // matches.
        waitUntil(() -> input.getAdapter().getCount() == 3);
        // Each entry is name, ": ", description, as built by templates.
        assertEquals(Arrays.asList("Packing list: 0 users. 11 items", "Hospital bag: 0 users. 8 items",
                "Moving house: 0 users. 7 items"), templates(input));

        // a category fills in its word and lists its templates
        add.findViewById(R.id.tag).performClick();
        ListView categories = add.findViewById(R.id.list);
        // Waits for all eight category rows to be laid out before clicking the fifth one, at index
        // 4.
        waitUntil(() -> categories.getChildCount() == 8);
        categories.getChildAt(4).performClick();
        assertEquals("Family", input.getText().toString());
        assertEquals(View.GONE, categories.getVisibility());
        // The category's template list also loads asynchronously, so the test waits for its two
        // entries.
        waitUntil(() -> input.getAdapter().getCount() == 2);
        assertEquals("Baby's first weeks: 0 users. 8 items", templates(input).get(0));

        // a name creates the checklist and opens it; the server gets it
        input.setText("Groceries");
        // With a non-blank name the Done action creates the checklist and starts Checklist.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Checklist checklist = follow(add, Checklist.class);
        // currentTask stays null until the checklist has loaded, so reading its name earlier would
        // fail.
        waitUntil(() -> checklist.currentTask != null);
        assertEquals("Groceries", checklist.currentTask.getName());
        // The server only has the new checklist after this sync, so the Web lookup must come after
        // it.
        syncLatest(context);
        assertTrue(new Web(email, "secret12").checklists().contains("Groceries"));
    }

    @Test
    public void previewATemplateAndCustomizeIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String email = newEmail();
        signUpAndLogIn(context, email, "secret12");
        AddChecklist add = openAddChecklist(context);
        AutoCompleteTextView input = add.findViewById(R.id.inputField);
        input.setText("pack");
        waitUntil(() -> input.getAdapter().getCount() == 3);

        // "Packing list" from the drop-down opens its preview
        input.showDropDown();
        ListView dropDown = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        waitUntil(() -> dropDown.getChildCount() == 3);
        dropDown.performItemClick(dropDown.getChildAt(0), 0, 0);
        // startedForResult also checks the request code, so the preview must have been started for
        // a result.
        IntentForResult preview = startedForResult(add, Template.class);
        Template template = Robolectric.buildActivity(Template.class, preview.intent).setup().get();
        assertEquals("Packing list", template.getSupportActionBar().getTitle());
        assertEquals("Tick things off as they go into the bag.", ((TextView) template.findViewById(R.id.notes)).getText().toString());
        assertEquals(Arrays.asList("Clothes", "Toiletries", "Documents"), titles(template));

        // a group opens a nested preview, where an item offers to customize
        ((ListView) template.findViewById(R.id.list)).getChildAt(0).performClick();
        IntentForResult nestedStart = startedForResult(template, Template.class);
        Template nested = Robolectric.buildActivity(Template.class, nestedStart.intent).setup().get();
        assertEquals(Arrays.asList("T-shirts", "Socks", "Rain jacket"), titles(nested));
        ((ListView) nested.findViewById(R.id.list)).getChildAt(1).performClick();
        ok();

        // the choice goes back through the previews to AddChecklist, which customizes the template
        assertTrue(nested.isFinishing());
        // The nested preview's result is passed up by hand; the parent preview must then finish
        // with a result of its own.
        shadowOf(template).receiveResult(nestedStart.intent, shadowOf(nested).getResultCode(), shadowOf(nested).getResultIntent());
        assertTrue(template.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(template).getResultCode());
        // The template id arrives as a string extra, and AddChecklist receives this same intent
        // next.
        assertEquals("1001", shadowOf(template).getResultIntent().getStringExtra("templateId"));
        // Passes RESULT_OK explicitly, matching the code just asserted for the parent preview.
        shadowOf(add).receiveResult(preview.intent, Activity.RESULT_OK, shadowOf(template).getResultIntent());
        Checklist checklist = follow(add, Checklist.class);
        waitUntil(() -> checklist.currentTask != null);
        assertEquals("Packing list", checklist.currentTask.getName());
        assertEquals(Arrays.asList("Clothes", "Toiletries", "Documents"), checklist.currentTask.getSubTaskNames());
        // the server's own copy, beside the welcome checklist of that name
        assertEquals(2, Collections.frequency(new Web(email, "secret12").checklists(), "Packing list"));
    }

    /**
     * Starts Dashboard with an account and presses its add button, then follows to the
     * AddChecklist it starts.
     */
    private static AddChecklist openAddChecklist(Context context) throws Exception {
        Dashboard dashboard = start(context, false);
        dashboard.findViewById(R.id.menu_add).performClick();
        return follow(dashboard, AddChecklist.class);
    }

    /**
     * Builds each row with getView, without a recycled view or a parent, and joins its name and
     * description. Rows come back in adapter order, and the list is empty when nothing matched.
     */
    private static List<String> templates(AutoCompleteTextView input) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < input.getAdapter().getCount(); i++) {
            View row = input.getAdapter().getView(i, null, null);
            names.add(((TextView) row.findViewById(R.id.name)).getText() + ": " + ((TextView) row.findViewById(R.id.description)).getText());
        }
        return names;
    }
}
