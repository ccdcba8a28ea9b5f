// Stand-in for Google Play services (common.api): the sign-in client. connect() reports back on
// the main thread: connected, with the android.accounts.AccountManager account of type
// "com.google" that the user picked for this app (kept, as Play services keeps it, until
// Plus.AccountApi.clearDefaultAccount), or, while none is picked, a failed SIGN_IN_REQUIRED
// ConnectionResult whose resolution is the SignInPicker screen (no resolution when the device has
// no such account).
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /**
         * The API is dropped; Play services records each added API and sets up a connection to it.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    static final String ACCOUNT_TYPE = "com.google";
    /** Preferences file and key of the account the user picked for this app. */
    private static final String PICKED = "google_sign_in_account";

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connecting = false;
    private boolean connected = false;
    private String accountName = null;

    private final Runnable finishConnect = new Runnable() {
        @Override
        public void run() {
            connecting = false;
            String name = pickedAccount(context);
            if (name != null) {
                connected = true;
                accountName = name;
                for (ConnectionCallbacks c : new ArrayList<ConnectionCallbacks>(callbacks)) {
                    c.onConnected(null);
                }
            } else {
                Intent picker = googleAccounts(context).length > 0 ? new Intent(context, SignInPicker.class) : null;
                ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, picker);
                for (OnConnectionFailedListener l : new ArrayList<OnConnectionFailedListener>(failedListeners)) {
                    l.onConnectionFailed(result);
                }
            }
        }
    };

    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.callbacks = builder.callbacks;
        this.failedListeners = builder.failedListeners;
    }

    /** Does nothing while connected or while a connect is under way. */
    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        mainHandler.post(finishConnect);
    }

    public void disconnect() {
        mainHandler.removeCallbacks(finishConnect);
        connecting = false;
        connected = false;
        accountName = null;
    }

    public boolean isConnected() {
        return connected;
    }

    /** The signed-in account's name (an e-mail) for Plus.AccountApi; null while not connected. */
    public String getConnectedAccountName() {
        return accountName;
    }

    /** Forgets the signed-in account and the user's pick, for Plus.AccountApi.clearDefaultAccount. */
    public void clearConnectedAccount() {
        accountName = null;
        context.getSharedPreferences(PICKED, Context.MODE_PRIVATE).edit().remove(PICKED).apply();
    }

    /** Called by SignInPicker when the user picks an account for this app. */
    static void pick(Context context, String name) {
        context.getSharedPreferences(PICKED, Context.MODE_PRIVATE).edit().putString(PICKED, name).apply();
    }

    /** The account the user picked, while it is still on the device; null otherwise. */
    private static String pickedAccount(Context context) {
        String name = context.getSharedPreferences(PICKED, Context.MODE_PRIVATE).getString(PICKED, null);
        for (String account : googleAccounts(context)) {
            if (account.equals(name)) {
                return name;
            }
        }
        return null;
    }

    /** The names of the device's "com.google" accounts. */
    static String[] googleAccounts(Context context) {
        try {
            Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
            String[] names = new String[accounts.length];
            for (int i = 0; i < accounts.length; i++) {
                names[i] = accounts[i].name;
            }
            return names;
        } catch (SecurityException e) {
            return new String[0];
        }
    }
}
