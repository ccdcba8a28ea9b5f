/*
 * Routes app diagnostics to the Android log, Crashlytics and a Google Analytics tracker through
 * static methods that share two static fields: the tracker and the current account id. onAppCreate
 * creates the tracker once and starts Fabric with Crashlytics. Until the tracker exists, event
 * reports it as missing and screen skips sending. startActivity records the user on Crashlytics
 * and sets accountId, which onStart then copies onto the tracker. Most sending is skipped when
 * AppConfig reports a debug build, and most failures are caught and written to the Android log
 * instead of thrown.
 */
package com.norrilia.android.log;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.norrilia.android.app.ChecklistApp;
import com.norrilia.android.base.R;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.models.Token;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.StringUtils;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

import io.fabric.sdk.android.Fabric;

public class ChecklistLogger 
{
    /**
     * Created once in onAppCreate and never reset; while it is null, analytics calls are skipped
     * or reported as missing.
     */
    private static Tracker mTracker;  
    
    /**
     * Set by startActivity to the token's account id, or "none" when nobody is logged in; while it
     * is null, onStart sets nothing.
     */
    private static String accountId;
    
    public static void onAppCreate(Context context)
    {
        // This guard stops repeated calls from creating more trackers, but Fabric.with still runs
        // on every call.
        if (mTracker == null)
        {
        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        	
        	mTracker = analytics.newTracker(R.xml.analytics);
        }
        
        Fabric.with(context, new Crashlytics());
    }

    /**
     * A user counts as logged in only when the user, its token and a non-empty username are all
     * present; in every other case the session is labelled "Not Logged In" with account "none".
     * The username also serves as the Crashlytics email.
     */
    public static void startActivity(User user, Context context)
    {
    	boolean isLoggedIn = false;
    	
    	try
    	{
        	if (user != null)
        	{
        		Token token = user.getToken();
        		
        		if (token != null)
        		{
        			String username = token.getUsername();
        			
        			if (!StringUtils.isEmpty(username))
        			{
        		    	Crashlytics.setUserIdentifier(user.getToken().getUsername());
        		    	// First and last name are joined by a colon, for example "Ana:Lee"; a null
        		    	// part is written as "null".
        		    	Crashlytics.setUserName(user.getContact("firstName") + ":" + user.getContact("lastName"));
        		    	Crashlytics.setUserEmail(token.getUsername());
        		    	
        		    	accountId = token.getAccountId();
        		    	
        		    	isLoggedIn = true;
        			}
        		}
        	}
        	
        	Crashlytics.setBool("debug", AppConfig.isDebug());
        	
        	if (!isLoggedIn)
        	{
        		Crashlytics.setUserName("Not Logged In");
        		
        		accountId = "none";
        	}
    	}
    	catch (Exception e)
    	{
            // The nested try guards the log line itself, because building it calls
            // user.toString().
            try
            {
        		Log.e("ChecklistLogger.setUser", "Could not log:" + user + ":" +  e.getMessage());
            }
            catch (Exception e1)
            {
                Log.e("ChecklistLogger.start", "Could not log:" + e1.getMessage());
            }
    	}
    }
    
    /**
     * Skipped in debug builds. This only attaches the account id, as both "&uid" and "account", so
     * it affects hits sent later by event or screen.
     */
    public static void onStart(String screenName)
    {
    	try
    	{
    		if (!AppConfig.isDebug() && mTracker != null)
        	{
        		if (accountId != null)
        		{
					mTracker.set("&uid", accountId);

                	mTracker.set("account", accountId);
        		}
        	}
    	}
    	catch (Exception e)
    	{
        	Log.e("ChecklistLogger.onStart", "Could not log:" + e.getMessage());
    	}
    }
    
    public static void onStop(Activity context) 
    {

    }

	/**
	 * Does nothing in debug builds. Otherwise it writes a debug line, then the message at the
	 * matching Android level, logging unknown levels as errors, and forwards the message to
	 * Crashlytics.
	 */
	public static void log(int level, String tag, String text)
	{
		try
		{
			if (!AppConfig.isDebug())
			{
				Log.d("ChecklistLogger.log", tag + ":" + text);

				switch (level)
				{
					case Log.WARN:
						Log.w(tag, text);
						break;

					case Log.VERBOSE:
						Log.v(tag, text);
						break;

					case Log.ERROR:
						Log.e(tag, text);
						break;

					case Log.DEBUG:
						Log.d(tag, text);
						break;

					case Log.INFO:
						Log.i(tag, text);
						break;

					default:
						Log.e(tag, text);
				}

				Crashlytics.log(level, tag, text);
			}
		}
		catch (Exception e)
		{
			Log.e("ChecklistLogger.log", "Could not log:" + level + ":" + tag + ":" + text + ":" + e.getMessage());
		}
	}

	public static void event(Context context, String category, String action, String label, Long value)
	{
		// Runs even in debug builds. A null argument is left unset on the hit; for example, a null
		// value sends the event without a value.
		Log.d("ChecklistLogger.log", category + ":" + action + ":" + label + ":" + value);

		// Global analytics
		if (AppConfig.isDebug())
		{
			return;
		}

		if (mTracker == null)
		{
			// A missing tracker is reported through exception rather than dropped without trace.
			exception("Could not find checklist logger tracker", new Exception("Could not find checklist logger tracker"));
		}
		else
		{
			try
			{
				if (mTracker != null)
				{
					EventBuilder eventBuilder = new HitBuilders.EventBuilder();

					if (category != null)
					{
						eventBuilder.setCategory(category);
					}

					if (action != null)
					{
						eventBuilder.setAction(action);
					}

					if (label != null)
					{
						eventBuilder.setLabel(label);
					}

					if (value != null)
					{
						eventBuilder.setValue(value);
					}

					Map<String, String> eventMap = eventBuilder.build();

					mTracker.send(eventMap);
				}
			}
			catch (Exception e)
			{
				Log.e("ChecklistLogger.event", "Could not log:" + category + ":" + action + ":" + label + ":" + value + ":" + e.getMessage());
			}
		}
	}


	/**
	 * Log an exception
	 */
	public static void exception(String message, Exception ex)
	{
		// When message is non-empty, the Android log line uses it as the tag and ex's message as
		// the text, or the message again if ex has none; this part also runs in debug builds.
		if (!StringUtils.isEmpty(message))
		{
			if (StringUtils.isEmpty(ex.getMessage()))
			{
				Log.e(message, message);
			}
			else
			{
				Log.e(message, ex.getMessage());
			}
		}

		try
		{
			if (!AppConfig.isDebug())
			{
				if (StringUtils.isEmpty(message))
				{
					Crashlytics.logException(ex);
				}
				else
				{
					// The message is wrapped in a new Exception with ex as the cause, so
					// Crashlytics shows both.
					Crashlytics.logException(new Exception(message, ex));
				}
			}
		}
		catch (Exception e2)
		{
			// Try to re-init !
			Context applicationContext = ChecklistApp.getAppContext();

			// If Crashlytics threw, Fabric is started again with the app context and the report is
			// retried once; a second failure is ignored.
			if (applicationContext != null)
			{
				try
				{
					Fabric.with(applicationContext, new Crashlytics());

					if (StringUtils.isEmpty(message))
					{
						Crashlytics.logException(ex);
					}
					else
					{
						Crashlytics.logException(new Exception(message, ex));
					}
				}
				catch (Exception e)
				{

				}
			}
			else
			{
				// With no app context, the report never reaches Crashlytics and is only printed
				// locally.
				ex.printStackTrace();

				Log.e("ChecklistLogger", e2.toString());
			}
		}
	}

	/**
	 * Log an exception
	 */
	public static void exception(String message)
	{
		// Wraps the message in a new Exception, so the two-argument form always has an exception
		// to report.
		exception(message, new Exception(message));
	}

	/**
	 * Log an exception
	 */
	public static void exception(Exception ex)
	{
		// The exception's own message becomes both the log tag and the Crashlytics wrapper text.
		exception(ex.getMessage(), ex);
	}

	/**
	 * Unlike event, this is not skipped in debug builds; the screen name stays set on the tracker
	 * for later hits.
	 */
	public static void screen(Context context, String page)
	{
		try
		{
			if (mTracker != null)
			{
				mTracker.setScreenName(page);
				mTracker.send(new HitBuilders.ScreenViewBuilder().build());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void crumb(Context context, String message)
	{
		// Adds a breadcrumb line to Crashlytics, with no debug check and no catch around the call.
		Crashlytics.log(message);
	}
}
