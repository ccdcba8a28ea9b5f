/*
 * Renames a task on the server. The new name is kept in ext under "name" and PUT under the same
 * key to "tasks"/<extId>/name once TaskDAO supplies the task's server id. A task without a server
 * id returns false and sends nothing.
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

public class Name extends Command {

	private static final String METHOD = "name";

	public static final String CommandClass = "Task.Name";

	public Name(long taskId, String name) {
		super(CommandClass);
		this.objectId = taskId;
		// A null name is stored as is and passed on unchanged in params.
		this.ext.put("name", name);
	}

	public Name(long id, long objectId, Date createdAt, Date processedAt, Map<String, String> ext) {
		super(CommandClass, id, objectId, createdAt, processedAt, ext);
	}

	@Override
	public boolean execute(Context context) throws BadCredentials, IOException {
		boolean result = false;
		API api = new API(context);
		TaskDAO taskDAO = new TaskDAO(context);

		String extId = taskDAO.getExtId(this.getObjectId());
		if(extId == null) return false;

		Map<String, String> params = new HashMap<String, String>();
		params.put("name", this.ext.get("name"));

		APIResponse response = api.call( "tasks", extId + "/" + METHOD, params, HttpMethods.PUT );
		// Only ResponseCodes.OK counts; a null response or any other code leaves result false, and
		// BadCredentials and IOException propagate.
		if (response != null && response.getCode() == ResponseCodes.OK.getCode()) {
			result = true;
		}

		return result;
	}

}
