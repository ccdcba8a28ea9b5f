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
 * Command used to request a list of public templates from the API
 * 
 */
public class List extends Command {
	public static final String CommandClass = "Template.list";

	private static final String METHOD = "list";

	private static final String LANGUAGE = "language";
	private static final String KEYWORDS = "keywords";
	private static final String START = "start";
	private static final String MAX = "max";

	private String result;

	/**
	 * 
	 * @param language
	 *            Language to filter the templates for
	 * @param keywords
	 *            Keywords to filter the tasks for
	 * @param start
	 *            The start of the search
	 * @param max
	 *            Maximum number of items to display
	 */
	public List(String language, String keywords, int start, int max) {
		super(CommandClass);

		// All four values are kept as strings. start and max go through Integer.toString, e.g. 20
		// becomes "20", and are sent unchanged. A null language or keywords is kept as null.
		ext.put(LANGUAGE, language);
		ext.put(KEYWORDS, keywords);
		ext.put(START, Integer.toString(start));
		ext.put(MAX, Integer.toString(max));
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
	public List(long id, long objectId, Date created, Date processed,
			Map<String, String> ext) {
		super(CommandClass, id, objectId, created, processed, ext);
	}

	@Override
	public boolean execute(Context context) throws IOException {
		boolean result = false;

		API api = new API(context);

		// Only continue if we are a user
		if (api.hasAccessToken()) {
			// Build up the parameters for the request
			Map<String, String> params = new HashMap<String, String>();
			params.put(LANGUAGE, ext.get(LANGUAGE));
			params.put(KEYWORDS, ext.get(KEYWORDS));
			params.put(START, ext.get(START));
			params.put(MAX, ext.get(MAX));

			APIResponse response = null;

			// BadCredentials is caught so that a rejected token gives false. IOException still
			// propagates.
			try {
				response = api.call("templates", METHOD, params,
						HttpMethods.GET);
			} catch (BadCredentials e) {
			}

			if (response != null && response.getCode() == ResponseCodes.OK.getCode()) {
				this.result = response.getBody();
				result = true;
			}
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
