// Stand-in for Google Play services (auth): hands out a sign-in token for a Google account on the
// device. The token is "google-token:" followed by the account name (an e-mail); the replacement
// server's users/googleConnect reads the e-mail from a token of that form.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    static final String TOKEN_PREFIX = "google-token:";

    private GoogleAuthUtil() {
    }

    /** The scope is granted as asked; an account that is not on the device is refused. */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        Account[] accounts;
        try {
            accounts = AccountManager.get(context).getAccountsByType("com.google");
        } catch (SecurityException e) {
            throw new GoogleAuthException("Accounts are not readable: " + e.getMessage());
        }
        for (Account account : accounts) {
            if (account.name.equals(accountName)) {
                // UserRecoverableAuthException is never thrown here, unlike the library, which
                // throws it when the user must first grant consent.
                return TOKEN_PREFIX + accountName;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }
}
