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
 * Command that signs in the user when a Google access token is available
 * 
 */
public class GoogleConnect extends Command {
	public static final String CommandClass = "User.GoogleConnect";
	private static final String ACCESS_TOKEN = "accessToken";
	private static final String CLIENT_ID = "clientId";

	private String result;

	/**
	 * Constructor used by the command executor to recreate the class.
	 * 
	 * @param id
	 * @param objectId
	 * @param created
	 * @param processed
	 * @param ext
	 */
	public GoogleConnect(long id, long objectId, Date created, Date processed,
			Map<String, String> ext) {
		// Both constructors pass CommandClass, the key that CommandFactory maps back to this class.
		super(CommandClass, id, objectId, created, processed, ext);
	}

	/**
	 * 
	 * @param accessToken
	 *            Access token retieved from the Google Oauth system
	 * @param clientId
	 *            Identification of the client
	 */
	public GoogleConnect(String accessToken, String clientId) {
		super(CommandClass);
		// The access token and client ID are stored as given and forwarded unchanged.
		ext.put(ACCESS_TOKEN, accessToken);
		ext.put(CLIENT_ID, clientId);
	}

	@Override
	public boolean execute(Context context) throws IOException {
		boolean result = false;

		API api = new API(context);

		// Build up the parameters for the request
		Map<String, String> params = new HashMap<String, String>();
		params.put(ACCESS_TOKEN, ext.get(ACCESS_TOKEN));
		params.put(CLIENT_ID, ext.get(CLIENT_ID));

		APIResponse response = null;
		// BadCredentials is caught and leaves response null, which reports false. IOException
		// still propagates.
		try {
			// The access token is sent as a parameter of a GET request.
			response = api.callPrivate("users", "googleConnect", params,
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
