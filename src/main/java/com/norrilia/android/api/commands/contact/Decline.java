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

public class Decline extends Command {
	public final static String CommandClass = "Contact.Decline";
	private static final String METHOD = "decline";
	private static final String EXT_ID = "ext_id";
	
  public Decline(String extId) {
		super(CommandClass);
		
		// The external id is taken directly and kept in ext, so running the command needs no local
		// contact lookup.
		ext.put(EXT_ID, extId);
	}
	
  public Decline(long id, long objectId, Date createDate, Date applyDate, Map<String, String> ext) {
		super(CommandClass, id, objectId, createDate, applyDate, ext);
	}
	
	@Override
	public boolean execute(Context appContext) throws BadCredentials, IOException {
		boolean result = false;
			
		API api = new API(appContext);
		ContactDAO contactDAO = new ContactDAO(appContext);
		Map<String, String> params = new HashMap<String, String>();
	
		//delete
		String extId = this.ext.get(EXT_ID);
		// Sent as DELETE to contacts/<extId>/decline with no parameters.
		APIResponse resp = api.call("contacts", extId + "/" + METHOD, null, HttpMethods.DELETE);
			
		//we are ok
		if (resp != null && resp.getCode() == ResponseCodes.OK.getCode()) {
			result = true;
		}
		
		return result;
	}
}
