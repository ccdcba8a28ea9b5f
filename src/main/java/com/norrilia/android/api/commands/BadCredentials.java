package com.norrilia.android.api.commands;

import com.norrilia.android.api.APIResponse;

public class BadCredentials extends Exception {
	APIResponse response;
	
	public BadCredentials() {
		super();
	}
	
	public BadCredentials(APIResponse response) {
		super();
		
		this.response = response;
	}
	
	@Override
	public String toString() {
		// Appends the attached response's own string form when there is one; otherwise the text is
		// just the name.
		return "BadCredentials" + (response == null ? "" : response);
	}
}
