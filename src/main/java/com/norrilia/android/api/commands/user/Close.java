package com.norrilia.android.api.commands.user;

import android.content.Context;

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
 * Command that closes the account of the logged in user on the API.
 * 
 */
public class Close extends Command {
	public static final String CommandClass = "User.Close";

	/**
	 * Constructor used by the command executor
	 * 
	 * @param id
	 * @param objectId
	 * @param created
	 * @param processed
	 * @param ext
	 */
	public Close(long id, long objectId, Date created, Date processed,
			Map<String, String> ext) {
		super(CommandClass, id, objectId, created, processed, ext);
	}

	/**
	 * Constructor method for creating the command request
	 */
	public Close() {
		super(CommandClass);
	}

	@Override
	public boolean execute(Context context) throws BadCredentials, IOException {
		// Overwritten on every path below, so it is true only for a 200 response.
		boolean result = true;

		API api = new API(context);

		// Build up the parameters for the request
		Map<String, String> params = new HashMap<String, String>();

		// The request carries no parameters. BadCredentials and IOException from callPrivate reach
		// the caller.
		APIResponse response = api.callPrivate("users", "close", params,
				HttpMethods.DELETE);

		if (response != null && response.getCode() == ResponseCodes.OK.getCode()) {
			result = true;
		} else {
			result = false;
		}

		return result;
	}

}
