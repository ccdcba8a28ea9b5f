/*
 * Deletes one media item on the server by its server id, which the short constructor stores in ext
 * under "id". execute sends a DELETE on "media" with that id as the method path and no parameters.
 */
package com.norrilia.android.api.commands.media;

import android.content.Context;

import com.norrilia.android.api.API;
import com.norrilia.android.api.APIResponse;
import com.norrilia.android.api.HttpMethods;
import com.norrilia.android.api.ResponseCodes;
import com.norrilia.android.api.commands.BadCredentials;
import com.norrilia.android.api.commands.Command;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

public class Delete extends Command {

	public static final String CommandClass = "Media.Delete";
	static final String ID = "id";

	public Delete(String extId) {
		super(CommandClass);
		this.ext.put(Delete.ID, extId);
	}

	public Delete(long id, long objectId, Date createdAt, Date processedAt, Map<String, String> ext) {
		super(CommandClass, id, objectId, createdAt, processedAt, ext);
	}

	@Override
	public boolean execute(Context context) throws BadCredentials, IOException {
		API api = new API(context);

		APIResponse response = api.call("media", ext.get(Delete.ID), null, HttpMethods.DELETE );

		// Success means a non-null response whose code equals ResponseCodes.OK; BadCredentials and
		// IOException from the call propagate to the caller.
		return response != null && response.getCode() == ResponseCodes.OK.getCode();
	}


}
