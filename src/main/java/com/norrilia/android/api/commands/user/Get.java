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
 * Command requesting the information of the logged in user from the API.
 * 
 */
public class Get extends Command {
	public static final String CommandClass = "User.get";
	private static final String METHOD = "get";

	private String result;

	/**
	 * Constructur for use in the command executer
	 * 
	 * @param id
	 * @param objectId
	 * @param created
	 * @param processed
	 * @param ext
	 */
	public Get(long id, long objectId, Date created, Date processed,
			Map<String, String> ext) {
		super(CommandClass, id, objectId, created, processed, ext);
	}

	/**
	 * Constructor method for creating the command request
	 */
	public Get() {
		super(CommandClass);
	}

	@Override
	public boolean execute(Context context) throws BadCredentials, IOException {
		boolean result = false;

		API api = new API(context);

		// Build up the parameters for the request
		Map<String, String> params = new HashMap<String, String>();

		// No parameters are sent, and no fifth argument is passed, unlike Full and Latest.
		APIResponse response = api.call("users", METHOD, params,
				HttpMethods.GET);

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
