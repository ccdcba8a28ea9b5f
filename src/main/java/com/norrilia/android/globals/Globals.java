/*
 * Wraps one private SharedPreferences file, named by APP_PREFS, with typed save and get helpers,
 * and holds shared key names and numeric codes. Each save method opens an editor, writes one value
 * and commits synchronously, then returns the commit result. Each get method returns the stored
 * value, or the caller's default when the key is absent. The theme methods build on these helpers
 * and keep the chosen theme in a static field, so after the first lookup reads come from memory. A
 * theme lookup falls back from that cache to the stored preference, then to the app config's
 * "theme-default" setting, and finally to THEME1.
 */
package com.norrilia.android.globals;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.norrilia.android.config.AppConfig;
import com.norrilia.android.config.AppConfigManager;

public class Globals
{
	public static final String BAD_CREDENTIALS = "BAD_CREDENTIALS";
    public static final String BAD_CREDENTIALS_TRAIL = "BAD_CREDENTIALS_TRAIL";

	public static final String DAILY_REMINDER = "daily_reminder";
	public static final String DISABLE_EMAIL_REMINDER = "disable_email_reminder";
	public static final String DEFAULT_NOTIFICATION_TIME = "dailyremindertime";
    public static final String FEEDBACK_COUNTER = "FEEDBACK_COUNTER";
    public static final String FEEDBACK_NEVER = "FEEDBACK_NEVER";
    public static final String SHARE_HINT_NEVER = "SHARE_HINT_NEVER";
    public static final String UPLOAD_TASK = "UPLOAD_TASK";
    public static final String UPLOAD_URI = "UPLOAD_URI";
    public static final String RECENT_TASKS = "recent_tasks";
    public static final String WELCOME_CREATED = "WELCOME_CREATED";
    public static final String GOTO_PAGE = "GOTO_PAGE";
    public static final String DASHBOARD_COUNTER = "DASHBOARD_COUNTER";
    public static final String CONTACTS_COUNTER = "CONTACTS_COUNTER";
    public static final String PENDING_CONTACTS_COUNTER = "PENDING_CONTACTS";
    public static final String LAST_PAGE = "LAST_PAGE";
	public static final String USERNAME = "username";
	public static final String ERROR = "error";
    public static final String SKIPPED = "SKIPPED";
	public static final String ERROR_DETAILS = "error_details";
    public static final String UPDATE_WIDGET = "UPDATE_WIDGET";
    public static final String MOVE_COMPLETED = "move_completed";

	/**
	 * Name of the one preferences file that every accessor below opens in private mode, so all
	 * keys share one namespace and clearAll wipes them together.
	 */
	public static final String APP_PREFS = "app_preferences";
    public static final String USER = "USER";
    public static final String LAST_CHANGE = "LAST_CHANGE";
    public static final String CONFIG_LAST_LOADED_TIME = "config_last_loaded_time";
    public static final String SUBSCRIBER_ID = "SUBSCRIBER_ID";
    public static final String GCM_TOKEN = "GCM_TOKEN";
    public static final String THEME = "THEME";
    public static final String TOUR_SEEN = "tour_seen";
	
	public static final int SHOW_SUBTASKS_REQUEST = 4444;

    public static final int TODAY = 1;
    public static final int THIS_WEEK = 2;
    public static final int RECENT = 3;
	public static final int IMPORTANT = 0;
    public static final int MY_CHECKLIST = 4;
    public static final int PENDING_CONTACTS = 5;

    /**
     * Boxed theme numbers; getThemeNumber returns THEME1 when neither the stored preference nor
     * the config default yields a number.
     */
    public static final Integer THEME1 = new Integer(1);
    public static final Integer THEME2 = new Integer(2);

    /**
     * getThemeNumber treats this value as "no theme stored", so a theme saved as -1 reads as
     * missing.
     */
    public static final int INVALID = -1;

	/**
	 * Writes synchronously through commit, so the caller learns whether the write succeeded but
	 * waits for it. Returns false when no editor is obtained or the commit fails; a null value
	 * makes putString remove the key.
	 */
	public static boolean saveString(String key, String value, Context context)
	{
		boolean success = false;

		SharedPreferences sharedPreferences = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);

		Editor prefEditor = sharedPreferences.edit();

		if (prefEditor != null)
		{
			prefEditor.putString(key, value);
			success = prefEditor.commit();
		}

		return success;
	}
	
	/**
	 * Returns defaultValue when the key is absent; if the key holds a value of another type,
	 * getString throws ClassCastException.
	 */
	public static String getString(String key, String defaultValue, Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);

        return sharedPreferences.getString(key, defaultValue);
	}

	/**
	 * Same commit pattern as saveString; the int replaces whatever value the key held before.
	 */
	public static boolean saveInteger(String key, int value, Context context)
	{
		boolean success = false;
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
	
		Editor prefEditor = sharedPreferences.edit();

		if (prefEditor != null)
		{
			prefEditor.putInt(key, value);
			success = prefEditor.commit();
		}

		return success;
	}

	/**
	 * getThemeNumber calls this with INVALID as the default, which is how it detects that no theme
	 * has been saved.
	 */
	public static int getInteger(String key, int defaultValue, Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
	
		return sharedPreferences.getInt(key, defaultValue);
	} 
	
	public static boolean saveFloat(String key, float value, Context context)
	{
		boolean success = false;
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
	
		Editor prefEditor = sharedPreferences.edit();

		if (prefEditor != null)
		{
			prefEditor.putFloat(key, value);
			success = prefEditor.commit();
		}

		return success;
	}

	/**
	 * As with the other getters, defaultValue comes back only when the key is missing, never when
	 * a stored value is present.
	 */
	public static float getFloat(String key, float defaultValue, Context context)
	{
            SharedPreferences sharedPreferences = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);

            return sharedPreferences.getFloat(key, defaultValue);
	} 

	public static boolean saveLong(String key, long value, Context context)
	{
		boolean success = false;
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
	
                Editor prefEditor = sharedPreferences.edit();

		if (prefEditor != null)
		{
			prefEditor.putLong(key, value);
			success = prefEditor.commit();
		}

		return success;
	}

	public static long getLong(String key, long defaultValue, Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
	
		return sharedPreferences.getLong(key, defaultValue);
	} 

	/**
	 * Same commit pattern as saveString, returning false if no editor is obtained or the commit
	 * fails.
	 */
	public static boolean saveBoolean(String key, boolean value, Context context)
	{
		boolean success = false;
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);

                Editor prefEditor = sharedPreferences.edit();

		if (prefEditor != null)
		{
			prefEditor.putBoolean(key, value);
			success = prefEditor.commit();
		}

		return success;
	}

	public static boolean getBoolean(String key, boolean defaultValue, Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
	
		return sharedPreferences.getBoolean(key, defaultValue);
	} 
	
	/**
	 * Removes every key in the preferences file at commit, the stored theme included. sTheme is
	 * not touched, so getThemeNumber keeps returning the old theme from memory.
	 */
	public static boolean clearAll(Context context)
	{
		boolean success = false;
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
	
		Editor prefEditor = sharedPreferences.edit();
		
		if (prefEditor != null)
		{
			prefEditor.clear();
			success = prefEditor.commit();
		}
		
		return success;
	}

    /**
     * In-memory copy of the theme, null until setThemeNumber runs or a stored or configured theme
     * is first resolved.
     */
    private static Integer sTheme = null;

    /**
     * Persists the theme first, then caches it, and caches it even when the commit returns false.
     * theme must not be null, because it is unboxed for saveInteger.
     */
    public static void setThemeNumber(Context context, Integer theme)
    {
        Globals.saveInteger("THEME", theme, context);

        sTheme = theme;
    }

    public static Integer getThemeNumber(Context context)
    {
        Integer theme;

        if (sTheme != null)
        {
            theme = sTheme;
        }
        else
        {
            // The key literal equals the THEME constant; INVALID comes back when nothing was
            // saved.
            theme = Globals.getInteger("THEME", Globals.INVALID, context);

            // Unboxes theme, so this compares int values, not Integer identity.
            if (theme != Globals.INVALID)
            {
                sTheme = theme;
            }
            else
            {
            	// Nothing is stored, so fall back to the config's "theme-default" setting; for
            	// example "2" parses to 2, which is cached and returned.
            	AppConfig config = AppConfigManager.getAppConfig(context);

            	String sInt = config.getSetting("theme-default");

            	Integer result = null;

            	try
            	{
                    // parseInt throws for null or non-numeric text; the empty catch leaves result
                    // null, which sends the code to the THEME1 branch.
                    result = Integer.parseInt(sInt);
            	}
            	catch (Exception e)
            	{

            	}

                if (result != null)
                {
                    sTheme = result;
                    theme = result;
                }
                else
                {
                    // THEME1 is returned but not cached, so every later call repeats the
                    // preference and config lookups until a theme is set.
                    theme = Globals.THEME1;
                }
            }
        }

        return theme;
    }
}
