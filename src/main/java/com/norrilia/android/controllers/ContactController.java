/*
 * Manages contacts across the local database, the Android address book and the server sync queue.
 * Local actions (add, removeContact, accept, sendInvite) write through ContactDAO first and then
 * queue an Invite, Decline or Accept command on SyncManager. The inviteExt, acceptExt and
 * declineExt methods apply changes that came from the server and queue no contact command
 * themselves. getContacts reads both sources and merges them by email, so a contact found in both
 * appears once, as its phone entry carrying the local data.
 */
package com.norrilia.android.controllers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.norrilia.android.DAO.ContactDAO;
import com.norrilia.android.api.SyncManager;
import com.norrilia.android.api.commands.Command;
import com.norrilia.android.api.commands.contact.Accept;
import com.norrilia.android.api.commands.contact.Decline;
import com.norrilia.android.api.commands.contact.Invite;
import com.norrilia.android.api.parsers.models.ContactJSON;
import com.norrilia.android.models.Contact;
import com.norrilia.android.models.Task;

import java.util.ArrayList;
import java.util.List;

public class ContactController {
	SyncManager syncManager;
	ContactDAO contactDAO;
	TaskController taskController;
	Context context;

	public ContactController(Context context) {
		super();

		this.syncManager = new SyncManager(context);
		this.contactDAO = new ContactDAO(context);
		this.taskController = new TaskController(context);
		this.context = context;
	}

	public List<Contact> getContactsFromContactIds(String contactsIds,
			boolean bActiveOnly) {
		return contactDAO.loadActiveOrPendingFromContactIds(contactsIds,
				bActiveOnly);
	}

	/**
	 * Load the contacts from the local db plus those existing in android.
	 * 
	 * @return all the contact of the account merged with those in the phone
	 */
	public List<Contact> getContacts(String searchStr) {
		// nativeContacts stays null without the READ_CONTACTS permission, and mergeContacts then
		// returns the local list unchanged.
		List<Contact> nativeContacts = null;
		if (ContextCompat.checkSelfPermission(this.context, android.Manifest.permission.READ_CONTACTS)
				== PackageManager.PERMISSION_GRANTED){
			nativeContacts = loadNativeContacts();
		}
		List<Contact> checklistContacts = loadChecklistContacts(searchStr);
		List<Contact> mergedContacts = mergeContacts(checklistContacts,
				nativeContacts);
		return mergedContacts;
	}

	/**
	 * Merge the Android native contacts and those that a user has an account
	 * with. The native contacts are appended to the checklist contacts.
	 */
	private List<Contact> mergeContacts(List<Contact> checklistContacts,
			List<Contact> nativeContacts) {
		// A contact in both lists is listed once: its phone entry takes the local data and is
		// marked merged. If the local list is null, the native list is returned itself. If both are
		// null, the result is null.
		if (nativeContacts != null) {
			if (checklistContacts == null) {
				// The native list object itself becomes the result; no copy is made.
				checklistContacts = nativeContacts;
			} else {
				// Walks backward so that removing index i does not shift entries not yet visited:
				// removing index 2 of 5 leaves indexes 0 and 1 where they were.
				for (int i = checklistContacts.size() - 1; i >= 0; i--) {
					// isMatchContact has already copied this local contact's data onto the
					// matching phone entry, so removing it here loses nothing.
					if (isMatchContact(checklistContacts.get(i), nativeContacts)) {
						checklistContacts.remove(i);
					}
				}
				for (Contact nativeContact : nativeContacts) {
					// Phone entries, some now carrying local data, go after the local contacts
					// that had no phone match.
					checklistContacts.add(nativeContact);
				}
			}
		}
		return checklistContacts;

	}

	/**
	 * See if the contact exists in the nativeContacts. If yes, merge the
	 * content with the data from the checklist account, including the id
	 * 
	 * @return true if it is an existing contact, false otherwise
	 */
	private boolean isMatchContact(Contact checklistContact, List<Contact> nativeContacts) {
		boolean bResult = false;
		// mergeContacts checks for null before calling, so this branch is reached only by other
		// callers.
		if (nativeContacts != null) {
			for (Contact nativeContact : nativeContacts) {
				String email = nativeContact.getEmail();
				if (email != null) {
					// The match is exact and case sensitive. A local contact with a null email
					// never matches, because equals(null) is false.
					if (email.equals(checklistContact.getEmail())) {
						bResult = true;
						// same contact. Set the information from the checklist
						// contact
						nativeContact.setChecklistContact(true);
						nativeContact.setAvatar(checklistContact.getAvatar());
						nativeContact.setExtAccountId(checklistContact.getExtAccountId());
						nativeContact.setExtContactId(checklistContact.getExtContactId());
						nativeContact.setId(checklistContact.getId());
						nativeContact.setInviter(checklistContact.isInviter());
						nativeContact.setName(checklistContact.getName());
						nativeContact.setStatus(checklistContact.getStatus());
						nativeContact.setMerged(true);
						// Only the first phone entry with this email takes the local data; later
						// phone entries with the same email stay unmerged.
						break;
					}
				}
			}
		} else {
			Log.e("ContactController", "isMatchContact:nativeList is null");
		}
		return bResult;
	}

	public List<Contact> loadChecklistContacts(String searchStr) {
		return contactDAO.loadActiveOrPending(searchStr);
	}

	/**
	 * This method loads the email contacts existing in android. Contacts whose
	 * display name does not contain '@' come first, then the list is ordered
	 * by display name and email address.
	 * 
	 */
	public ArrayList<Contact> loadNativeContacts() {
		// The cursor reads these columns by position: 1 is the display name, 2 the photo id and 3
		// DATA1, which holds the address in email rows.
		String[] PROJECTION = new String[] { ContactsContract.Data._ID,
				ContactsContract.Data.DISPLAY_NAME,
				ContactsContract.Data.PHOTO_ID,
				ContactsContract.Data.DATA1,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID, };
		String ORDER_BY = "CASE WHEN display_name NOT LIKE '%@%' THEN 1 ELSE 2 END"
				+ ", display_name, data1 COLLATE NOCASE";
		// Rows whose data1 is the empty string are excluded. In SQL a NULL data1 makes NOT LIKE
		// yield NULL, so those rows are dropped too.
		String WHERE = "data1 NOT LIKE ''";
		ArrayList<Contact> contacts = null;
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(
				ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION,
				WHERE, null, ORDER_BY);
		try {
			// With no rows, contacts stays null and null is returned rather than an empty list. A
			// null cursor also ends in the catch block with a null result.
			if (cursor.moveToFirst()) {
				contacts = new ArrayList<>();
				do {
					// Rows without a display name are skipped entirely.
					if (cursor.getString(1) != null) {
						Contact contact = new Contact();
						contact.setName(cursor.getString(1));
						contact.setEmail(cursor.getString(3));
						try {
							String photoId = cursor.getString(2);
							if (photoId != null && photoId.trim().length() > 0) {
								// A non-numeric photo id only drops the avatar; the contact is
								// still added.
								int id = Integer.parseInt(photoId);
								String uri = getImageUri(id);
								contact.setAvatar(uri);
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}

						contacts.add(contact);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return contacts;
	}

	/* Uses the photoId read from the contacts cursor. */
	String getImageUri(int photoId) {
		// Appends the photo row id to the Data table URI, so photo id 42 yields that URI ending in
		// "/42".
		Uri u = ContentUris.withAppendedId(
				ContactsContract.Data.CONTENT_URI, photoId);
		return u.toString();
	}

	/**
	 * If a contact with this email already exists, it is returned as is and no invite is sent.
	 * Otherwise a pending, non-inviter contact is inserted and an Invite is queued with its new
	 * local id. A failed insert returns null.
	 */
	public Contact add(String contactEmail, String name, String avatar) {
		Contact contact = contactDAO.loadByEmail(contactEmail);
		if (contact == null) {
			contact = new Contact();
			contact.setEmail(contactEmail);
			contact.setName(name);
			contact.setAvatar(avatar);
			contact.setStatus(Contact.STATUS_PENDING);
			contact.setInviter(false);
			contact = contactDAO.insert(contact);
			if (contact == null) {
				contact = null;
			} else {
				Command command = new Invite(contact.getId());
				syncManager.add(command);
			}
		}
		return contact;
	}

	/**
	 * Stores the server's contact fields as given, without first looking for an existing row with
	 * the same email or external id.
	 */
	public boolean inviteExt(ContactJSON json) {
		Contact contact = new Contact();
		contact.setExtContactId(json.getContactId());
		contact.setExtAccountId(json.getAccountId());
		contact.setEmail(json.getEmail());
		contact.setName(json.getName());
		contact.setAvatar(json.getAvatar());
		contact.setStatus(json.getStatus());
		contact.setInviter(json.isInviter());
		contact = contactDAO.insert(contact);
		return (contact != null);
	}

	/**
	 * Shared tasks are unshared before the local delete. Decline is queued only when the delete
	 * succeeds and the contact has an external id.
	 */
	public boolean removeContact(long contactId) {
		Contact contact = contactDAO.load(contactId);
		boolean bRet = false;
		if (contact != null) {
			removeSharedTasksForContact(contact);
			bRet = contactDAO.delete(contact.getId());
			if (bRet) {
				if(contact.getExtContactId() != null){
					Command command = new Decline(contact.getExtContactId());
					this.syncManager.add(command);
				}
			}
		}
		return bRet;
	}

	/**
	 * Returns true even when no local contact has this external id.
	 */
	public boolean declineExt(String externContactId) {
		Contact contact = contactDAO.loadByExt(externContactId);
		if (contact != null) {
			removeSharedTasksForContact(contact);
			contactDAO.delete(contact.getId());
		}
		return true;
	}

	/**
	 * Calls unShareTaskExt with the contact's external id for each subtask of the list that
	 * getTasksList(0L) returns. Returns true when that list exists.
	 */
	private boolean removeSharedTasksForContact(Contact contact) {
		Task tasks;
		boolean trashed = false;
		if (contact != null) {
			tasks = this.taskController.getTasksList(0L);
			if (tasks != null) {
				for (Task task : tasks.getSubTasks()) {
					this.taskController.unShareTaskExt(task.getExtId(),
							contact.getExtContactId());
				}
				trashed = true;
			}
		}
		return trashed;
	}

	public void sendInvite(long contact_id) {
		Command command = new Invite(contact_id);
		syncManager.add(command);
	}

	public String getAvatar(int contact_id) {
		return contactDAO.getAvatar(contact_id);
	}

	public boolean accept(Contact contact) {
		// The passed object is set to active even if the database update fails. Accept is queued
		// only when the update succeeds.
		boolean bRes = contactDAO.updateStatus(contact.getId(), Contact.STATUS_ACTIVE);
		contact.setStatus(Contact.STATUS_ACTIVE);
		if (bRes) {
			bRes = true;
			Accept cmd = new Accept(contact.getId());
			syncManager.add(cmd);
		}
		return bRes;
	}

	/**
	 * Only updates a contact already stored under this external id. Returns false when there is
	 * none or when the update fails.
	 */
	public boolean acceptExt(ContactJSON json) {
		boolean bRet = false;
		boolean bRes = false;
		Contact contact = contactDAO.loadByExt(json.getContactId());
		if (contact != null) {
			bRes = true;
			contact.setExtContactId(json.getContactId());
			contact.setExtAccountId(json.getAccountId());
			contact.setEmail(json.getEmail());
			contact.setName(json.getName());
			contact.setAvatar(json.getAvatar());
			contact.setStatus(json.getStatus());
			contact.setInviter(json.isInviter());
			bRes = contactDAO.update(contact);
			if (bRes) {
				bRet = true;
			}
		}
		return bRet;
	}
}
