/*
 * Copies a server-side UserJSON into an existing User in place and returns that same User. The
 * key/value maps are cleared first and then refilled from the JSON's data lists. Account identity
 * and locale are overwritten on every successful call. Credentials and the Facebook link are
 * copied only when the caller asks for tokens.
 */
package com.norrilia.android.api.parsers;

import com.norrilia.android.api.parsers.models.FacebookJSON;
import com.norrilia.android.api.parsers.models.KeyValue;
import com.norrilia.android.api.parsers.models.TokenJSON;
import com.norrilia.android.api.parsers.models.UserJSON;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.FacebookConnection;
import com.norrilia.android.models.Token;
import com.norrilia.android.models.User;

import java.util.Map;

public class UserAPIParserJson extends JsonParser {

    private User user;
    private UserJSON jUser;

    public UserAPIParserJson(UserJSON jUser, User user) {
        this.jUser = jUser;
        this.user = user;
    }

    /**
     * The User must already hold a Token, because its fields are written in place; a null one
     * fails on the first setter and surfaces as the rethrown parse error. Because the maps are
     * cleared before mapping, a failure midway leaves the User partly emptied.
     */
    public User parse(boolean includeTokens) throws Exception {
        try {
            //empty all
            user.getContact().clear();
            user.getCustom().clear();
            user.getSettings().clear();
            // reset accountId
            Token token = user.getToken();
            token.setAccountId(null);
            //map
            token.setAccountId(jUser.getAccountId());
            token.setUsername(jUser.getEmail());
            user.setLang(jUser.getLanguage());
            user.setCountry(jUser.getCountry());
            // With includeTokens false, the stored password, access and refresh tokens and
            // Facebook link are left as they were. With it true, a missing token or facebook block
            // also leaves the old value.
            if (includeTokens) {
                TokenJSON jToken = jUser.getToken();
                if (jToken != null) {
                    token.setPassword(jToken.getPassword());
                    token.setAccessToken(jToken.getAccessToken());
                    token.setExpires(jToken.getExpires());
                    token.setRefreshToken(jToken.getRefreshToken());
                    token.setScope(jToken.getScope());
                    token.setTokenType(jToken.getTokenType());
                }
                FacebookJSON jFB = jUser.getFacebook();
                if (jFB != null){
                    FacebookConnection fb = new FacebookConnection(jFB.getToken(),jFB.getId());
                    user.setFacebookConnection(fb);
                }
            }
            if (jUser.getSettings() != null && jUser.getSettings().getData() != null) {
                Map<String, String> settings = user.getSettings();
                // Map.put means that a key repeated in the list keeps its last value.
                for (KeyValue kv : jUser.getSettings().getData()) {
                    settings.put(kv.getKey(), kv.getValue());
                }
            }
            if (jUser.getCustoms() != null && jUser.getCustoms().getData() != null) {
                Map<String, String> customs = user.getCustom();
                for (KeyValue kv : jUser.getCustoms().getData()) {
                    customs.put(kv.getKey(), kv.getValue());
                }
            }

            Map<String, String> contact = user.getContact();

            if (jUser.getContact() != null && jUser.getContact().getData() != null) {
                for (KeyValue kv : jUser.getContact().getData()) {
                    contact.put(kv.getKey(), kv.getValue());
                }
            }
            // These are written after the contact list, so they override any firstName or lastName
            // entries from it. A null name is stored as a null value.
            contact.put("firstName", jUser.getFirstName());
            contact.put("lastName", jUser.getLastName());

        } catch (Exception e) {
            ChecklistLogger.exception("", new Exception("UserAPIParserJson.parse:" + e.getMessage()));
            throw new Exception("Could not parse User:" + e.getMessage());
        }
        return user;
    }

}
