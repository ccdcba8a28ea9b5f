/*
 * Holds a user's token, language, country and string maps for contact details, settings and custom
 * values, and keeps one process-wide instance in the static field user. getInstance loads that
 * instance lazily from the JSON string saved under the key USER through Globals. setUser writes a
 * user back as JSON before caching it, so setToken and setLang load, change and then save through
 * setUser. Language codes are checked against the fixed languages map, with the device locale and
 * then "en" as fallbacks. isWizardEnabled derives a flag from the app config, the user's settings
 * and a guessed country, caching it in a static Boolean that clearUser resets.
 */
package com.norrilia.android.models;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.norrilia.android.activities.BaseActivity;
import com.norrilia.android.api.parsers.UserAPIParserJson;
import com.norrilia.android.api.parsers.models.UserJSON;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.config.Language;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.utils.StringUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class User {

    public static final String CONTACT_PREFIX = "contact.";

    public static final String CONTACT_LANGUAGE = "language";

    public static final String SETTINGS_PREFIX = "settings.";

    public final static String SETTINGS_WIZARD = "wizard";

    public final static String SETTINGS_WELCOME_TEMPLATES_ADDED = "welcome_templates_added";

    public final static String SETTINGS_MOBILE_TUTORIAL_DELETED = "mobile_tutorial_deleted";

    /**
     * Starts as an empty Token, so getToken is non-null unless setToken(null) is called.
     */
    private Token token = new Token();

    private FacebookConnection facebookConnection = null;

    /**
     * Lookups through getContact, getSetting and getCustom return null for missing keys.
     */
    private Map<String, String> contact = new HashMap<String, String>();

    private Map<String, String> settings = new HashMap<String, String>();

    private Map<String, String> custom = new HashMap<String, String>();

    public Map<String, String> getCustom() {
        return custom;
    }

    public void setCustom(Map<String, String> custom) {
        this.custom = custom;
    }

    public Map<String, String> getContact() {
        return contact;
    }

    public void setContact(Map<String, String> contact) {
        this.contact = contact;
    }

    public String getContact(String key) {
        return this.contact.get(key);
    }

    private String country;

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCustom(String key) {
        return this.custom.get(key);
    }

    public Token getToken() {
        return token;
    }

    public FacebookConnection getFacebookConnection() {
        return facebookConnection;
    }

    public void setFacebookConnection(FacebookConnection facebookConnection) {
        this.facebookConnection = facebookConnection;
    }

    public void setToken(Token token) {
        this.token = token;
    }

    public Map<String, String> getSettings() {
        return settings;
    }

    public void setSettings(Map<String, String> settings) {
        this.settings = settings;
    }

    public String getSetting(String key) {
        return this.settings.get(key);
    }

    public void setSetting(String key, String value) {
        // Changes only the in-memory map; the value reaches storage only when this user is passed
        // to setUser.
        this.settings.put(key, value);
    }

    /**
     * Cached instance shared by all the static helpers. Being public, it can be assigned without
     * anything being written to storage.
     */
    public static User user = null;

    public static User getInstance(Context context) {

        if (User.user == null) {

            // The context is used only on this first load; once a user is cached, later calls
            // return it whatever context they pass.
            String json = Globals.getString("USER", null, context);

            if (json == null) {
                // With nothing stored, an empty User is created and cached without being saved.
                User.user = new User();
                return User.user;
            }

            try {
                ObjectMapper mapper = new ObjectMapper();
                UserJSON response = mapper.readValue(json, UserJSON.class);

                User.user = new UserAPIParserJson(response, new User()).parse(true);

            } catch (Exception e) {
                String exc = "Could not parse:" + json;
                // On a parse failure nothing is cached, so every later call parses the stored JSON
                // again and returns null again while it stays unreadable. Callers must handle
                // null.
                ChecklistLogger.exception(exc, new Exception("User.getInstance:" + e.getMessage() + ":" + json));
                return null;
            }
        }

        return User.user;
    }

    public static User setUser(Context context, User user) {
        try {
            // A null user returns null at once: nothing is written and the cached instance stays
            // as it was.
            if (null == user) {
                user = null;
                return null;
            }

            UserJSON jUser = new UserJSON(user);

            ObjectMapper mapper = new ObjectMapper();
            String json = mapper.writeValueAsString(jUser);
            // The JSON is saved before the cache is updated, so a failed conversion or write,
            // caught below, returns null and leaves the cached user unchanged.
            Globals.saveString("USER", json, context);

            if (AppConfig.isDebug()) {
                Log.d("User.setUser", "JSON:" + json);
            }

            User.user = user;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return user;
    }

    public static User setToken(Context context, Token token) {
        User usr = getInstance(context);
        // The cache is null here only when getInstance failed to parse the stored JSON; in that
        // case the token goes onto a fresh User, which replaces the stored one.
        if (null == user) {
            ChecklistLogger.exception(null, new Exception("User.setToken: got an empty user"));
            usr = new User();
        }

        usr.setToken(token);

        // Returns setUser's result, which is null when saving failed.
        return setUser(context, usr);
    }

    public static boolean isHasAccount(Context context) {
        if (context != null) {
            User user = User.getInstance(context);
            // An account exists only when the token carries a non-empty account id.
            if (user != null && user.getToken() != null && !StringUtils.isEmpty(user.getToken().getAccountId())) {
                return true;
            }
        }
        return false;
    }

    public static String getAccountId(Context context) {
        if (context != null) {
            User user = User.getInstance(context);
            if (user != null && user.getToken() != null) {
                return user.getToken().getAccountId();
            }
        }
        return null;
    }

    public static String getCountry(Context context) {
        if (context != null) {
            User user = User.getInstance(context);
            if (user != null) {
                // Reads the field directly, so this returns null when the country was never set.
                return user.country;
            }
        }
        return null;
    }


    @Override
    public String toString() {
        // Prints the token's username, or null when there is no token.
        return token == null ? null : token.getUsername();
    }

    private String lang;

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public static String setLang(Context context, String lang) {

        User usr = getInstance(context);
        if (null == usr) {
            ChecklistLogger.exception(null, new Exception("User.setLang:got an empty user"));
            usr = new User();
        }

        String currentLang = usr.getLang();
        // A code missing from languages yields null here. For example, setLang(ctx, "it") keeps a
        // user's existing "de" and only writes "en" when the user has no language yet.
        Language languageObj = languages.get(lang);
        String newLang = "en";

        if (languageObj != null) {
            newLang = languageObj.getCode();
            usr.lang = newLang;
            // The user is saved only when the language is set, and the method returns the
            // resulting code rather than its argument.
            setUser(context, usr);
        } else {
            if (StringUtils.isEmpty(usr.lang)) {
                usr.lang = newLang;
                setUser(context, usr);
            }
        }

        return usr.lang;
    }

    public static String getUserLanguage(Context context) {
        String lang;
        if (context == null) {
            // A null context, a user that cannot load, or an empty stored code all lead to the
            // device-based default.
            lang = getDefaultLang();
        } else {
            User usr = getInstance(context);
            if (usr == null) {
                lang = getDefaultLang();
            } else {
                lang = usr.getLang();
                if (StringUtils.isEmpty(lang)) {
                    lang = getDefaultLang();
                }
            }
        }
        return lang;
    }

    public String getLanguage(Context context) {
        String lang;
        // The context serves only as a null check here. The instance's own lang is used when set.
        if (context == null) {
            lang = getDefaultLang();
        } else {
            lang = this.getLang();
            if (StringUtils.isEmpty(lang)) {
                lang = getDefaultLang();
            }
        }
        return lang;
    }

    /**
     * A TreeMap keyed by code, filled by an instance initializer, so iteration runs in code order
     * from de to ru over the seven entries.
     */
    public static final Map<String, Language> languages = new TreeMap<String, Language>() {
        {
            put("de", new Language("de", "Deutsch"));
            put("en", new Language("en", "English"));
            put("es", new Language("es", "Español"));
            put("fr", new Language("fr", "Français"));
            put("nl", new Language("nl", "Nederlands"));
            put("pt", new Language("pt", "Português"));
            put("ru", new Language("ru", "Русский"));

        }
    };

    public static Language getLanguage(String lang) {
        return languages.get(lang);
    }

    public static Map<String, Language> getLanguages() {
        return languages;
    }

    private static String getDefaultLang() {
        // Uses the device locale's language when the map has it and "en" otherwise. For example, a
        // device set to "fr" yields "fr", while one set to "it" yields "en".
        String def = Locale.getDefault().getLanguage();
        if (languages.get(def) == null) {
            def = "en";
        }
        return def;
    }
    /**
     * Null means not yet decided. Once set to true or false it is reused until clearUser resets
     * it.
     */
    private static Boolean isWizardEnabled = null;

    public static boolean isWizardEnabled(Context context) {
        try {
            if (isWizardEnabled == null) {
                AppConfig appConfig = AppConfigManager.getAppConfig(context);
                // Early returns for a missing config or user skip the cache, so later calls
                // evaluate again.
                if (appConfig == null) {
                    return false;
                }

                String app = appConfig.getSettings().get(User.SETTINGS_WIZARD);
                // Unless the app config marks the wizard "open", only the user's own wizard
                // setting counts, and it must equal "true".
                if (!"open".equals(app)) {
                    User user = getInstance(context);
                    if (user == null) {
                        return false;
                    }
                    String setting = user.getSetting(User.SETTINGS_WIZARD);
                    isWizardEnabled = StringUtils.equals("true", setting);
                } else {
                    String countries = appConfig.getSettings().get("wizard-countries");
                    if (!StringUtils.isEmpty(countries)) {
                        // "*" enables the wizard for every country without looking up a country.
                        if ("*".equals(countries)) {
                            isWizardEnabled = true;
                        } else {
                            User user = getInstance(context);
                            String country = null;
                            if (user != null) {
                                country = user.getCountry();
                            }
                            // Country comes from the user first, then the network country of the
                            // telephony service, then BaseActivity.originalCountry, and finally
                            // "US".
                            if (StringUtils.isEmpty(country)) {
                                try {
                                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                                    country = tm.getNetworkCountryIso();
                                } catch (Exception e) {
                                }
                            }
                            if (StringUtils.isEmpty(country)) {
                                try {
                                    country = BaseActivity.originalCountry;
                                } catch (Exception e) {
                                }
                            }
                            if (StringUtils.isEmpty(country)) {
                                country = "US";
                            }
                            // Lowercased so it matches codes such as "gb", with "uk" rewritten to
                            // "gb" first.
                            country = country.toLowerCase();
                            if ("uk".equals(country)) {
                                country = "gb";
                            }
                            // A substring test: with wizard-countries "de,gb" and a network
                            // country "GB", the code becomes "gb" and the wizard is enabled.
                            isWizardEnabled = countries.contains(country);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is logged and reported as false, without caching a value.
            ChecklistLogger.exception(e);
            return false;
        }

        // stays unset when the wizard is open but no countries are configured
        return isWizardEnabled != null && isWizardEnabled;

    }

    public static void clearUser(Context context) {
        // Clears the cached user and the cached wizard decision, so the next getInstance loads the
        // user again and isWizardEnabled is evaluated again.
        User.user = null;
        isWizardEnabled = null;
        User.setUser(context, User.user);
    }
}
