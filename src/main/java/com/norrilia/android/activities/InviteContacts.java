/*
 * Shows the user's contacts in a searchable list and lets the user invite, accept, share a task
 * with, or remove them through ContactController and TaskController. onCreate wires the search
 * box, which filters the adapter and turns the add button on only while the text passes
 * validEmail, and starts LoadContactsList to fill the adapter off the main thread; the load runs
 * again once READ_CONTACTS is granted. A tap on a row goes through contactClicked, which picks
 * accept, a pending reminder or an invite confirmation, and a confirmed invite ends in
 * addContact(position, contact). When the caller sets fromAssign, a saved contact is also shared
 * with the passed task and the screen closes.
 */
package com.norrilia.android.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrilia.android.adapters.InviteContactsAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.ContactController;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Contact;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.ChecklistAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class InviteContacts extends BaseActivity implements View.OnClickListener {
	EditText searchField;
	InviteContactsAdapter adapter;
	Button addButton;
	InviteContacts context;
	ListView listView;
	public boolean editMode = false;
	String EDIT = null;
	String DONE = null;
	TextView edit;
	Toolbar toolbar;
	/**
	 * Set from the "fromAssign" extra. When true, each saved contact is shared with task and the
	 * screen closes instead of staying on the list.
	 */
	public boolean fromAssign = false;
	/**
	 * Read from the "task" extra and only used when fromAssign is true, as the task handed to
	 * shareTask.
	 */
	Task task;
	TaskController taskController;
	ContactController contactController;
	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 22;


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts_invite);
		context = this;
		contactController = new ContactController(context);
		taskController = new TaskController(context);

		EDIT = this.getResources().getString( R.string.page_inviteContact_edit);
		DONE = this.getResources().getString( R.string.common_done);

		Bundle extras = this.getIntent().getExtras();
		// With no extras, fromAssign stays false and task stays null, so the screen works as a
		// plain contact list.
		if (extras != null) {
			fromAssign = extras.getBoolean("fromAssign");
			task = (Task)extras.get("task");
		}

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setNavigationIcon(toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		if (fromAssign) {
			getSupportActionBar().setTitle(this.getResources().getString( R.string.page_inviteContact_title) );
		} else {
			getSupportActionBar().setTitle(this.getResources().getString( R.string.page_contacts_title) );
		}

		RelativeLayout add = (RelativeLayout) findViewById(R.id.add);
		add.setOnClickListener(context);

		addButton = (Button) findViewById( R.id.addButton);
		addButton.setOnClickListener(context);
		addButton.setBackgroundResource(R.drawable.add);
		// The add button starts inactive. The text watcher below turns it on only while the typed
		// text is a plausible email.
		addButton.setClickable(false);

		adapter = new InviteContactsAdapter(context);
		listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapter);

		searchField = (EditText) findViewById( R.id.searchField);
		searchField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable arg0) {}

			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}

			public void onTextChanged(CharSequence text, int start,	int before, int count) {
				adapter.filterContacts(text.toString());
				if (validEmail(text.toString())){
					addButton.setBackgroundResource(R.drawable.add_orange);
					addButton.setClickable(true);
					addButton.setContentDescription("add-active");
				} else {
					addButton.setBackgroundResource(R.drawable.add);
					addButton.setClickable(false);
					addButton.setContentDescription("add-inactive");
				}
			}
		});

		// Check permission for contacts
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			// The request is asynchronous, and the load below starts at once either way;
			// onRequestPermissionsResult starts another load if access is granted.
			ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
		}

		LoadContactsList lcl = new LoadContactsList();
		lcl.startTask();
	}

	/**
	 * Loads contacts from ContactController on a background thread and hands them to the adapter
	 * on the main thread, dismissing and clearing the activity's progress dialog pd if one is
	 * showing.
	 */
	class LoadContactsList extends ChecklistAsyncTask<Void,Void,ArrayList<Contact>>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ArrayList<Contact> doInBackground(Void... param) {
			// The result of getContacts(null) is cast to ArrayList, so it must be one. The pending
			// and total counts are stored here, still off the main thread, before the list is
			// shown.
			ArrayList<Contact> contacts = (ArrayList<Contact>)contactController.getContacts(null);
			updatePendingCounter(contacts);
			return contacts;
		}

		@Override
		protected void onPostExecute(ArrayList<Contact> contacts) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
				pd = null;
			}
			// setContacts replaces the adapter's list, and notifyDataSetChanged redraws the rows.
			adapter.setContacts(contacts);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	/**
	 * Both the add row and the add button land here. The email is checked again because the row
	 * stays clickable even while the button is inactive.
	 */
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.add || id == R.id.addButton) {
			String email = searchField.getText().toString();
			if (validEmail(email))
				addContact(email); 
		}
	}


	public boolean validEmail(String email) {
		boolean valid = false;

		if (email.trim().length() != 0){	
			if ((email.indexOf("@") != -1) && (email.indexOf(' ') == -1))
			{
				String[] parts = email.split("@");

				if (parts.length >= 2) {
					if (parts[1].indexOf(".") != -1) {
						if (parts.length >= 2) {
							valid = true;
						}
					}
				}

			}
		}
		return valid;
	}

	/**
	 * Wraps a typed email in an unsaved Contact whose name is the email itself. It then asks for
	 * confirmation with position -1, which marks the contact as not yet in the list.
	 */
	public void addContact(String email) {
		// Create Contact
		Contact contact = new Contact();
		contact.setName(email);
		contact.setEmail(email);

		showConfirmInvitationDialog(-1, contact);

	}
	
	/**
	 * Saves the contact through ContactController; a null result means nothing else happens.
	 * position is the adapter row the contact came from, or -1 for a typed email.
	 */
	public void addContact(int position, Contact contact) {	
		Contact savedContact = contactController.add(contact.getEmail(), contact.getName(), contact.getAvatar());
		if (savedContact != null) {
			ChecklistLogger.event(context, "contact", "invite", null, null);

			if (fromAssign) {

				// In assign mode the task is shared with the saved contact and the screen closes.
				// If the contact is still pending, the screen closes only after the user taps OK
				// on a notice.
				taskController.shareTask(task, savedContact);
				if (savedContact.isPending() == true) {
					AlertDialog ldialog = new AlertDialog.Builder(InviteContacts.this)
					.setTitle(context.getResources().getString( R.string.page_assign_select_pending_title) )
					.setMessage( context.getResources().getString(R.string.page_inviteContact_confirm))
					.setNeutralButton(context.getResources().getString( R.string.common_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							finish();
							transitionBack();
						}
					})		
					.create();
					ldialog.show();
				} else {
					finish();
					transitionBack();
				}
			} else {
				int index = position;
				// Position -1 comes from a typed email, which gets a new last row. A phone contact's
				// own row becomes the app contact, merged, so it is not listed twice.
				if (index == -1) {
					adapter.addContact(savedContact);
					index = adapter.getCount()-1;
				} else {
					contact.setId(savedContact.getId());
					contact.setStatus(savedContact.getStatus());
				}
				// updateContact gets the row index, true, and whether the contact came from an
				// existing row. For example, a typed email appended to a 10-row list is updated at
				// index 10 with false.
				adapter.updateContact(index, true, position != -1);
			}
		}
	}
		
	
	/**
	 * Called with an adapter row position. In assign mode, a checklist contact is shared with the
	 * task at once, after being accepted first if it invited the user and is pending; any other
	 * contact needs confirmation. Outside assign mode, only pending checklist contacts react: they
	 * are accepted if they are the inviter, otherwise the user is offered to resend the invite.
	 * Active checklist contacts do nothing.
	 */
	public void contactClicked(int position) {
		// Check what to do based on flag
		Contact contact = adapter.getContact(position);
		if (fromAssign) {			
			if (contact.isChecklistContact()) {
				if (contact.isInviter() && contact.isPending()) {
					ChecklistLogger.event(context, "contact", "accept", null, null);
					// The accept result is not checked here, and addContact follows either way.
					contactController.accept(contact);	
				}
				addContact(position, contact);
			} else {
				// Show confirmation message
				showConfirmInvitationDialog(position, contact);
			}
		} else {
			// Show message
			if (contact.isChecklistContact()) {				
				if (contact.isPending()) {
					if (contact.isInviter()) {
						acceptContact(contact);
					} else {
						// Pending message
						showPendingInvitationDialog(contact.getId());	
					}
				}				
			} else {
				// Show confirmation message
				showConfirmInvitationDialog(position, contact);
			}
		}
	}

	/**
	 * On a successful accept, the row is marked active in place and the stored counters are
	 * recomputed from the adapter's list, so one fewer pending inviter is counted.
	 */
	private void acceptContact(Contact contact) {
		// Accept it
		ChecklistLogger.event(context, "contact", "accept", null, null);			
		boolean result = contactController.accept(contact);
		if (result == true) {
			contact.setStatus(Contact.STATUS_ACTIVE);
			List<Contact> contacts = adapter.getContacts();
			updatePendingCounter(contacts);					
			adapter.notifyDataSetChanged();
		}	
	}
	
	/**
	 * Asks before inviting, with the contact name filling the format string. Cancel only
	 * dismisses. OK calls addContact with the same position, so -1 still means a typed email.
	 */
	private void showConfirmInvitationDialog(final int position, final Contact contact) {
		AlertDialog ldialog = new AlertDialog.Builder(context)
		.setTitle(context.getResources().getString( R.string.popup_confirm ))
		.setMessage(String.format(context.getResources().getString( R.string.popup_confirm_invitation ), contact.getName() ))
		.setNegativeButton(context.getResources().getString( R.string.common_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {										
				dialog.dismiss();										
			}
		})
		.setPositiveButton(context.getResources().getString( R.string.common_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface ldialog, int whichButton) {
				ldialog.dismiss();						
				InviteContacts.this.addContact(position, contact);	
			}
		})					         
		.create();
		ldialog.show();
	}
	
	
	/**
	 * Only checklist contacts can be removed; for others the method does nothing. After a
	 * successful remove, a merged row stays in the list and is updated with false, false, while
	 * any other row is dropped; the counters are then recomputed.
	 */
	public void removeContact(final int position) {		
		final Contact contact = adapter.getContact(position);
		if (contact.isChecklistContact()) {
			AlertDialog ldialog = new AlertDialog.Builder(InviteContacts.this)
			.setTitle(context.getResources().getString( R.string.page_contacts_remove_title))
			.setMessage( context.getResources().getString( R.string.page_contacts_remove_message) )
			.setPositiveButton(context.getResources().getString( R.string.common_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					ChecklistLogger.event(context, "contact", "remove", null, null);
					boolean result = contactController.removeContact(contact.getId());
					if (result == true) {
						if (contact.isMerged()) {
							adapter.updateContact(position, false, false);
						} else {
							adapter.removeContact(position);
						}
						List<Contact> contacts = adapter.getContacts();
						updatePendingCounter(contacts);					
						adapter.notifyDataSetChanged();
					}

				}
			})
			.setNegativeButton(context.getResources().getString( R.string.common_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			})				         
			.create();
			ldialog.show();
		} 				
	}
	
	
	/**
	 * OK resends the invitation for this contact id through ContactController, and cancel only
	 * closes the dialog.
	 */
	private void showPendingInvitationDialog(final long id) {
		AlertDialog ldialog = new AlertDialog.Builder(context)
		.setTitle(context.getResources().getString( R.string.popup_confirm ))
		.setMessage(context.getResources().getString( R.string.popup_pending_invitation ))
		.setNegativeButton(context.getResources().getString( R.string.common_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {										
				dialog.dismiss();										
			}
		})
		.setPositiveButton(context.getResources().getString( R.string.common_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface ldialog, int whichButton) {
				ldialog.dismiss();						
				contactController.sendInvite(id);								
			}
		})					         
		.create();
		ldialog.show();
	}



	public void goBack() {
		this.finish();
		transitionBack();
	}

	/**
	 * Counts the contacts that are both pending and the inviter, plus the total, and saves both
	 * under PENDING_CONTACTS and CONTACTS_COUNTER; a null list saves zeros. For three contacts
	 * where one pending contact invited the user, it saves 1 and 3 and returns 1.
	 */
	public int updatePendingCounter(List<Contact> contacts) {
		int pendingContacts = 0;
		int contactsCounter = 0;
		if (contacts != null) {
			for(Contact contact: contacts) {
				if (contact.isPending() && contact.isInviter()) {
					pendingContacts++;
				}
				contactsCounter++;
			}
		}
		Globals.saveInteger("PENDING_CONTACTS", pendingContacts, context);
		Globals.saveInteger("CONTACTS_COUNTER", contactsCounter, context);
		return pendingContacts;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_READ_CONTACTS: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Loads the list again now that READ_CONTACTS is granted. A denial or a
					// cancelled request leaves the list from the first load as it is.
					LoadContactsList lcl = new LoadContactsList();
					lcl.startTask();
				}
				return;
			}
		}
	}
}
