/*
 * Shares a task with a contact on the server. The constructor stores the contact's local id in
 * ext. execute converts the task id through TaskDAO and the contact id through
 * ContactDAO.getContactId, then PUTs the contact's server id as contactId to
 * "tasks"/<extId>/share.
 */
package com.norrilia.android.api.commands.task;

import android.content.Context;

import com.norrilia.android.DAO.ContactDAO;
import com.norrilia.android.DAO.TaskDAO;
import com.norrilia.android.api.API;
import com.norrilia.android.api.APIResponse;
import com.norrilia.android.api.HttpMethods;
import com.norrilia.android.api.ResponseCodes;
import com.norrilia.android.api.commands.BadCredentials;
import com.norrilia.android.api.commands.Command;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Share extends Command {

	private static final String METHOD = "share";
	private static final String CONTACT_ID = "contactId";

	public static final String CommandClass = "Task.Share";

	/**
	 * taskId is an int and widens to the long objectId, so this constructor cannot take ids beyond
	 * the int range.
	 */
	public Share(int taskId, long contactId) {
		super(CommandClass);
		this.objectId = taskId;
		this.ext.put(CONTACT_ID, Long.toString(contactId));
	}

	public Share(long id, long objectId, Date createdAt, Date processedAt, Map<String, String> ext) {
		super(CommandClass, id, objectId, createdAt, processedAt, ext);
	}


	@Override
	public boolean execute(Context context) throws BadCredentials, IOException {
		API api = new API(context);
		TaskDAO taskDAO = new TaskDAO(context);

		String extId = taskDAO.getExtId(this.objectId);		
		if(extId == null) return false;


		ContactDAO contactDAO = new ContactDAO(context);		
		// A null or non-numeric stored contactId throws NumberFormatException out of execute.
		final long contactId = Long.parseLong(this.ext.get(CONTACT_ID));
		String extContactId = contactDAO.getContactId(contactId);
		if(extContactId == null){
			return false;
		}


		Map<String, String> params = new HashMap<String, String>();
		// The key "contactId" holds the local id in ext but the server id in params.
		params.put(CONTACT_ID, extContactId);

		APIResponse response = api.call("tasks", extId + "/" + METHOD, params, HttpMethods.PUT);		
		
		return response != null && response.getCode() == ResponseCodes.OK.getCode();
	}




}
