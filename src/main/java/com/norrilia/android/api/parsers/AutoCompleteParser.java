/*
 * Turns a JSON array text into a list of AutoCompleteJSON objects with Jackson, and rethrows any
 * parse failure as a plain Exception carrying the cause's message.
 */
package com.norrilia.android.api.parsers;

import com.norrilia.android.api.parsers.models.AutoCompleteJSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

public class AutoCompleteParser extends JsonParser {

	public List<AutoCompleteJSON> parseAutoCompletes(String json) throws Exception {
		try {
			ObjectMapper mapper = new ObjectMapper();    
			// The anonymous TypeReference subclass keeps the generic element type at runtime, so
			// Jackson builds AutoCompleteJSON elements instead of generic maps.
			TypeReference<List<AutoCompleteJSON>> typeRef = new TypeReference<List<AutoCompleteJSON>>(){};
			return mapper.readValue(json, typeRef);
		} catch (Exception e) {
			throw new Exception("Could not parse Campaign:" + e.getMessage());
		}
	}

}
