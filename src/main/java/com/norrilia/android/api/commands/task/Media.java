/*
 * Attaches media to a task on the server by PUTting the ids string from ext to
 * "tasks"/<extId>/media. The string goes out exactly as passed to the constructor. A task with no
 * server id returns false.
 */
package com.norrilia.android.api.commands.task;

import android.content.Context;

import com.norrilia.android.DAO.TaskDAO;
import com.norrilia.android.api.API;
import com.norrilia.android.api.APIResponse;
import com.norrilia.android.api.HttpMethods;
import com.norrilia.android.api.ResponseCodes;
import com.norrilia.android.api.commands.Command;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Media extends Command {

	private static final String METHOD = "media";

	public static final String CommandClass = "Task.Media";

	static final String IDS = "ids";

	public Media(long taskId, String ids) {
		super(CommandClass);
		this.objectId = taskId;
		this.ext.put(IDS, ids);
	}

	public Media(long id, long objectId, Date createdAt, Date processedAt, Map<String, String> ext) {
		super(CommandClass, id, objectId, createdAt, processedAt, ext);
	}

	@Override
	public boolean execute(Context context) throws IOException {
		boolean result = false;
		API api = new API(context);
		TaskDAO taskDAO = new TaskDAO(context);

		String extId = taskDAO.getExtId(this.getObjectId());
		if(extId == null) return false;

		Map<String, String> params = new HashMap<String, String>();
		params.put(IDS, this.ext.get(IDS));

		APIResponse response = null;

		// Any exception from the call, BadCredentials included, makes execute return false, so
		// this call never sends an exception out of execute.
		try {
			response = api.call( "tasks", extId + "/" + METHOD, params, HttpMethods.PUT );
		} catch (Exception e) {
			return false;
		}
		if (response != null && response.getCode() == ResponseCodes.OK.getCode()) {
			result = true;
		}

		return result;
	}

}
