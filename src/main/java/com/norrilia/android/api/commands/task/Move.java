/*
 * Moves a task under another task at a given position on the server. The constructor stores
 * destination and position as decimal strings. execute maps both the moved task's and the
 * destination's local ids to server ids through TaskDAO, then PUTs destination and position to
 * "tasks"/<extId>/move.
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

public class Move extends Command {

	private static final String METHOD = "move";
	private static final String DESTINATION = "destination";
	private static final String POSITION = "position";

	public static final String CommandClass = "Task.Move";

	public Move(long taskId, long destination, long position) {
		super(CommandClass);
		this.objectId = taskId;
		this.ext.put(Move.DESTINATION, Long.toString(destination));
		this.ext.put(Move.POSITION, Long.toString(position));
	}

	public Move(long id, long objectId, Date createdAt, Date processedAt, Map<String, String> ext) {
		super(CommandClass, id, objectId, createdAt, processedAt, ext);
	}

	@Override
	public boolean execute(Context context) throws BadCredentials, IOException {
		boolean result = false;
		API api = new API(context);
		TaskDAO taskDAO = new TaskDAO(context);

		String extId = taskDAO.getExtId(this.getObjectId());
		if(extId == null) return false;

		// parseLong reads the decimal text written by the first constructor, so "15" becomes 15.
		// The value is autoboxed to Long for getExtId.
		Long destination = Long.parseLong(this.ext.get(Move.DESTINATION));
		String destinationExtId = taskDAO.getExtId(destination);

		Map<String, String> params = new HashMap<String, String>();
		params.put(Move.DESTINATION, destinationExtId);
		// Position is sent as stored, so 0 goes out as "0".
		params.put(Move.POSITION, this.ext.get(Move.POSITION));

		// Only ResponseCodes.OK counts as success; BadCredentials and IOException propagate.
		APIResponse response = api.call( "tasks", extId + "/" + METHOD, params, HttpMethods.PUT );
		if (response != null && response.getCode() == ResponseCodes.OK.getCode()) {
			result = true;
		}

		return result;
	}

}
