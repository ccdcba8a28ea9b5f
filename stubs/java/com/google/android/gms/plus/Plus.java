// Stand-in for Google Play services (plus): Plus.API to add to a GoogleApiClient, and
// Plus.AccountApi, which answers with the account that the client stand-in connected with.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {

    public static final Api API = new Api("Plus.API");

    private Plus() {
    }

    public static final class AccountApi {

        private AccountApi() {
        }

        /** Throws IllegalStateException when the client is not connected. */
        public static String getAccountName(GoogleApiClient client) {
            String name = client.getConnectedAccountName();
            if (!client.isConnected() || name == null) {
                throw new IllegalStateException("GoogleApiClient is not connected");
            }
            return name;
        }

        public static void clearDefaultAccount(GoogleApiClient client) {
            client.clearConnectedAccount();
        }
    }
}
