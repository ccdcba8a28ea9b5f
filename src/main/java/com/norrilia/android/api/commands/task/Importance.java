/*
 * Sends a task's importance level to the server with a PUT on "tasks"/<extId>/importance. The
 * level is kept in ext as a string under "importance" and sent unchanged under the same key. A
 * task with no server id returns false without a request.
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

public class Importance extends Command {

	private static final String METHOD = "importance";

	public static final String CommandClass = "Task.Importance";

	public Importance(long taskId, int importance) {
		super(CommandClass);
		this.objectId = taskId;
		// For example, importance 2 is stored as "2"; widening the int to a long gives the same
		// text.
		this.ext.put("importance", Long.toString(importance));
	}

	public Importance(long id, long objectId, Date createdAt, Date processedAt, Map<String, String> ext) {
		super(CommandClass, id, objectId, createdAt, processedAt, ext);
	}

	@Override
	public boolean execute(Context context) throws BadCredentials, IOException {
		// Stays false for a null response or any non-OK code; BadCredentials and IOException from
		// the call propagate.
		boolean result = false;
		API api = new API(context);
		TaskDAO taskDAO = new TaskDAO(context);

		String extId = taskDAO.getExtId(this.getObjectId());
		if(extId == null) return false;

		Map<String, String> params = new HashMap<String, String>();
		params.put("importance", this.ext.get("importance"));

		APIResponse response = api.call( "tasks", extId + "/" + METHOD, params, HttpMethods.PUT );
		if (response != null && response.getCode() == ResponseCodes.OK.getCode()) {
			result = true;
		}

		return result;
	}

}
