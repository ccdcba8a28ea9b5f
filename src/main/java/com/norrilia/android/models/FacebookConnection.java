/*
 * Holds a token and id pair set once by the constructor; FacebookJSON copies both into the saved
 * form.
 */
package com.norrilia.android.models;

/**
 * The Facebook access token and Facebook user id the account is connected with.
 */
public class FacebookConnection {

    private String token;
    private String id;

    public FacebookConnection(String token, String id) {
        this.token = token;
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public String getId() {
        return id;
    }
}
