/*
 * Sets one user field on the server. Key and value are kept in ext, and execute sends the value as
 * the only parameter in a PUT to users, with the key in the path. It returns true only on the OK
 * code; BadCredentials and IOException propagate.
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

public class UpdateField extends Command {
    public static final String CommandClass = "User.UpdateField";
    private static final String KEY = "key";
    private static final String VALUE = "value";


    private String result;

    public UpdateField(String key, String value) {
        super(CommandClass);
        this.ext.put(KEY, key);
        this.ext.put(VALUE, value);
    }

    public UpdateField(long id, long objectId, Date created, Date processed, Map<String, String> ext) {
        super(CommandClass, id, objectId, created, processed, ext);
    }

    @Override
    public boolean execute(Context context) throws BadCredentials, IOException {
        API api = new API(context);
        Map<String, String> params = new HashMap<>();
        params.put(VALUE, this.ext.get(VALUE));

        // The key picks the path rather than being sent as a parameter, e.g. key email with value
        // a gives field/email with value=a.
        APIResponse response = api.call("users", "field/"+this.ext.get(KEY), params, HttpMethods.PUT);

        return (response != null && response.getCode() == ResponseCodes.OK.getCode());

    }

    public String getResult() {
        return this.result;
    }
}
