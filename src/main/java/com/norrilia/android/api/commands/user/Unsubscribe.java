/*
 * Asks the API to unsubscribe a subscriber by id. The id is kept in ext at construction, and
 * execute puts it into the call path with an empty parameter map over PUT. It returns true only on
 * the OK code; BadCredentials and IOException from the call pass to the caller.
 */
package com.norrilia.android.api.commands.user;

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

public class Unsubscribe extends Command {
    public static final String CommandClass = "User.unsubscribe";
    private static final String METHOD = "unsubscribe";
    static final String SubscriberId = "subscriberId";

    public Unsubscribe(String subscriberId) {
        super(CommandClass);
        this.ext.put(SubscriberId, subscriberId);

    }

    public Unsubscribe(long id, long objectId, Date created, Date processed, Map<String, String> ext) {
        super(CommandClass, id, objectId, created, processed, ext);
    }

    @Override
    public boolean execute(Context context) throws BadCredentials, IOException {
        API api = new API(context);
        Map<String, String> params = new HashMap<>();
        String id = this.ext.get(SubscriberId);
        // The method part is the id plus the suffix, e.g. id 42 gives 42/unsubscribe under
        // users/subscriber; a null id is concatenated as the text null.
        APIResponse response = api.call("users/subscriber", id+"/"+METHOD, params, HttpMethods.PUT);
        return (response != null && response.getCode() == ResponseCodes.OK.getCode());

    }
}
