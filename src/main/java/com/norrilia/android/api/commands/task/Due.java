/*
 * Sets a task's due date, time and reminder on the server. The first constructor stores only the
 * non-null values in ext. execute finds the task's server id and PUTs all four keys to
 * "tasks"/<extId>/due, each passed through getRemovedNull, so keys missing from ext are still sent
 * with whatever getRemovedNull gives for null.
 */
package com.norrilia.android.api.commands.task;

import android.content.Context;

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

public class Due extends Command{
	
	private static final String METHOD = "due";
	private static final String DATE = "date";
	private static final String TIME = "time";
	private static final String REMINDER_TERM = "reminderTerm";
	private static final String REMINDER_VALUE = "reminderValue";
	
	public static final String CommandClass = "Task.Due";
		
	/**
	 * The four values are kept as the given strings; no format is checked here.
	 */
	public Due(long taskId, String date, String time, String reminderTerm, String reminderValue) {
        super(CommandClass);
        this.objectId = taskId;
        if(date != null){
        	this.ext.put(DATE, date);
        }
        if(time != null){
        	this.ext.put(TIME, time);
        }     
        if(reminderTerm != null){
        	this.ext.put(REMINDER_TERM, reminderTerm);
        }
        if(reminderValue != null){
        	this.ext.put(REMINDER_VALUE, reminderValue);
        }
    }

    public Due(long id, long objectId, Date createdAt, Date processedAt, Map<String, String> ext) {
        super(CommandClass, id, objectId, createdAt, processedAt, ext);
    }       
	
	@Override
	public boolean execute(Context context) throws BadCredentials, IOException {
		API api = new API(context);
		TaskDAO taskDAO = new TaskDAO(context);
		
		// A task with no server id ends the command with false and sends no request.
		String extId = taskDAO.getExtId(this.objectId);
		if(extId == null){
			return false;
		}
		
		Map<String, String> params = new HashMap<String, String>();
		params.put(DATE, getRemovedNull(this.ext.get(DATE)));
		params.put(TIME, getRemovedNull(this.ext.get(TIME)));
		params.put(REMINDER_TERM, getRemovedNull(this.ext.get(REMINDER_TERM)));
		params.put(REMINDER_VALUE, getRemovedNull(this.ext.get(REMINDER_VALUE)));
		
		// For example, server id "42" gives the path "42/due". Only ResponseCodes.OK counts as
		// success.
		APIResponse response = api.call("tasks", extId  + "/" + METHOD, params, HttpMethods.PUT);		
		return response != null && response.getCode() == ResponseCodes.OK.getCode();
	}

}
