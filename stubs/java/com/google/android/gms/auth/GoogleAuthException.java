// Stand-in for Google Play services (auth): the failure GoogleAuthUtil.getToken reports when it
// cannot give a token.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
