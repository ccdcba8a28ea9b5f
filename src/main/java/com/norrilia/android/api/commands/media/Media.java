/*
 * Loads one media item by server id with a GET on "media"/<id> and keeps the body for getResult.
 * execute declares no checked exceptions: any exception from the call is caught, response stays
 * null, and execute returns false.
 */
package com.norrilia.android.api.commands.media;

import android.content.Context;

import com.norrilia.android.api.API;
import com.norrilia.android.api.APIResponse;
import com.norrilia.android.api.HttpMethods;
import com.norrilia.android.api.ResponseCodes;
import com.norrilia.android.api.commands.Command;

import java.util.Date;
import java.util.Map;

public class Media extends Command {

	public static final String CommandClass = "Media.Media";
	static final String ID = "id";

	public Media(String id) {
		super(CommandClass);
		this.ext.put(Media.ID, id);
	}

	public Media(long id, long objectId, Date createdAt, Date processedAt, Map<String, String> ext) {
		super(CommandClass, id, objectId, createdAt, processedAt, ext);
	}

	/**
	 * Set only on an OK response, so a later failed execute leaves an earlier value in place.
	 */
	String result;

	@Override
	public boolean execute(Context context) {

		API api = new API(context);
		APIResponse response = null;

		try {
			response = api.call("media", ext.get(Media.ID), null, HttpMethods.GET);
		}catch (Exception e) {
		}

		if (response != null && response.getCode() == ResponseCodes.OK.getCode()) {
			this.result = response.getBody();
			return true;
		}

		return false;
	}
	
	public String getResult(){
		return this.result;
	}

}
