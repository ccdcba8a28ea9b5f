/*
 * Fetches the media listing with a GET on "media"/"list" and keeps the raw response body for
 * getResult. Call execute before getResult, because the field stays null until a call returns OK.
 */
package com.norrilia.android.api.commands.media;

import android.content.Context;

import com.norrilia.android.api.API;
import com.norrilia.android.api.APIResponse;
import com.norrilia.android.api.HttpMethods;
import com.norrilia.android.api.ResponseCodes;
import com.norrilia.android.api.commands.BadCredentials;
import com.norrilia.android.api.commands.Command;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

public class List extends Command {

	public static final String CommandClass = "Media.List";

	static final String METHOD = "list";

	/**
	 * Holds the raw body of the last OK response. The local boolean named result in execute
	 * shadows it, so execute writes it through this.result.
	 */
	String result;
	public List() {
		super(CommandClass);
	}

	public List(long id, long objectId, Date createdAt, Date processedAt, Map<String, String> ext) {
		super(CommandClass, id, objectId, createdAt, processedAt, ext);
	}

	@Override
	public boolean execute(Context context) throws BadCredentials, IOException {
		boolean result = false;
		API api = new API(context);

		APIResponse response = api.call( "media", METHOD, null, HttpMethods.GET );
		if (response != null && response.getCode() == ResponseCodes.OK.getCode()) {
			this.result = response.getBody();
			result = true;
		}

		return result;
	}
	
	public String getResult(){
		return this.result;
	}

}
