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
 * Command that is used to check if the given email address is already in use.
 * This method can be executes without being logged in
 * 
 */
public class Exists extends Command {
	public static final String CommandClass = "User.exists";
	private static final String METHOD = "exists";
	private static final String EMAIL = "email";

	/**
	 * Package-private. It holds the raw response body rather than a parsed boolean, and stays null
	 * when no 200 response arrived.
	 */
	String result = null;

	/**
	 * Constructor for use in the command executor
	 * 
	 * @param id
	 * @param objectId
	 * @param created
	 * @param processed
	 * @param ext
	 */
	public Exists(long id, long objectId, Date created, Date processed,
			Map<String, String> ext) {
		super(CommandClass, id, objectId, created, processed, ext);
	}

	/**
	 * Constructor used for storing the command on the queue
	 * 
	 * @param email
	 *            Email address of the user to check
	 * 
	 */
	public Exists(String email) {
		super(CommandClass);

		ext.put(EMAIL, email);
	}

	@Override
	public boolean execute(Context context) throws IOException {
		// This local flag hides the result field; only this.result keeps the body.
		boolean result = false;

		API api = new API(context);

		Map<String, String> params = new HashMap<String, String>();
		params.put(EMAIL, ext.get(EMAIL));
		APIResponse response = null;
		// A BadCredentials from the call is caught and reported as false rather than thrown.
		// IOException still propagates.
		try {
			response = api.callPrivate("account", METHOD, params,
					HttpMethods.GET);
		} catch (BadCredentials e) {
		}

		if (response != null && response.getCode() == ResponseCodes.OK.getCode()) {
			this.result = response.getBody();
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * 
	 * @return Returns 'true' or 'false' if the mail address was in use or not.
	 */
	public String getResult() {
		return result;
	}

}
