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

/**
 * Command removing the shared status of a registered task for the given
 * contact. To identify the task the cached external ID in
 * {@link com.norrilia.android.DAO.TaskDAO} is used
 * 
 */
public class UnShare extends Command {
	public static final String CommandClass = "Task.UnShare";
	private static final String METHOD = "unshare";

	private static final String CONTACT_ID = "contactId";

	/**
	 * 
	 * @param taskId
	 *            ID of the task to unshare
	 * @param contactId
	 *            ID of the contact to remove the sharing for
	 */
	public UnShare(int taskId, long contactId) {
		super(CommandClass);
		this.objectId = taskId;

		// The local contact ID is kept as text and parsed back in execute, so this key must always
		// be set.
		ext.put(CONTACT_ID, Long.toString(contactId));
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
	public UnShare(long id, long objectId, Date created, Date processed,
			Map<String, String> ext) {
		super(CommandClass, id, objectId, created, processed, ext);
	}

	@Override
	public boolean execute(Context context) throws BadCredentials, IOException {
		boolean result = false;

		API api = new API(context);
		TaskDAO dao = new TaskDAO(context);
		// Without a cached external ID the task is unknown to the API and nothing is sent.
		String externalId = dao.getExtId(objectId);
		if (externalId != null) {

			ContactDAO contactDAO = new ContactDAO(context);
			// Long.parseLong throws NumberFormatException if the stored value is missing or not
			// numeric. The local contact ID is translated through ContactDAO, and whatever
			// getContactId returns is sent, null included.
			String contact_id = contactDAO.getContactId(Long.parseLong(ext
					.get(CONTACT_ID)));

			Map<String, String> params = new HashMap<String, String>();
			params.put(CONTACT_ID, contact_id);
			APIResponse response = api.call("tasks", externalId + "/" + METHOD,
					params, HttpMethods.DELETE);

			result = response != null && response.getCode() == ResponseCodes.OK.getCode();
		}

		return result;
	}
}
