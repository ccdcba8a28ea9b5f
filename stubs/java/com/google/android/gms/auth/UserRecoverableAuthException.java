// Stand-in for Google Play services (auth): a token failure the user can mend on the screen that
// getIntent() opens. The stand-in GoogleAuthUtil never asks for consent, so it never throws this.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
