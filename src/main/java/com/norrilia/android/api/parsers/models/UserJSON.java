/*
 * Jackson model of a user in both directions: the no-argument constructor serves reading server
 * JSON, and the User constructor flattens a local User for sending. Key/value maps travel as
 * DataList wrappers that hold a list of KeyValue pairs under "dataList". Null fields are left out
 * of serialised output, and unknown incoming properties are ignored.
 */
package com.norrilia.android.api.parsers.models;

import com.norrilia.android.models.User;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserJSON {

    String accountId;
    String email;
    /**
     * Defaults to "en" only for objects built by the no-argument constructor, for example when
     * incoming JSON omits language. The User constructor always overwrites it, even with null.
     */
    String language = "en";
    String country;
    String firstName;
    String lastName;
    @JsonProperty("contact")
    DataList contact;
    @JsonProperty("settings")
    DataList settings;
    @JsonProperty("customs")
    DataList customs;
    @JsonProperty("token")
    TokenJSON token;
    @JsonProperty("facebook")
    FacebookJSON facebook;


    @JsonIgnoreProperties(ignoreUnknown = true)
    public class DataList {
        @JsonProperty("dataList")
        List<KeyValue> data;

        /**
         * Needed by Jackson when reading. data stays null until it is set.
         */
        public DataList(){
            super();
        }
        /**
         * Turns a map into a list of KeyValue pairs in the map's key iteration order. A null map
         * gives an empty list rather than null.
         */
        public DataList(Map<String, String> values) {
            List<KeyValue> data = new ArrayList<KeyValue>();
            if (values != null) {
                for (String key : values.keySet()) {
                    data.add(new KeyValue(key, values.get(key)));
                }
            }
            this.data = data;
        }

        public List<KeyValue> getData() {
            return data;
        }

        public void setData(List<KeyValue> data) {
            this.data = data;
        }
    }


    public UserJSON() {
        super();
    }

    /**
     * The token, account id and email are filled only when the User has a token. Otherwise they
     * stay null and are omitted from output.
     */
    public UserJSON(User user) {
        if (user.getToken() != null) {
            token = new TokenJSON(user.getToken());
            accountId = user.getToken().getAccountId();
            email = user.getToken().getUsername();
        }
        language = user.getLang();
        country = user.getCountry();
        // The parser sets the contact's names from these two, so they travel with the user.
        firstName = user.getContact("firstName");
        lastName = user.getContact("lastName");
        // Each map is copied into a fresh DataList, so later changes to the User's maps do not
        // affect this object's lists.
        settings = new DataList(user.getSettings());
        contact = new DataList(user.getContact());
        customs = new DataList(user.getCustom());
        // The facebook block appears only when the User has a Facebook connection.
        if (user.getFacebookConnection() != null){
            facebook = new FacebookJSON(user.getFacebookConnection());
        }
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public DataList getSettings() {
        return settings;
    }

    public void setSettings(DataList settings) {
        this.settings = settings;
    }

    public DataList getCustoms() {
        return customs;
    }

    public void setCustoms(DataList customs) {
        this.customs = customs;
    }

    public TokenJSON getToken() {
        return token;
    }

    public void setToken(TokenJSON token) {
        this.token = token;
    }

    public DataList getContact() {
        return contact;
    }

    public void setContact(DataList contact) {
        this.contact = contact;
    }

    public FacebookJSON getFacebook() {
        return facebook;
    }

    public void setFacebook(FacebookJSON facebook) {
        this.facebook = facebook;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}
