/*
 * Sets a task's repeat rule on the server. type and when are kept in ext only when non-null.
 * execute then PUTs both to "tasks"/<extId>/reminder, each passed through getRemovedNull.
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
import com.norrilia.android.models.Task;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RepeatReminder extends Command {

	private static final String METHOD = "reminder";
	private static final String TYPE = "type";
	private static final String WHEN = "when";

	public static final String CommandClass = "Task.Reminder";

	public RepeatReminder(long taskId, String type, String when) {
		super(CommandClass);
		this.objectId = taskId;
		// "none" is sent as an empty type
		if(Task.REPEAT_NONE_KEY.equals(type))
			type = null;
		// When type is REPEAT_NONE_KEY or null, no "type" key is stored, so execute sends whatever
		// getRemovedNull gives for null.
		if(type != null)
			this.ext.put(TYPE, type);
		if(when != null)
			this.ext.put(WHEN, when);
	}

	public RepeatReminder(long id, long objectId, Date createdAt, Date processedAt, Map<String, String> ext) {
		super(CommandClass, id, objectId, createdAt, processedAt, ext);
	}

	@Override
	public boolean execute(Context context) throws BadCredentials, IOException {
		API api = new API(context);
		TaskDAO taskDAO = new TaskDAO(context);

		// A task without a server id ends with false and sends no request.
		String extId = taskDAO.getExtId(this.objectId);
		if(extId == null){
			return false;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put(TYPE, getRemovedNull(this.ext.get(TYPE)));
		params.put(WHEN, getRemovedNull(this.ext.get(WHEN)));

		APIResponse response = api.call("tasks", extId  + "/" + METHOD, params, HttpMethods.PUT);		
		// Only ResponseCodes.OK counts as success; BadCredentials and IOException from the call
		// propagate.
		return response != null && response.getCode() == ResponseCodes.OK.getCode();
	}
}
