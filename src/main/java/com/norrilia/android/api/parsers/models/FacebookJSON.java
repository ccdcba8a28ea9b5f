/*
 * Converts the Facebook connection to and from its saved JSON form. The connection constructor
 * copies the token and id for writing, and Jackson uses the empty constructor and the annotated
 * fields when reading it back.
 */
package com.norrilia.android.api.parsers.models;

import com.norrilia.android.models.FacebookConnection;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Stored form of the user's Facebook connection, kept inside the saved user.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class FacebookJSON {

    @JsonProperty("token")
    String token;
    @JsonProperty("id")
    String id;

    public FacebookJSON() {
        super();
    }

    public FacebookJSON(FacebookConnection connection) {
        this.token = connection.getToken();
        this.id = connection.getId();
    }

    public String getToken() {
        return token;
    }

    public String getId() {
        return id;
    }
}
