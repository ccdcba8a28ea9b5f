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

/**
 * Command updating the status for a task that is registered on the API. To
 * identify the task the cached external ID in
 * {@link com.norrilia.android.DAO.TaskDAO} is used
 * 
 */
public class Status extends Command {
	public static final String CommandClass = "Task.Status";
	private static final String METHOD = "status";

	/**
	 * 
	 * @param taskId
	 *            ID of the task that needs the update
	 * @param status
	 *            New status of the task
	 */
	public Status(long taskId, int status) {
		super(CommandClass);
		this.objectId = taskId;

		// The status is kept as text because ext only holds strings; execute forwards this value
		// unchanged as the "status" parameter.
		ext.put("status", Long.toString(status));
	}

	/**
	 * Constructor used by the command executer
	 * 
	 * @param id
	 * @param objectId
	 * @param created
	 * @param processed
	 * @param ext
	 */
	public Status(long id, long objectId, Date created, Date processed,
			Map<String, String> ext) {
		super(CommandClass, id, objectId, created, processed, ext);
	}

	@Override
	public boolean execute(Context context) throws BadCredentials, IOException {
		// Stays false when the task has no cached external ID or the response is missing; only a
		// 200 response counts as success.
		boolean result = false;

		API api = new API(context);
		TaskDAO dao = new TaskDAO(context);
		// A null external ID means the task is not registered on the API yet, so no request is
		// sent.
		String externalId = dao.getExtId(objectId);
		if (externalId != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("status", ext.get("status"));
			APIResponse response = api.call("tasks", externalId + "/" + METHOD,
					params, HttpMethods.PUT);

			if (response != null) {
				result = response.getCode() == ResponseCodes.OK.getCode();
			}
		}

		return result;
	}
}
