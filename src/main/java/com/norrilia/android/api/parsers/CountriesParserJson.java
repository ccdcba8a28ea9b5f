/*
 * Parses a JSON array of objects, each holding key and value strings, into Country models in array
 * order. If the text is not an array, or any element lacks either field, the whole parse fails
 * with one wrapped exception.
 */
package com.norrilia.android.api.parsers;

import com.norrilia.android.models.Country;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountriesParserJson extends JsonParser {

    private String json;

    public CountriesParserJson(String json) {
        this.json = json;
    }

    public ArrayList<Country> parse() throws Exception {

        ArrayList<Country> countries = new ArrayList<Country>();


        try {
            JSONArray jArray = new JSONArray(json);

            parseJson(countries, jArray);

        } catch (Exception e) {
            throw new Exception("Could not parse Token:" + e.getMessage());
        }

        return countries;
    }

    /**
     * getString throws for a missing key, so one bad element discards the whole list;
     * [{"key":"a","value":"b"}] yields one country with key a and value b.
     */
    private void parseJson(ArrayList<Country> countries, JSONArray jArray) throws JSONException {
        for (int i = 0; i < jArray.length(); i++) {

            JSONObject jParser= jArray.getJSONObject(i);
            Country country = new Country();
            country.setKey(jParser.getString("key"));
            country.setValue(jParser.getString("value"));
            countries.add(country);
        }
    }

}
