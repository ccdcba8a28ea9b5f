package com.norrilia.android.api.commands.template;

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
 * Command used to request a single template from the API by its ID
 * 
 */
public class Get extends Command {
	public static final String CommandClass = "Template.get";

	private static final String ID = "id";

	private String result;

	/**
	 * 
	 * @param id
	 *            ID of the requested template
	 */
	public Get(String id) {
		super(CommandClass);

		ext.put(ID, id);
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
	public Get(long id, long objectId, Date created, Date processed,
			Map<String, String> ext) {
		super(CommandClass, id, objectId, created, processed, ext);
	}

	@Override
	public boolean execute(Context context) throws IOException {
		boolean result = false;

		API api = new API(context);

		// Build up the parameters for the request
		Map<String, String> params = new HashMap<String, String>();

		// Starts as null so that a caught BadCredentials falls through to the check below and
		// yields false. This is why execute does not declare BadCredentials.
		APIResponse response = null;
		try {
			// The ID is passed where other commands pass a method name, and params stays empty.
			// IOException still propagates.
			response = api.callPrivate("templates", ext.get(ID), params,
					HttpMethods.GET);
		} catch (BadCredentials e) {
		}

		if (response != null && response.getCode() == ResponseCodes.OK.getCode()) {
			this.result = response.getBody();
			result = true;
		}

		return result;
	}

	/**
	 * 
	 * @return String containing the result of an succesfull command. The
	 *         response has the format of an task list and should be parsed
	 *         after a successfull command was executed
	 */
	public String getResult() {
		return result;
	}

}
