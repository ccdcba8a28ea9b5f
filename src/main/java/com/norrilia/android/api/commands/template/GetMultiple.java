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
 * Command used to request multiple templates from the API by their IDs
 * 
 */
public class GetMultiple extends Command {
	public static final String CommandClass = "Template.getMultiple";

	private static final String IDS = "ids";

	private String result;

	/**
	 * 
	 * @param ids
	 *            IDs of the templates to retrieve
	 */
	public GetMultiple(String ids) {
		super(CommandClass);

		// The IDs arrive as one string and are sent unchanged, so their list format is up to the
		// caller.
		ext.put(IDS, ids);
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
	public GetMultiple(long id, long objectId, Date created, Date processed,
			Map<String, String> ext) {
		super(CommandClass, id, objectId, created, processed, ext);
	}

	@Override
	public boolean execute(Context context) throws IOException {
		boolean result = false;

		API api = new API(context);

		// Build up the parameters for the request
		Map<String, String> params = new HashMap<String, String>();
		params.put(IDS, ext.get(IDS));

		APIResponse response = null;
		// BadCredentials is caught and leaves response null, which reports false. IOException
		// still propagates.
		try {
			// Passing null as the second argument leaves the "ids" parameter as the only thing
			// that selects the templates.
			response = api.callPrivate("templates", null, params,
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
