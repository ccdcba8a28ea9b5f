package com.norrilia.android.api.commands.campaign;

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

public class Get extends Command {
	public final static String CommandClass = "Campaign.get";
	private final static String ID = "id";
	private String result;
	
	public Get(String id) {
		super(CommandClass);
		
		// The id travels in ext as a string rather than in objectId.
		ext.put(ID, id);
	}
	
	public Get(long id, long objectId, Date created, Date applyDate, Map<String, String> ext) {
		super(CommandClass, id, objectId, created, applyDate, ext);
	}
	
	/**
	 * GET campaigns/<id>; a failed call or connection gives false.
	 */
	@Override
	public boolean execute(Context appContext) {
		boolean result = false;

		API api = new API(appContext);

		APIResponse response = null;
		try {
			response = api.callPrivate("campaigns", ext.get(ID), new HashMap<String, String>(), HttpMethods.GET);
		} catch (BadCredentials e) {
		} catch (IOException e) {
		}

		if (response != null && response.getCode() == ResponseCodes.OK.getCode()) {
			this.result = response.getBody();
			result = true;
		}

		return result;
	}
	
	public String getResult() {
		return this.result;
	}
}
