package com.norrilia.android.api.commands.user;

import android.content.Context;
import android.content.pm.PackageInfo;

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
 * Command that creates a new user account on the API.
 * 
 */
public class Add extends Command {

	/**
	 * Prefix for the clientId parameter, with the app's version name appended, e.g. version "2.1"
	 * gives "android-2.1".
	 */
	private static final String CLIENT_ID_VALUE = "android-";
	public static final String CommandClass = "User.Add";

	/**
	 * Set only on a 409 response, so callers can tell an existing account apart from other
	 * failures after execute returns false.
	 */
	private boolean accountExists = false;

	private static final String COUNTRY = "country";
	private static final String CLIENT_ID = "clientId";
	private static final String FIRST_NAME = "firstName";
	private static final String LANGUAGE = "language";
	private static final String LAST_NAME = "lastName";
	private static final String PASSWORD = "password";
	private static final String TIMEZONE = "timezone";
	private static final String USERNAME = "username";

	private String user;

	/**
	 * Constructur for use in the command executer
	 * 
	 * @param id
	 * @param objectId
	 * @param created
	 * @param processed
	 * @param ext
	 */
	public Add(long id, long objectId, Date created, Date processed,
			Map<String, String> ext) {
		super(CommandClass, id, objectId, created, processed, ext);
	}

	/**
	 * 
	 * @param username
	 *            Username for the new account
	 * @param password
	 *            Password for the new account
	 * @param firstName
	 *            First name of the user
	 * @param lastName
	 *            Last name of the user
	 * @param country
	 *            Country of residence of the user
	 * @param timezone
	 *            Timezone of the user
	 * @param language
	 *            Language of the user
	 */
	public Add(String username, String password, String firstName,
			String lastName, String country, String timezone, String language) {
		super(CommandClass);

		ext.put(USERNAME, username);
		ext.put(PASSWORD, password);
		ext.put(FIRST_NAME, firstName);
		ext.put(LAST_NAME, lastName);

		ext.put(COUNTRY, country);
		ext.put(TIMEZONE, timezone);
		ext.put(LANGUAGE, language);
	}

	@Override
	public boolean execute(Context context) throws IOException {
		// Starts true and is cleared on every path except a 200 response with a non-null body.
		boolean result = true;

		API api = new API(context);

		// Stays empty if the package lookup fails, in which case clientId is just "android-".
		String appVersion = "";
		// Any exception in the lookup is ignored, because the version only feeds the clientId.
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			appVersion = pInfo.versionName;
		} catch (Exception e) {
		}

		// Build up the parameters for the request
		Map<String, String> params = new HashMap<String, String>();
		params.put(USERNAME, ext.get(USERNAME));
		params.put(PASSWORD, ext.get(PASSWORD));

		params.put(FIRST_NAME, ext.get(FIRST_NAME));
		params.put(LAST_NAME, ext.get(LAST_NAME));

		params.put(COUNTRY, ext.get(COUNTRY));
		params.put(TIMEZONE, ext.get(TIMEZONE));
		params.put(LANGUAGE, ext.get(LANGUAGE));

		params.put(CLIENT_ID, CLIENT_ID_VALUE + appVersion);

		APIResponse response = null;
		try {
			// BadCredentials is caught and leaves response null, which ends in the final else and
			// returns false. IOException still propagates.
			response = api.callPrivate("users", "add", params, HttpMethods.POST);
		} catch (BadCredentials e) {
		}

		if (response != null && response.getCode() == ResponseCodes.OK.getCode()) {
			this.user = response.getBody();
			if (user == null) {
				result = false;
			}
		} else if (response != null && response.getCode() == 409) {
			result = false;
			accountExists = true;
		} else if (response != null && response.getCode() == ResponseCodes.OK.getCode()) {
			this.user = response.getBody();
			if (user == null) {
				result = false;
			}
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * 
	 * @return Indication if the email already exists for an account
	 */
	public boolean isAccountExists() {
		return accountExists;
	}

	/**
	 * 
	 * @return String value containing the response of the API on a successfull
	 *         API user creation command
	 */
	public String getUser() {
		return user;
	}

}
