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
 * Command that signs in the user when a Facebook access token is available
 * 
 */
public class FacebookConnect extends Command {

	public static final String CommandClass = "User.FacebookConnect";
	private static final String FACEBOOK_TOKEN = "facebookToken";
	private static final String FACEBOOK_ID = "facebookId";
	private static final String CLIENT_ID = "clientId";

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
	public FacebookConnect(long id, long objectId, Date created,
			Date processed, Map<String, String> ext) {
		super(CommandClass, id, objectId, created, processed, ext);
	}

	/**
	 * 
	 * @param facebookToken
	 *            Oauth2 token for login to facebook
	 * @param facebookId
	 *            ID of the user that connected to facebook
	 * @param clientId
	 *            Type and version number of the client
	 */
	public FacebookConnect(String facebookToken, String facebookId,
			String clientId) {
		super(CommandClass);
		ext.put(FACEBOOK_TOKEN, facebookToken);
		ext.put(FACEBOOK_ID, facebookId);
		// The client ID is stored as given. Unlike Add, no prefix or version is added here.
		ext.put(CLIENT_ID, clientId);
	}

	@Override
	public boolean execute(Context context) throws IOException {
		boolean result = false;

		API api = new API(context);

		// Build up the parameters for the request
		Map<String, String> params = new HashMap<String, String>();
		// All three values are forwarded unchanged, and a value missing from ext is sent as null.
		params.put(FACEBOOK_TOKEN, ext.get(FACEBOOK_TOKEN));
		params.put(FACEBOOK_ID, ext.get(FACEBOOK_ID));
		params.put(CLIENT_ID, ext.get(CLIENT_ID));

		APIResponse response = null;
		// BadCredentials is caught and leaves response null, which reports false. IOException
		// still propagates.
		try {
			// The Facebook token is sent as a parameter of a GET request.
			response = api.callPrivate("users", "facebookConnect", params,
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
	 * @return String containing the body of the API response after a
	 *         successfull command was executed
	 */
	public String getResult() {
		return result;
	}
}
