/*
 * Static helper that reads one level of a JSON object into a string map.
 */
package com.norrilia.android.api.parsers;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Turns a flat JSON object back into the string map it was written from.
 */
public class MapJsonConverter {

    /**
     * Every value is returned as a string; a JSON null becomes a Java null. The map is mutable.
     */
    public static Map<String, String> toMap(JSONObject json) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // isNull is checked first, so a JSON null maps to a Java null. On Android's org.json,
            // getString turns numbers and booleans into text, e.g. 3 into "3".
            map.put(key, json.isNull(key) ? null : json.getString(key));
        }
        return map;
    }
}
