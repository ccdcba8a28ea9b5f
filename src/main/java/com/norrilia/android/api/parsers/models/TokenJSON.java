/*
 * Converts the credentials held in a Token to and from their saved JSON form. The Token
 * constructor copies every credential field for writing, and Jackson uses the empty constructor
 * and the annotated fields when reading back; the getters return the stored values. No expiry
 * conversion happens here, because the stored value is already the absolute time.
 */
package com.norrilia.android.api.parsers.models;

import com.norrilia.android.models.Token;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Stored form of the user's credentials, kept inside the saved user. The expiry is the absolute
 * time in epoch milliseconds. Account id and username are stored by UserJSON itself.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class TokenJSON {

    @JsonProperty("password")
    String password;
    @JsonProperty("accessToken")
    String accessToken;
    @JsonProperty("refreshToken")
    String refreshToken;
    @JsonProperty("tokenType")
    String tokenType;
    @JsonProperty("scope")
    String scope;
    /**
     * A Long rather than a long, so that an unknown expiry is kept as null instead of 0.
     */
    @JsonProperty("expires")
    Long expires;

    public TokenJSON() {
        super();
    }

    public TokenJSON(Token token) {
        this.password = token.getPassword();
        this.accessToken = token.getAccessToken();
        this.refreshToken = token.getRefreshToken();
        this.tokenType = token.getTokenType();
        this.scope = token.getScope();
        this.expires = token.getExpires();
    }

    public String getPassword() {
        return password;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getScope() {
        return scope;
    }

    public Long getExpires() {
        return expires;
    }
}
