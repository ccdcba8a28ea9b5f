/*
 * Assigns a task on the server to the current user or to a contact. execute needs the task's
 * server id from TaskDAO and an account id, then PUTs accountId to "tasks"/<extId>/assignTo. A
 * missing task server id or a missing contact account ends in false with no request.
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
import com.norrilia.android.models.User;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Assign extends Command{
	
	private static final String ASSIGN_TO = "assignTo";
	private static final String ACCOUNT_ID = "accountId";
	public static final String CommandClass = "Task.Assign";
	private static final String CONTACT_ID = "contactId";
	
	public Assign(long taskId, long contactId) {
        super(CommandClass);
        this.objectId = taskId;
        this.ext.put(CONTACT_ID, Long.toString(contactId));
    }

    public Assign(long id, long objectId, Date createdAt, Date processedAt, Map<String, String> ext) {
        super(CommandClass, id, objectId, createdAt, processedAt, ext);
    }  
    
    @Override
	public boolean execute(Context context) throws BadCredentials, IOException {
		API api = new API(context);
		TaskDAO taskDAO = new TaskDAO(context);
		
		String taskExtId = taskDAO.getExtId(this.objectId);
		if(taskExtId == null)
			return false;
		
		// The first constructor always stores a decimal string here. If a stored ext has a null or
		// non-numeric contactId, NumberFormatException escapes execute.
		long contactId = Long.parseLong(ext.get(CONTACT_ID));
		String accountId;
		// contact id 0 means the current user
		if (contactId == 0){
			// The value from User.getAccountId is used as returned, without the null check the
			// contact branch applies.
			accountId = User.getAccountId(context);
		}
		else {
			ContactDAO contactDAO = new ContactDAO(context); 
			accountId = contactDAO.getAccountId(contactId);
			if (accountId == null)
				return false;
		}
		
		Map<String, String> params = new HashMap<String, String>();
		params.put(ACCOUNT_ID, accountId);
		
		// For example, a task with server id "t9" gives the method path "t9/assignTo".
		APIResponse response = api.call("tasks", taskExtId + "/" + ASSIGN_TO, params, HttpMethods.PUT);
		boolean result = false;
		if(response != null && response.getCode() == ResponseCodes.OK.getCode())
			result = true;
		return result;
	}

}
