/*
 * Lists everyone a task's root checklist is shared with, placing the signed-in user first, and
 * lets the user stop sharing with a contact or open the invite screen. onCreate reads the task id
 * and wires the toolbar and list. onResume reloads the task and starts LoadContactsList, which
 * builds the contact list off the UI thread and hands it to the adapter. Removing a contact goes
 * through a confirmation dialog, then stopSharing. The row is dropped only when the controller
 * reports success.
 */
package com.norrilia.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.norrilia.android.adapters.AssignContactsAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.controllers.ContactController;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.models.Contact;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.ChecklistAsyncTask;

import java.util.ArrayList;

/**
 * Shows the contacts a checklist is shared with
 */
public class AssignContact extends BaseActivity {
    AssignContact context;

    Toolbar toolbar;

    ListView listView;
    AssignContactsAdapter adapter;

    /**
     * Defaults to true, but onCreate overwrites it from extras with no default, so a missing extra
     * becomes false.
     */
    boolean returnParent;

    /**
     * The task id of the touched task
     */
    long taskId;

    /**
     * The task
     */
    public Task task;

    /**
     * Both controllers are created before the task id check, so onResume can use them.
     */
    TaskController taskController;
    ContactController contactController;

    public AssignContact() {
        returnParent = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contacts_assign);
        context = this;

        taskController = new TaskController(context);
        contactController = new ContactController(context);

        // get the task id
        try {
            // Missing extras throw here and the catch leaves taskId at 0, which sends the user to
            // the dashboard.
            taskId = getIntent().getExtras().getLong("taskId");
        }
        catch (Exception ex) {
        }
        if (taskId == 0) {
            // if we don't have a touched task id, this page cannot show
            navigateToDashboard();
        }
        else {
            toolbar = (Toolbar)findViewById(R.id.toolbar);
            setNavigationIcon(toolbar);
            // Any item in this menu opens the invite screen, because the listener below ignores
            // which item was clicked.
            toolbar.inflateMenu(R.menu.assign_menu);
            tintMenu(toolbar.getMenu(), R.attr.colorIcons, R.attr.colorAccent);
            setSupportActionBar(toolbar);

            getSupportActionBar().setTitle(R.string.page_shareChecklist_title);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });

            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    inviteContacts();
                    return true;
                }
            });

            // Bundle.getBoolean without a default yields false when the key is absent.
            returnParent = getIntent().getExtras().getBoolean("returnParent");

            // sets up contacts list adapter
            adapter = new AssignContactsAdapter(context);

            // list view
            listView = (ListView)findViewById(R.id.list);
            listView.setAdapter(adapter);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The same menu is also inflated here for the action bar. onOptionsItemSelected also
        // ignores the item and always invites.
        getMenuInflater().inflate(R.menu.assign_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        inviteContacts();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // reload the task
        task = taskController.getTask(taskId);

        if (task == null) {
            // the task couldn't be loaded
            navigateToDashboard();
        }
        else {
            // manually fire the task to ensure data is current
            new LoadContactsList().startTask();
        }
    }

    public void inviteContacts() {
        // Passes the loaded Task and a fromAssign flag, so InviteContacts knows it was opened from
        // this screen.
        Intent i = new Intent(context, InviteContacts.class);

        Bundle bundle = new Bundle();
        bundle.putBoolean("fromAssign", true);
        bundle.putSerializable("task", task);
        i.putExtras(bundle);

        startActivity(i);
        transitionInto();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    public void goBack() {
        // returning to the task
        navigateToTask(returnParent ? task.getParentId() : task.getId(), false);
    }

    /**
     * @param position
     *            of the contact in the list
     */
    public void stopSharingConfirm(final int position) {

        // Row 0 is always the signed-in user inserted by LoadContactsList, so it cannot be
        // unshared.
        if (position == 0)
            return;

        final Contact contact = adapter.getContact(position);
        if (contact != null) {

            String msg = context.getResources().getString(R.string.page_assign_stopShare);
            // The {name} placeholder is replaced only when the contact has a name.
            if (contact != null && contact.getName() != null) {
                msg = msg.replace("{name}", contact.getName());
            }

            new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.popup_confirm)).setMessage(msg)
                    .setNegativeButton(context.getResources().getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(context.getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The contact is looked up again by position inside stopSharing.
                            stopSharing(position);
                        }
                    }).create().show();
        }
    }

    protected void stopSharing(int position) {
        Contact contact = adapter.getContact(position);
        if (contact != null) {
            // When unShareTask returns false the list is left as it was.
            if (taskController.unShareTask(task, contact) == true) {
                adapter.removeContact(contact);
            }
        }
    }

    /**
     * A subclass of AsyncTask to load the list of assign contacts
     */
    class LoadContactsList extends ChecklistAsyncTask<Void, Void, ArrayList<Contact>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<Contact> doInBackground(Void... param) {
            // Shares are read from the root checklist, so opening this screen from any subtask
            // shows the same list.
            Task root = taskController.getRootTask(task);

            // get the assign users that this list is shared with
            String sharedContactIds = root.getCommaSeparatedShareAccountContactIds();

            if (AppConfig.isDebug()) {
                Log.d("AssignContact", "LoadContactsList.shared accounts/contacts:" + sharedContactIds);
            }

            ArrayList<Contact> contacts = new ArrayList<Contact>();

            // A blank id string skips the lookup, leaving only the user's own row.
            if (sharedContactIds.trim().length() > 0) {
                contacts = (ArrayList<Contact>)contactController.getContactsFromContactIds(sharedContactIds, false);
            }

            // Builds a row for the signed-in user, with no contact record behind it. Its name is
            // the stored "username", or the localized "me" string when that is unset. Its email is
            // the same stored value, or empty.
            Contact contact = new Contact();

            contact.setName(Globals.getString("username", getResources().getString(R.string.page_assign_me), context));
            contact.setEmail(Globals.getString("username", "", context));
            contact.setStatus(Contact.STATUS_ACTIVE);
            contacts.add(0, contact);

            return contacts;
        }

        @Override
        protected void onPostExecute(ArrayList<Contact> contacts) {
            // bind to the UI
            adapter.setContacts(contacts);
        }
    }
}
