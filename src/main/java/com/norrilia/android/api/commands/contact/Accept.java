package com.norrilia.android.api.commands.contact;

import android.content.Context;

import com.norrilia.android.DAO.ContactDAO;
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

public class Accept extends Command {
	public final static String CommandClass = "Contact.Accept";
	private static final String METHOD = "accept";
	
  public Accept(long contactId) {
		super(CommandClass);
		
		objectId = contactId;
	}
	
  public Accept(long id, long objectId, Date createDate, Date applyDate, Map<String, String> ext) {
		super(CommandClass, id, objectId, createDate, applyDate, ext);
	}
	
	@Override
	public boolean execute(Context appContext) throws BadCredentials, IOException {
		boolean result = false;
		
		API api = new API(appContext);
		ContactDAO contactDAO = new ContactDAO(appContext);
		
		// The server addresses contacts by external id. If no external id is known for this local
		// contact, false is returned without any network call.
		String extId = contactDAO.getContactId(this.objectId);
		
		if (extId != null) {
			Map<String, String> params = new HashMap<String, String>();
	
			// Sent as PUT to contacts/<extId>/accept with an empty parameter map.
			APIResponse resp = api.call("contacts", extId + "/" + METHOD, params, HttpMethods.PUT);
			
			//we are ok
			if (resp != null && resp.getCode() == ResponseCodes.OK.getCode()) {
				result = true;
			}
		}
			
		return result;
	}
}
