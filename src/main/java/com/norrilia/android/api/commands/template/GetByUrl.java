package com.norrilia.android.api.commands.template;

import android.content.Context;

import com.norrilia.android.api.API;
import com.norrilia.android.api.APIResponse;
import com.norrilia.android.api.HttpMethods;
import com.norrilia.android.api.ResponseCodes;
import com.norrilia.android.api.commands.BadCredentials;
import com.norrilia.android.api.commands.Command;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Command used to request a template from the API by its URL
 * 
 */
public class GetByUrl extends Command {
	public static final String CommandClass = "Template.GetByUrl";

	private static final String URL = "url";

	private String result;

	/**
	 * 
	 * @param url
	 *            URL to the template to retrieve
	 */
	public GetByUrl(String url) {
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
	public GetByUrl(long id, long objectId, Date created, Date processed,
			Map<String, String> ext) {
		super(CommandClass, id, objectId, created, processed, ext);
	}

	@Override
	public boolean execute(Context context) {
		boolean result = false;

		API api = new API(context);

		// Build up the parameters for the request
		Map<String, String> params = new HashMap<String, String>();

		params.put(URL, ext.get(URL));

		APIResponse response = null;
		try {
			// Passing null as the second argument leaves the "url" parameter as the only thing
			// that selects the template.
			response = api.callPrivate("templates", null, params,
					HttpMethods.GET);
		} catch (BadCredentials e) {
		} catch (Exception e) {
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
