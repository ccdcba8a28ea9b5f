/*
 * Lets the user type a name to add a new task under a parent or to rename an existing task or
 * checklist, with the mode and ids taken from the intent extras. onCreate reads the extras, sets
 * the title and wires the input field to an autocomplete adapter whose trigger length comes from
 * app config. Each text change calls setAddIcon to swap which done button shows. The DONE key, the
 * ok view and the orange button all lead to saveResult. In add mode it keeps the screen open for
 * the next entry; in edit mode it saves and leaves through goBack.
 */
package com.norrilia.android.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrilia.android.adapters.TasksAutoCompleteAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;

import java.util.ArrayList;

public class AddEditTask extends BaseActivity implements View.OnClickListener {
    /**
     * The instance of this activity
     */
    AddEditTask context;

    /**
     * Picks where goBack leads: true returns to parentId, false to taskId. Defaults to true and is
     * overwritten from extras in onCreate.
     */
    boolean returnParent;

    boolean add; // add/edit task
    /**
     * Insertion position handed to TaskController.add. After each successful add it becomes the
     * new task's position plus one, so consecutive entries land one after another.
     */
    int position;

    String name;
    long parentId;
    long taskId;

    ArrayList<String> keywords;

    AutoCompleteTextView inputField;

    Button addOrange;
    Button addBlue;

    Toolbar toolbar;

    public AddEditTask() {
        position = 0;
        parentId = 0;
        taskId = 0;
        returnParent = true;
        add = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // On this branch no layout is set and inputField, the buttons and the toolbar stay null.
        if (bundle == null) {
            // without extras there is nothing to add or edit
            navigateToDashboard();
        }
        else {
            parentId = bundle.getLong("parentId");
            taskId = bundle.getLong("taskId");
            position = bundle.getInt("position");
            // Only returnParent gets an explicit default; the other missing extras fall back to
            // Bundle defaults of 0 or false.
            returnParent = bundle.getBoolean("returnParent", true);

            add = bundle.getBoolean("add");
            // Used as the prefix of the autocomplete log event. For example, add false with
            // parentId 0 gives "EditChecklist", logged as "EditChecklist-autocomplete".
            activityName = add ? "AddTask" : (parentId == 0 ? "EditChecklist" : "EditTask");
            name = bundle.getString("name");
            if (name == null) {
                name = "";
            }

            setContentView(R.layout.activity_add_task);
            context = this;

            // button: OK
            RelativeLayout ok = (RelativeLayout)findViewById(R.id.ok);
            // The activity is the shared click listener, and onClick dispatches on the view id.
            ok.setOnClickListener(context);

            // new toolbar
            toolbar = (Toolbar)findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            setNavigationIcon(toolbar);

            // back arrow (with transition)
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });

            // title
            getSupportActionBar().setTitle(R.string.page_addTask_title);

            addOrange = (Button)findViewById(R.id.doneOrange);
            addOrange.setOnClickListener(context);

            // No click listener is set on this button; setAddIcon shows it only while the field is
            // empty.
            addBlue = (Button)findViewById(R.id.done);

            // In add mode both buttons keep the backgrounds from the layout.
            if (add) {
                // adding a task
                toolbar.setTitle(getResources().getString(R.string.page_addTask_title));
            }
            else {
                // editing/renaming a task
                if (parentId == 0) {
                    // root task
                    toolbar.setTitle(getResources().getString(R.string.page_editChecklist_title));
                }
                else {
                    toolbar.setTitle(getResources().getString(R.string.page_editTask_title));
                }

                // In edit mode the backgrounds are chosen once from the name passed in, with done
                // icons when it is non-empty and add icons otherwise. They are not updated as the
                // user types.
                if (isValidName(name)) {
                    addOrange.setBackgroundResource(R.drawable.done_orange);
                    addBlue.setBackgroundResource(R.drawable.done);
                }
                else {
                    addOrange.setBackgroundResource(R.drawable.add_orange);
                    addBlue.setBackgroundResource(R.drawable.add);
                }
            }

            keywords = new ArrayList<String>();
            TasksAutoCompleteAdapter autoCompleteAdapter = new TasksAutoCompleteAdapter(context, R.layout.row_autocomplete_task);

            inputField = (AutoCompleteTextView)findViewById(R.id.inputField);
            inputField.setAdapter(autoCompleteAdapter);

            AppConfig config = AppConfigManager.getAppConfig(context);
            // Fallback length. A missing setting makes parseInt receive null and throw, and the
            // empty catch keeps 2. A value of "3" shows suggestions from the third character on.
            int threshold = 2;
            try {
                threshold = Integer.parseInt(config.getSettings().get("tasks-autocomplete-chars"));
            }
            catch (Exception e) {
            }
            inputField.setThreshold(threshold);
            inputField.append(name);

            inputField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // Stays null if the item lookup throws, and the event is still logged with a
                    // null value.
                    String result = null;
                    try {
                        result = parent.getItemAtPosition(pos).toString();
                    }
                    catch (Exception e) {
                    }
                    ChecklistLogger.event(context, "task", activityName + "-autocomplete", result, null);
                }
            });
            inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Matches the soft keyboard's DONE action or a hardware Enter. It only accepts
                    // ACTION_DOWN, so one key press saves once instead of once for down and once
                    // for up.
                    if (actionId == EditorInfo.IME_ACTION_DONE
                            || (event != null
                            && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            && event.getAction() == KeyEvent.ACTION_DOWN)) {
                        // DONE key pressed
                        saveResult();
                        handled = true;
                    }
                    return handled;
                }
            });
            inputField.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    setAddIcon();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // Initial sync, because the name was appended before the watcher existed.
            setAddIcon();
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok:
            case R.id.doneOrange:
                saveResult();
                break;

            default:
                break;
        }
    }

    /**
     * Counts whitespace-only text as valid, while saveResult trims. For example, "  " shows the
     * orange button, but saving it does nothing.
     */
    private boolean isValidName(String name) {
        return (name != null && name.length() > 0);
    }

    public void setAddIcon() {
        // The orange button shows for any non-empty text and the blue one for empty text, so
        // exactly one of them is visible.
        if (isValidName(inputField.getText().toString())) {
            addOrange.setVisibility(View.VISIBLE);
            addBlue.setVisibility(View.GONE);
        }
        else {
            addOrange.setVisibility(View.GONE);
            addBlue.setVisibility(View.VISIBLE);
        }
    }

    public void goBack() {
        // Returns to the parent's view or to the task itself, depending on returnParent.
        navigateToTask(returnParent ? parentId : taskId, false);
    }

    private void saveResult() {
        // validate the name
        boolean validName = inputField.getText().toString().trim().length() != 0;
        // Empty or blank input is ignored silently, with no message and no navigation.
        if (validName == true) {
            TaskController taskController = new TaskController(context);

            if (add) {
                // create new task
                Task nTask = taskController.add(parentId, inputField.getText().toString(), position, true);

                // When add returns null nothing changes, and the typed text stays in the field.
                if (nTask != null) {
                    ChecklistLogger.event(context, "task", "added", null, null);

                    // increment to next position
                    this.position = nTask.getPosition() + 1;
                    // Clearing the field fires the text watcher, which switches back to the blue
                    // button.
                    inputField.setText("");
                    name = "";

                    showToast(R.string.page_addTask_added);
                }
            }
            else {
                // The name is stored untrimmed, and the screen closes right after the update.
                name = inputField.getText().toString();
                taskController.updateName(taskId, name);

                goBack();
            }
        }
    }
}
