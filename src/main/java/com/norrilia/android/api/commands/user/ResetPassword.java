/*
 * Queues a password reset for a username, keeping its only state in the ext map. On execute, it
 * sends that username to the users endpoint's resetPassword method through a private PUT call, and
 * it succeeds only when the API answers with the OK code.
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

public class ResetPassword extends Command {
    public static final String CommandClass = "User.ResetPassword";
    private static final String METHOD = "resetPassword";
    private static final String USERNAME = "username";
    public ResetPassword(String username) {
        super(CommandClass);
        this.ext.put(USERNAME, username);
    }

    /**
     * Rebuilds a command from stored fields; execute reads the username only from ext, so ext
     * needs the username key.
     */
    public ResetPassword(long id, long objectId, Date created, Date processed, Map<String, String> ext) {
        super(CommandClass, id, objectId, created, processed, ext);
    }

    @Override
    public boolean execute(Context context) throws IOException {
        API api = new API(context);
        Map<String, String> params = new HashMap<>();
        params.put(USERNAME, ext.get(USERNAME));
        APIResponse response = null;
        try {
            // A BadCredentials here is caught and leaves response null, so execute returns false
            // instead of throwing.
            response = api.callPrivate("users", METHOD, params, HttpMethods.PUT);
        } catch (BadCredentials badCredentials) {
        }
        return (response != null && response.getCode() == ResponseCodes.OK.getCode());
    }
}
