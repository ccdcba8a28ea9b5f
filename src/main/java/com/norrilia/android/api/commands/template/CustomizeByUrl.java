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
 * account based on the URL for that template
 * 
 */
public class CustomizeByUrl extends Command {
	public static final String CommandClass = "Template.customizeByUrl";
	public static final String METHOD = "customize";

	private static final String URL = "url";

	private String result;

	/**
	 * 
	 * @param url
	 *            URL for the template to copy in to the users account
	 */
	public CustomizeByUrl(String url) {
		super(CommandClass);

		ext.put(URL, url);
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
	public CustomizeByUrl(long id, long objectId, Date created, Date processed,
			Map<String, String> ext) {
		super(CommandClass, id, objectId, created, processed, ext);
	}

	@Override
	public boolean execute(Context context) throws BadCredentials, IOException {
		// This local flag hides the result field; this.result is only set on a 200 response.
		boolean result = false;

		API api = new API(context);

		Map<String, String> params = new HashMap<String, String>();
		// The template URL travels as a request parameter, while METHOD takes the place that
		// Customize fills with its ID-based path.
		params.put(URL, ext.get(URL));
		// BadCredentials and IOException from the call are not caught and reach the caller.
		APIResponse response = api.call("templates", METHOD, params,
				HttpMethods.POST);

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
