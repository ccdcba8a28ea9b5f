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

public class List extends Command {
	public final static String CommandClass = "Campaign.list";
	private static final String METHOD = "list";
	private final static String LANGUAGE = "language";
	private final static String KEYWORDS = "keywords";
	private final static String ACCURATE = "accurate";
	private final static String START = "start";
	private final static String MAX = "max";
	private String result;
	
	/**
	 * Each argument is kept in ext under its own key.
	 */
	public List(String language, String keywords, boolean accurate, int start, int max) {
		super(CommandClass);
		
		ext.put(LANGUAGE, language);
		ext.put(KEYWORDS, keywords);
		// Every value in ext is a string. Numbers use their decimal form, so a start of 20 becomes
		// "20", and accurate becomes "true" or "false".
		ext.put(START, Integer.toString(start));
		ext.put(MAX, Integer.toString(max));
		ext.put (ACCURATE, accurate ? "true" : "false");
	}

	public List(long id, long objectId, Date createDate, Date applyDate, Map<String, String> ext) {
		super(CommandClass, id, objectId, createDate, applyDate, ext);
	}
	
	/**
	 * GET campaigns/list for a user; a rejected token or a failed connection gives false.
	 */
	@Override
	public boolean execute(Context appContext) {
		boolean result = false;

		API api = new API(appContext);

		// Only continue if we are a user
		if (api.hasAccessToken()) {
			Map<String, String> params = new HashMap<String, String>();
			params.put(LANGUAGE, ext.get(LANGUAGE));
			params.put(KEYWORDS, ext.get(KEYWORDS));
			params.put(ACCURATE, ext.get(ACCURATE));
			params.put(START, ext.get(START));
			params.put(MAX, ext.get(MAX));

			APIResponse response = null;
			try {
				response = api.call("campaigns", METHOD, params, HttpMethods.GET);
			} catch (BadCredentials e) {
			} catch (IOException e) {
			}

			if (response != null && response.getCode() == ResponseCodes.OK.getCode()) {
				this.result = response.getBody();
				result = true;
			}
		}

		return result;
	}
	
	public String getResult() {
		return this.result;
	}
}
