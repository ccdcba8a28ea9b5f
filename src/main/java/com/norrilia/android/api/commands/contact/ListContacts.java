package com.norrilia.android.api.commands.contact;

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

public class ListContacts extends Command {
	public final static String CommandClass = "Contact.List";
	private static final String METHOD = "list";
	
	private String result;
	
	public ListContacts() {
		super(CommandClass);
	}
	
	public ListContacts(long id, long objectId, Date createDate, Date applyDate, Map<String, String> ext) {
		super(CommandClass, id, objectId, createDate, applyDate, ext);
	}
	
	@Override
	public boolean execute(Context appContext) throws BadCredentials, IOException {
			// This local flag shadows the field of the same name. The body goes into the field,
			// and the flag is what gets returned.
			boolean result = false;
			
			API api = new API(appContext);
			Map<String, String> params = new HashMap<String, String>();
		
			APIResponse resp = api.call("contacts", METHOD, params, HttpMethods.GET);
			
			//we are ok, keep the body
			if (resp != null && resp.getCode() == ResponseCodes.OK.getCode()) {
				// The raw JSON body is kept for the caller to read through getResult. It stays
				// null unless the call returned 200.
				this.result = resp.getBody();
				result = true;
			}
				
			return result;
	}

	public String getResult() {
		return this.result;
	}
	
}
