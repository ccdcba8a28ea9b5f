package com.norrilia.android.api.commands.contact;

import android.content.Context;

import com.norrilia.android.DAO.ContactDAO;
import com.norrilia.android.api.API;
import com.norrilia.android.api.APIResponse;
import com.norrilia.android.api.HttpMethods;
import com.norrilia.android.api.ResponseCodes;
import com.norrilia.android.api.commands.BadCredentials;
import com.norrilia.android.api.commands.Command;
import com.norrilia.android.api.parsers.ContactsParserJson;
import com.norrilia.android.api.parsers.models.ContactJSON;
import com.norrilia.android.models.Contact;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Invite extends Command {
	public final static String CommandClass = "Contact.Invite";
	private static final String METHOD = "invite";
	
  public Invite(long contactId) {
		super(CommandClass);
		
		objectId = contactId;
	}
	
  public Invite(long id, long objectId, Date createDate, Date applyDate, Map<String, String> ext) {
		super(CommandClass, id, objectId, createDate, applyDate, ext);
	}
	
	@Override
	public boolean execute(Context appContext) throws BadCredentials, IOException {
		boolean result = false;
		
		API api = new API(appContext);
		ContactDAO contactDAO = new ContactDAO(appContext);
		
		// Name and email come from the local record. If it can't be loaded, nothing is sent and
		// false is returned.
		Contact contact = contactDAO.load(getObjectId());
		
		if (contact != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("name", contact.getName());
			params.put("email", contact.getEmail());
	
			// POST to contacts/invite. On 200 the body holds the contact as JSON.
			APIResponse resp = api.call("contacts", METHOD, params, HttpMethods.POST);
			
			//we are ok, parse the result
			if (resp != null && resp.getCode() == ResponseCodes.OK.getCode()) {
				String json = resp.getBody();
				
				ObjectMapper mapper = new ObjectMapper();
				try {
					// The server's reply is merged into the loaded contact and written back with
					// update.
					ContactJSON jContact = mapper.readValue(json, ContactJSON.class);

	        if (jContact != null) {
	        	contact = ContactsParserJson.parseContact(jContact, contact);
	            
	            //DB operations
	            contactDAO.update(contact);
	            result = true;
	        }
				} catch (Exception e) {
	        e.printStackTrace();
	      }
			}
		}
			
		return result;
	}
}
