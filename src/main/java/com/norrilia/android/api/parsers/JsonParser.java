/*
 * Base class for the JSON parsers, with a string read that maps a JSON null to a Java null.
 */
package com.norrilia.android.api.parsers;

import org.json.JSONObject;

public abstract class JsonParser {


    /**
     * org.json's optString gives the text "null" for a JSON null, so that text becomes null here.
     * A missing key still gives an empty string.
     */
    public static String getJsonOptString(JSONObject jParser, String name) {
        String value = jParser.optString(name);
        if ("null".equals(value)) {
            value = null;
        }
        return value;
    }
}
