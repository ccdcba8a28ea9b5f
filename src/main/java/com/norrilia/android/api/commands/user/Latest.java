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
 * API call requesting the user data that changed since the given timestamp.
 * 
 */
public class Latest extends Command {

	private String result;

	public static final String CommandClass = "User.latest";
	private static final String METHOD = "latest";

	/**
	 * Serves both as the ext key and as the request parameter name. METHOD has the same value but
	 * fills the path.
	 */
	final static String LATEST = "latest";

	/**
	 * Constructor for use in the command executor
	 * 
	 * @param id
	 * @param objectId
	 * @param created
	 * @param processed
	 * @param ext
	 */
	public Latest(long id, long objectId, Date created, Date processed,
			Map<String, String> ext) {
		super(CommandClass, id, objectId, created, processed, ext);
	}

	/**
	 * Constructor used for storing the command on the queue
	 * 
	 * @param latest
	 *            Timestamp of the latest data received on this device
	 * 
	 */
	public Latest(Long latest) {
		super(CommandClass);

		// Throws NullPointerException if latest is null. 12345L is stored as "12345" and sent
		// unchanged.
		ext.put(LATEST, latest.toString());
	}

	@Override
	public boolean execute(Context context) throws BadCredentials, IOException {
		boolean result = false;

		API api = new API(context);

		// Build up the parameters for the request
		Map<String, String> params = new HashMap<String, String>();
		params.put(LATEST, ext.get(LATEST));

		// Passes the same extra argument, 15000, as Full.
		APIResponse response = api.call("users", METHOD, params,
				HttpMethods.GET, 15000);

		if (response != null && response.getCode() == ResponseCodes.OK.getCode()) {
			this.result = response.getBody();
			result = true;
		}

		return result;
	}

	/**
	 * 
	 * @return String containing the body of the API response after a
	 *         successfull command was executed
	 */
	public String getResult() {
		return result;
	}

}
