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
 * API command used to create a copy of the requested template into the user
 * account
 * 
 */
public class Customize extends Command {
	public static final String CommandClass = "Template.customize";
	public static final String METHOD = "customize";

	private static final String ID = "id";

	private String result;

	/**
	 * 
	 * @param id
	 *            External ID of the template to copy in to the users account
	 */
	public Customize(String id) {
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
	public Customize(long id, long objectId, Date created, Date processed,
			Map<String, String> ext) {
		super(CommandClass, id, objectId, created, processed, ext);
	}

	@Override
	public boolean execute(Context context) throws BadCredentials, IOException {
		// This local flag hides the result field of the same name; this.result is only set on a
		// 200 response.
		boolean result = false;

		API api = new API(context);

		Map<String, String> params = new HashMap<String, String>();
		// The template ID forms the path, e.g. ID "42" gives "42/customize" under "templates". No
		// parameters are sent, and a null ID would give "null/customize".
		APIResponse response = api.call("templates",
				ext.get(ID) + "/" + METHOD, params, HttpMethods.POST);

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
