/*
 * Holds the signed-in user's credentials along with the account they belong to. setExpiresIn turns
 * a lifetime into an absolute time, isExpired compares that time with the clock, and clear wipes
 * the secrets while keeping the identity; TokenJSON copies the credential fields for saving. The
 * copy constructor gives an independent holder, so setting fields on the copy leaves the source
 * unchanged.
 */
package com.norrilia.android.models;

import com.norrilia.android.utils.StringUtils;

/**
 * The OAuth credentials of the signed-in user, plus the account id and username they belong to.
 * The expiry is kept as an absolute time in epoch milliseconds, so it survives being saved and
 * loaded again.
 */
public class Token {

    private String accountId;
    private String username;
    private String password;
    private String accessToken;
    private String refreshToken;
    private String tokenType;
    private String scope;
    /**
     * A Long, so null can mean no known expiry, whereas 0 would read as long past.
     */
    private Long expires;

    public Token() {
    }

    /**
     * Copies every field, including the account id and username that TokenJSON does not carry.
     */
    public Token(Token other) {
        this.accountId = other.accountId;
        this.username = other.username;
        this.password = other.password;
        this.accessToken = other.accessToken;
        this.refreshToken = other.refreshToken;
        this.tokenType = other.tokenType;
        this.scope = other.scope;
        this.expires = other.expires;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    /**
     * Absolute expiry in epoch milliseconds, or null when unknown.
     */
    public Long getExpires() {
        return expires;
    }

    public void setExpires(Long expires) {
        this.expires = expires;
    }

    /**
     * Takes the server's lifetime in seconds and stores when it ends. Null clears the expiry.
     */
    public void setExpiresIn(Long expiresIn) {
        // Seconds become milliseconds: with the clock at 1,000,000 ms, a lifetime of 3600 gives
        // 1,000,000 + 3,600,000 = 4,600,000.
        this.expires = (expiresIn == null) ? null : System.currentTimeMillis() + expiresIn * 1000;
    }

    /**
     * A token with no known expiry is not treated as expired.
     */
    public boolean isExpired() {
        // Expiry is reached at exactly the stored time: with expires at 4,600,000, a clock reading
        // of 4,600,000 already counts as expired.
        return expires != null && System.currentTimeMillis() >= expires;
    }

    /**
     * True when there is no access token to send.
     */
    public boolean isEmpty() {
        // Only the access token counts, so a token that holds just a refresh token is still empty.
        return StringUtils.isEmpty(accessToken);
    }

    /**
     * Wipes the credentials, so the token can no longer be used or refreshed. The account id and
     * username stay, as they say whose token it was.
     */
    public void clear() {
        this.password = null;
        this.accessToken = null;
        this.refreshToken = null;
        this.tokenType = null;
        this.scope = null;
        // Clearing expires as well makes isExpired false and isEmpty true afterwards.
        this.expires = null;
    }

    /**
     * The secrets themselves are not written, only whether they are present.
     */
    @Override
    public String toString() {
        // The password is left out entirely, and an empty string prints as none, just as null
        // does.
        return "Token{" +
                "accountId='" + accountId + '\'' +
                ", username='" + username + '\'' +
                ", accessToken=" + (isEmpty() ? "none" : "set") +
                ", refreshToken=" + (StringUtils.isEmpty(refreshToken) ? "none" : "set") +
                ", tokenType='" + tokenType + '\'' +
                ", scope='" + scope + '\'' +
                ", expires=" + expires +
                '}';
    }
}
