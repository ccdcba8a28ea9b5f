/*
 * Creates a task on the server and saves the server's id on the local task row. execute converts
 * the parent's local id to its server id through TaskDAO and POSTs name, destination and position
 * to "tasks"/"add". It then reads "id" from the JSON reply and saves it with updateExtId against
 * objectId.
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

import org.json.JSONObject;

public class Add extends Command {

	private static final String METHOD = "add";
	private static final String DESTINATION = "destination";
	private static final String NAME = "name";
	private static final String POSITION = "position";

	public static final String CommandClass = "Task.Add";

	/**
	 * position is an int but goes through Long.toString, so 3 is stored as "3"; parentId is stored
	 * the same way.
	 */
	public Add(long taskId, long parentId, String name, int position) {
		super(CommandClass);
		this.objectId = taskId;
		this.ext.put(Add.DESTINATION, Long.toString(parentId));
		this.ext.put(Add.NAME, name);
		this.ext.put(Add.POSITION, Long.toString(position));
	}

	public Add(long id, long objectId, Date createdAt, Date processedAt, Map<String, String> ext) {
		super(CommandClass, id, objectId, createdAt, processedAt, ext);
	}

	@Override
	public boolean execute(Context context) throws BadCredentials, IOException {
		boolean result = false;
		API api = new API(context);
		TaskDAO taskDAO = new TaskDAO(context);

		String destinationExtId = null;
		String destinationId = this.ext.get(Add.DESTINATION);
		// An empty, non-numeric, zero or negative destination leaves destinationExtId null, so the
		// task is sent with a null destination. For example, "0" parses to 0 and skips the lookup.
		if(destinationId != null && !"".equals(destinationId)){

			try {
				Long lDestinationId = Long.parseLong(destinationId);
				if(lDestinationId != null && lDestinationId > 0){
					destinationExtId = taskDAO.getExtId(lDestinationId);
				}
			}catch(NumberFormatException ex){
			}
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put(Add.NAME, this.ext.get(Add.NAME));
		params.put(Add.DESTINATION, destinationExtId);
		params.put(Add.POSITION, this.ext.get(Add.POSITION));

		APIResponse response = api.call( "tasks", METHOD, params, HttpMethods.POST );
		if (response != null && response.getCode() == ResponseCodes.OK.getCode()) {
			String extId = null;

			try {
				// If the body is not JSON or has no "id", this throws and the exception is
				// swallowed; extId stays null and the result is false.
				extId = new JSONObject(response.getBody()).getString("id");
			} catch (Exception e) {
			}

			if (extId != null){
				// The return value is whatever updateExtId reports, so an OK server call can still
				// end in false.
				result = taskDAO.updateExtId(this.getObjectId(), extId);
			}else{
				result = false;
			}
		}
		return result;
	}

}
