/*
 * Asks the server for up to 20 task suggestions matching a query and parses the stored body into
 * AutoCompleteJSON objects on demand. execute does a callPrivate GET on "tasks"/"autocomplete"
 * with q and max. BadCredentials is swallowed and becomes false, while IOException still
 * propagates.
 */
package com.norrilia.android.api.commands.task;

import android.content.Context;

import com.norrilia.android.api.API;
import com.norrilia.android.api.APIResponse;
import com.norrilia.android.api.HttpMethods;
import com.norrilia.android.api.ResponseCodes;
import com.norrilia.android.api.commands.BadCredentials;
import com.norrilia.android.api.commands.Command;
import com.norrilia.android.api.parsers.AutoCompleteParser;
import com.norrilia.android.api.parsers.models.AutoCompleteJSON;
import com.norrilia.android.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AutoComplete extends Command {

    private static final String QUERY = "q";
    private static final String MAX_RESULTS_PARAM = "max";
    public static final String CommandClass = "Task.AutoComplete";
    /**
     * Sent as the max parameter in text form.
     */
    private static final String MAX_RESULTS = "20";

    private String result;

    public AutoComplete(String query) {
        super(CommandClass);
        this.ext.put(QUERY, query);
    }

    public AutoComplete(long id, long objectId, Date createdAt, Date processedAt, Map<String, String> ext) {
        super(CommandClass, id, objectId, createdAt, processedAt, ext);
    }


    @Override
    public boolean execute(Context context) throws IOException {
        API api = new API(context);

        Map<String, String> params = new HashMap<String, String>();
        params.put(QUERY, ext.get(QUERY));
        params.put(MAX_RESULTS_PARAM, MAX_RESULTS);

        APIResponse response = null;

        try {
            response = api.callPrivate("tasks", "autocomplete", params, HttpMethods.GET);
        } catch (BadCredentials badCredentials) {
        }

        if (response != null && response.getCode() == ResponseCodes.OK.getCode()) {
            this.result = response.getBody();
            return true;
        }
        return false;
    }

    /**
     * Returns null when no body is stored or StringUtils.isEmpty reports it empty, the parsed list
     * on success, and an empty list when parsing throws. The body is parsed again on every call.
     */
    public List<AutoCompleteJSON> getResult() {
        if (StringUtils.isEmpty(result)) {
            return null;
        }

        final AutoCompleteParser autoCompleteParser = new AutoCompleteParser();

        try {
            return autoCompleteParser.parseAutoCompletes(result);
        } catch (Exception e) {
        }

        return new ArrayList<AutoCompleteJSON>();
    }
}
