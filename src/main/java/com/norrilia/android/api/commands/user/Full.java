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
 * Command requesting the full user data from the API, passing the delivery
 * type and the GCM token of this device
 * 
 */
public class Full extends Command {
	public static final String CommandClass = "User.full";
	private static final String METHOD = "full";

	/**
	 * These names serve both as ext keys and as request parameter names, so renaming them changes
	 * what is sent.
	 */
	final static String XDeliveryType = "x-delivery-type";
	final static String XDeliveryExtra = "x-delivery-extra";

	private String result;

	/**
	 * Constructor for use in the command executor
	 * 
	 * @param id
	 * @param objectId
	 * @param created
	 * @param processed
	 * @param ext
	 */
	public Full(long id, long objectId, Date created, Date processed,
			Map<String, String> ext) {
		super(CommandClass, id, objectId, created, processed, ext);
	}

	/**
	 * Constructor used for storing the command on the queue
	 * 
	 * @param gcmToken
	 *            GCM token of this device
	 * 
	 */
	public Full(String gcmToken) {
		super(CommandClass);

		// The delivery type is always "android". The GCM token is stored as given, null included.
		ext.put(XDeliveryType, "android");
		ext.put(XDeliveryExtra, gcmToken);
	}

	@Override
	public boolean execute(Context context) throws BadCredentials, IOException {
		boolean result = false;

		API api = new API(context);

		// Build up the parameters for the request
		Map<String, String> params = new HashMap<String, String>();
		params.put(XDeliveryType, ext.get(XDeliveryType));
		params.put(XDeliveryExtra, ext.get(XDeliveryExtra));

		// The extra argument 15000 matches the value Latest passes, whereas user.Get calls without
		// it.
		APIResponse response = api.call("users", METHOD, params,
				HttpMethods.GET, 15000);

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
