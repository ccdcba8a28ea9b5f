/*
 * Registers how this device receives pushes. The command stores a subscriber id, a delivery type
 * of android and a push token in ext. Execute sends the type and token as parameters to the users
 * subscriber endpoint for that id, and the result is true only when the API returns the OK code.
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

public class UpdateDelivery extends Command {
    public static final String CommandClass = "User.updateDelivery";
    private static final String METHOD = "subscriber";
    static final String SubscriberId = "subscriberId";
    static final String XDeliveryType = "x-delivery-type";
    static final String XDeliveryExtra = "x-delivery-extra";

    /**
     * gcmToken is stored as the delivery extra; commands built here always have the type android.
     */
    public UpdateDelivery(String subscriberId, String gcmToken) {
        super(CommandClass);
        this.ext.put(SubscriberId, subscriberId);
        this.ext.put(XDeliveryType, "android");
        this.ext.put(XDeliveryExtra, gcmToken);
    }

    public UpdateDelivery(long id, long objectId, Date created, Date processed, Map<String, String> ext) {
        super(CommandClass, id, objectId, created, processed, ext);
    }

    @Override
    public boolean execute(Context context) throws BadCredentials, IOException {
        API api = new API(context);
        Map<String, String> params = new HashMap<>();
        params.put(XDeliveryType, this.ext.get(XDeliveryType));
        params.put(XDeliveryExtra, this.ext.get(XDeliveryExtra));
        String subscriberId = this.ext.get(SubscriberId);

        // The subscriber id goes into the path, e.g. subscriberId 42 gives subscriber/42 under
        // users, while the type and token travel as parameters.
        APIResponse response = api.call("users", METHOD + "/"+subscriberId, params, HttpMethods.GET);
        return (response != null && response.getCode() == ResponseCodes.OK.getCode());

    }
}
