/*
 * Runs the settings screen. Every row and check icon routes to one onClick dispatcher, which
 * dispatches by view id. Each toggle is saved through UserController and then redrawn by a
 * matching set* method, which tints its icon with the accent colour when on and the divider colour
 * when off. The hour and minute that setTime parses from the stored notification time are the
 * starting values for the time picker. Logout, sync refresh and tutorial reset run as
 * ChecklistAsyncTask subclasses that show their outcome on the UI thread. The Google API client is
 * built in onCreate, connected in onStart and disconnected in onStop.
 */
package com.norrilia.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.norrilia.android.DAO.CommandDAO;
import com.norrilia.android.api.API;
import com.norrilia.android.api.SyncServiceStarter;
import com.norrilia.android.base.R;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.config.Language;
import com.norrilia.android.controllers.TemplateController;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.ChecklistAsyncTask;
import com.norrilia.android.utils.StringUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;

public class Settings extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, View.OnClickListener {
	
	// UI
	public UserController userController;
	ImageView soundCheck;
	ImageView moveCompletedCheck;
	ImageView theme1Check;
	ImageView theme2Check;
	ImageView theme3Check;
	ImageView theme4Check;
	ImageView theme5Check;
	ImageView theme6Check;
	TextView language;
	TextView time;
	/**
	 * Filled by setTime from the stored "HH:mm" time and read by onCreateDialog as the picker's
	 * start value; it keeps its previous value when parsing fails.
	 */
	int timeHour;
	int timeMinute;
	/**
	 * Always this activity; it is set in onCreate so anonymous listeners and inner tasks can use
	 * it as a Context.
	 */
	Settings context;
	Toolbar toolbar;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Stays null when no app config is available, and in that case tapping the FAQ row does
	 * nothing.
	 */
	String faqUrl;
	String myAccountUrl;
	ImageView disableEmailReminderCheck;
	static final int TIME_DIALOG_ID = 888;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		context = this;
		userController = new UserController(this);
		// With a null config both link fields stay null.
		AppConfig config = AppConfigManager.getAppConfig(this);
		if (config != null) {
			faqUrl = config.getLinks().get("faq");
			myAccountUrl = config.getLinks().get("my-account");
		}
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setNavigationIcon(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		getSupportActionBar().setTitle(R.string.page_settings_title);
		time = (TextView)findViewById(R.id.time);
		language = (TextView)findViewById(R.id.language);
		RelativeLayout logout = (RelativeLayout)findViewById(R.id.logout);
		// The activity itself handles clicks for every row, and onClick tells them apart by view
		// id.
		logout.setOnClickListener(context);
		RelativeLayout contacts = (RelativeLayout)findViewById(R.id.contacts);
		contacts.setOnClickListener(context);
		RelativeLayout faq = (RelativeLayout)findViewById(R.id.faq);
		faq.setOnClickListener(context);
		RelativeLayout registerLogin = (RelativeLayout)findViewById(R.id.myAccount);
		registerLogin.setOnClickListener(context);
		RelativeLayout refresh = (RelativeLayout)findViewById(R.id.refresh);
		refresh.setOnClickListener(context);
		API api = new API(context);
		// With an access token the refresh row replaces the account row and the email reminder row
		// is shown; without one the reverse applies.
		boolean hasAccessToken = api.hasAccessToken();
		if (hasAccessToken) {
			registerLogin.setVisibility(View.GONE);
			refresh.setVisibility(View.VISIBLE);
		} else {
			registerLogin.setVisibility(View.VISIBLE);
			refresh.setVisibility(View.GONE);
		}
		RelativeLayout feedback = (RelativeLayout)findViewById(R.id.feedback);
		feedback.setOnClickListener(context);
		RelativeLayout languageLayout = (RelativeLayout)findViewById(R.id.languageLayout);
		languageLayout.setOnClickListener(context);
		RelativeLayout timeLayout = (RelativeLayout)findViewById(R.id.timeLayout);
		timeLayout.setOnClickListener(context);
		RelativeLayout reset = (RelativeLayout)findViewById(R.id.reset);
		reset.setOnClickListener(context);
		RelativeLayout soundCheckLayout = (RelativeLayout)findViewById(R.id.soundCheckLayout);
		soundCheckLayout.setOnClickListener(context);
		soundCheck = (ImageView)findViewById(R.id.soundCheck);
		soundCheck.setOnClickListener(context);
		RelativeLayout moveCompletedCheckLayout = (RelativeLayout)findViewById(R.id.moveCompletedCheckLayout);
		moveCompletedCheckLayout.setOnClickListener(context);
		moveCompletedCheck = (ImageView)findViewById(R.id.moveCompletedCheck);
		moveCompletedCheck.setOnClickListener(context);
		theme1Check = (ImageView)findViewById(R.id.theme1Check);
		theme1Check.setOnClickListener(context);
		theme2Check = (ImageView)findViewById(R.id.theme2Check);
		theme2Check.setOnClickListener(context);
		theme3Check = (ImageView)findViewById(R.id.theme3Check);
		theme3Check.setOnClickListener(context);
		theme4Check = (ImageView)findViewById(R.id.theme4Check);
		theme4Check.setOnClickListener(context);
		theme5Check = (ImageView)findViewById(R.id.theme5Check);
		theme5Check.setOnClickListener(context);
		theme6Check = (ImageView)findViewById(R.id.theme6Check);
		theme6Check.setOnClickListener(context);
		RelativeLayout disableEmailReminderLayout = (RelativeLayout)findViewById(R.id.disableEmailReminder);
		disableEmailReminderLayout.setOnClickListener(context);
		disableEmailReminderCheck = (ImageView)findViewById(R.id.emailReminderCheck);
		disableEmailReminderCheck.setOnClickListener(context);
		// Without a token, the email reminder row keeps whatever visibility the layout gives it
		// and its state is not drawn.
		if (hasAccessToken) {
			disableEmailReminderLayout.setVisibility(View.VISIBLE);
			setDisableEmailReminder();
		}
		ImageView iconSound = (ImageView) findViewById(R.id.iconSound);
		ImageView iconMoveCompleted = (ImageView) findViewById(R.id.iconMoveCompleted);
		ImageView iconTime = (ImageView) findViewById(R.id.iconTime);
		ImageView iconEmailReminder = (ImageView) findViewById(R.id.iconEmailReminder);
		ImageView iconLanguage = (ImageView) findViewById(R.id.iconLanguage);
		ImageView iconTheme = (ImageView) findViewById(R.id.iconTheme);
		ImageView iconFeedback = (ImageView) findViewById(R.id.iconFeedback);
		ImageView iconMyAccount = (ImageView) findViewById(R.id.iconMyAccount);
		ImageView iconContacts = (ImageView) findViewById(R.id.iconContacts);
		ImageView iconLogout = (ImageView) findViewById(R.id.iconLogout);
		ImageView iconFAQ = (ImageView) findViewById(R.id.iconFAQ);
		ImageView iconReset = (ImageView) findViewById(R.id.iconReset);
		ImageView iconRefresh = (ImageView) findViewById(R.id.iconRefresh);
		tint(iconSound, R.attr.colorAccent);
		tint(iconMoveCompleted, R.attr.colorAccent);
		tint(iconTime, R.attr.colorAccent);
		tint(iconEmailReminder, R.attr.colorAccent);
		tint(iconLanguage, R.attr.colorAccent);
		tint(iconTheme, R.attr.colorAccent);
		tint(iconFeedback, R.attr.colorAccent);
		tint(iconMyAccount, R.attr.colorAccent);
		tint(iconContacts, R.attr.colorAccent);
		tint(iconLogout, R.attr.colorAccent);
		tint(iconFAQ, R.attr.colorAccent);
		tint(iconReset, R.attr.colorAccent);
		tint(iconRefresh, R.attr.colorAccent);
		// These calls draw the initial state. setTime must run before the time dialog can open,
		// because it fills timeHour and timeMinute.
		setDailyReminder();
		setMoveCompleted();
		setLanguage();
		setTime();
		// The client is only built here; it connects in onStart.
		mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(Plus.API).addScope(new Scope("email https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/tasks")).build();
	}
	
	protected void onStart() {
		super.onStart();
		mGoogleApiClient.connect();
	}
	
	protected void onStop() {
		super.onStop();
		mGoogleApiClient.disconnect();
	}
	
	// === Google Plus ===
	
	public void onConnected(Bundle arg0) {
	}
	
	public void onConnectionFailed(ConnectionResult arg0) {
	}
	
	/**
	 * After a suspension the client reconnects at once.
	 */
	public void onConnectionSuspended(int arg0) {
		mGoogleApiClient.connect();
	}
	
	// === Events ===
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The icon and its row both trigger the same toggle. The set* call that follows redraws
		// from the newly saved value, not from the view's current look.
		if (id == R.id.soundCheck || id == R.id.soundCheckLayout) {
			toggleDailyReminder();
			setDailyReminder();
		} else if (id == R.id.emailReminderCheck || id == R.id.disableEmailReminder) {
			toggleDisableEmailReminder();
			setDisableEmailReminder();
		} else if (id == R.id.moveCompletedCheck || id == R.id.moveCompletedCheckLayout) {
			toggleMoveCompleted();
			setMoveCompleted();
		} else if (id == R.id.languageLayout) {
			selectLanguage();
		} else if (id == R.id.refresh) {
			refresh();
		} else if (id == R.id.timeLayout) {
			// The activity's managed-dialog mechanism builds this dialog through onCreateDialog
			// with this id.
			showDialog(TIME_DIALOG_ID);
		} else if (id == R.id.contacts) {
			// Contacts open only for a logged-in user; anyone else gets the unsupported-operation
			// dialog.
			if (loginController.isAlreadyLoggedIn()) {
				showContacts();
			} else {
				showUnsupportedOperationDialog();
			}
		} else if (id == R.id.logout) {
			showLogoutDialog();
		} else if (id == R.id.theme1Check) {
			// Each theme check maps to a fixed theme number from 1 to 6.
			swithToTheme(1);
		} else if (id == R.id.theme2Check) {
			swithToTheme(2);
		} else if (id == R.id.theme3Check) {
			swithToTheme(3);
		} else if (id == R.id.theme4Check) {
			swithToTheme(4);
		} else if (id == R.id.theme5Check) {
			swithToTheme(5);
		} else if (id == R.id.theme6Check) {
			swithToTheme(6);
		} else if (id == R.id.feedback) {
			gotoFeedback();
		} else if (id == R.id.faq) {
			if (faqUrl != null) {
				String title = getResources().getString(R.string.page_faq_title);
				openBrowser(title, faqUrl);
			}
		} else if (id == R.id.myAccount) {
			// Nothing happens here when a token is present. That row is hidden in that case
			// anyway.
			API api = new API(context);
			if (!api.hasAccessToken()) {
				goToHome();
			}
		} else if (id == R.id.reset) {
			new ResetTutorialTask().startTask();
		}
	}
	
	// === Time ====
	
	private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
		// Formats the choice as zero-padded 24-hour text. For example, 9 and 5 become "09:05". It
		// saves and logs that text, then setTime re-parses it so the picker's start values follow
		// the new choice.
		public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
			String tm = pad(selectedHour) + ":" + pad(selectedMinute);
			UserController userController = new UserController(context);
			userController.setDefaultNotificationTime(tm);
			ChecklistLogger.event(context, "settings", "notification-time", tm, null);
			setTime();
		}
	};
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case TIME_DIALOG_ID:
			// picker starts at the stored notification time
			dialog = new TimePickerDialog(context, timePickerListener, timeHour, timeMinute, true);
			break;
		}
		return dialog;
	}
	
	private static String pad(int c) {
		// Only single digits get a leading zero. For example, 7 becomes "07" and 12 stays "12".
		return (c >= 10) ? String.valueOf(c) : "0" + String.valueOf(c);
	}
	
	// === Back ===
	
	@Override
	public void onBackPressed() {
		goBack();
	}
	
	/**
	 * Back always starts Dashboard and finishes this activity, rather than popping to whatever
	 * screen came before.
	 */
	private void goBack() {
		Intent i = new Intent(context, Dashboard.class);
		startActivity(i);
		finish();
		transitionBack();
	}
	
	// === UI ====
	
	private void setLanguage() {
		AppConfig config = AppConfigManager.getAppConfig(this);
		if (config != null) {
			// If the stored language code is not in the languages map, the "en" entry's display
			// name is shown instead.
			String sUserLang = User.getUserLanguage(context);
			Language userLang = User.getLanguages().get(sUserLang);
			if (userLang == null) {
				userLang = User.getLanguages().get("en");
			}
			String lang = userLang.getDisplay();
			language.setText(lang);
		}
	}
	
	private void setTime() {
		String notificationTime = userController.getDefaultNotificationTime();
		time.setText(notificationTime);
		// The stored value must hold exactly one colon. For example, "08:30" gives hour 8 and
		// minute 30, while any other shape leaves the previous values unchanged.
		String[] timeArray =  notificationTime.split(":");
		if (timeArray.length == 2) {
			try {
				timeHour = Integer.parseInt(timeArray[0]);
				timeMinute = Integer.parseInt(timeArray[1]);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void setDailyReminder() {
		// The daily reminder counts as off when nothing is stored. The content description records
		// the state as text.
		if (Globals.getBoolean("daily_reminder", false, context)) {
			soundCheck.setColorFilter(getColorFilter(R.attr.colorAccent));
			soundCheck.setContentDescription("dailyreminder-on");
		} else {
			soundCheck.setColorFilter(getColorFilter(R.attr.colorDivider));
			soundCheck.setContentDescription("dailyreminder-off");
		}
	}
	
	private void setMoveCompleted() {
		// Unlike the daily reminder, moving completed items counts as on when nothing is stored.
		if (Globals.getBoolean("move_completed", true, context)) {
			moveCompletedCheck.setColorFilter(getColorFilter(R.attr.colorAccent));
		} else {
			moveCompletedCheck.setColorFilter(getColorFilter(R.attr.colorDivider));
		}
	}
	
	private void setDisableEmailReminder() {
		boolean checked = false;
		User user = User.getInstance(context);
		// The setting is kept as a string, so only the exact text "true" counts as checked; a
		// missing user counts as unchecked.
		if (user != null && StringUtils.equals("true", user.getSetting("disable_email_reminder"))) {
			checked = true;
		}
		if (checked) {
			disableEmailReminderCheck.setColorFilter(getColorFilter(R.attr.colorAccent));
			disableEmailReminderCheck.setContentDescription("disableEmailReminder-on");
		} else {
			disableEmailReminderCheck.setColorFilter(getColorFilter(R.attr.colorDivider));
			disableEmailReminderCheck.setContentDescription("disableEmailReminder-off");
		}
	}
	
	private void toggleDailyReminder() {
		UserController userController = new UserController(context);
		// The controller returns the new state, and that state is what gets logged.
		boolean status = userController.toggleDailyReminder();
		ChecklistLogger.event(context, "settings", "daily-reminder", status ? "true" : "false", null);
	}
	
	private void toggleMoveCompleted() {
		UserController userController = new UserController(context);
		boolean status = userController.toggleMoveCompleted();
		ChecklistLogger.event(context, "settings", "move-completed", status ? "true" : "false", null);
	}
	
	private void toggleDisableEmailReminder() {
		UserController userController = new UserController(context);
		boolean status = userController.toggleDisableEmailReminder();
		ChecklistLogger.event(context, "settings", "disable-email-reminder", status ? "true" : "false", null);
	}
	
	private void selectLanguage() {
		Intent i = new Intent(context, SelectLanguage.class);
		startActivity(i);
		// This activity is finished when the language picker opens, unlike feedback, contacts and
		// the browser, which leave it on the back stack.
		finish();
		transitionInto();
	}
	
	private void gotoFeedback() {
		Intent i = new Intent(context, Feedback.class);
		startActivity(i);
		transitionInto();
	}
	
	private void openBrowser(String title, String url) {
		Intent i = new Intent(context, Browser.class);
		i.putExtra("url", url);
		i.putExtra("title", title);
		startActivity(i);
		transitionInto();
	}
	
	private void swithToTheme(int toTheme) {
		ChecklistLogger.event(context, "settings", "theme", Integer.toString(toTheme), null);
		// The theme number is saved first. recreate() then rebuilds the activity with that theme,
		// but only on Honeycomb or later; older devices keep the current look until the activity
		// is next created.
		Globals.setThemeNumber(context, toTheme);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			recreate();
		}
	}
	
	private void showContacts() {
		Intent i = new Intent(context, InviteContacts.class);
		startActivity(i);
		transitionInto();
	}
	
	private void showLogoutDialog() {
		CommandDAO commandDAO = new CommandDAO(context);
		String message;
		// A queued command selects the warning message that mentions unsent commands.
		if (commandDAO.getNextCommand() != null) {
			message = context.getResources().getString(R.string.popup_logOffWithCommands);
		} else {
			message = context.getResources().getString(R.string.popup_logOff);
		}
		new AlertDialog.Builder(context)
    	.setTitle(context.getResources().getString(R.string.popup_confirm))
    	.setMessage(message)
    	.setNegativeButton(context.getResources().getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		})
    	.setPositiveButton(context.getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
				logout();
			}
		})
    	.create()
    	.show();
	}
	
	private void logout() {
		// The logout task runs in the background, while the Google sign-out below runs at once on
		// the UI thread, before that task finishes.
		new LogoutTask().startTask();
		logoutGoogle();
	}
	
	public void logoutGoogle() {
	    // The default account is cleared only while the client is connected.
	    if (mGoogleApiClient.isConnected()) {
	    	Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
	    	mGoogleApiClient.disconnect();
	    }
	}
	
	private void goToHomeScreen() {
		Intent i = new Intent(context, Home.class);
		startActivity(i);
		finish();
		transitionBack();
	}
	
	/**
	 * Logs out through UserController off the UI thread. It always returns true, so onPostExecute
	 * always moves to the Home screen.
	 */
	private class LogoutTask extends ChecklistAsyncTask<Void, Void, Boolean> {
		protected Boolean doInBackground(Void... r) {
			UserController userController = new UserController(context);
			userController.logout();
			ChecklistLogger.event(context, "logout", "logout", null, null);
			return true;
		}
		protected void onPostExecute(Boolean success) {
			goToHomeScreen();
		}
	}
	
	private void resetTutorial() {
		// Clears the local welcome flag and marks the welcome templates as not added before adding
		// them again. It then marks the tutorial as not deleted and clears the two "never show"
		// flags so the feedback and share hints can appear again.
		Globals.saveBoolean("WELCOME_CREATED", false, context);
		UserController userController = new UserController(context);
		userController.setSettings("welcome_templates_added", "false", false);
		TemplateController templateController = new TemplateController(context);
		templateController.addWelcomeTemplates();
		userController.setSettings("mobile_tutorial_deleted", "false", true);
		Globals.saveBoolean("FEEDBACK_NEVER", false, context);
		Globals.saveBoolean("SHARE_HINT_NEVER", false, context);
	}
	
	/**
	 * The progress dialog shown in onPreExecute is kept in pd and dismissed in onPostExecute.
	 */
	class ResetTutorialTask extends ChecklistAsyncTask<Void, Void, Void> {
		protected void onPreExecute() {
			super.onPreExecute();
			pd = showProgressDialog(R.string.common_resetting);
		}
		protected Void doInBackground(Void... r) {
			resetTutorial();
			return null;
		}
		protected void onPostExecute(Void r) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
				pd = null;
			}
			// The completion toast appears only if the task was not cancelled.
			if (!isCancelled()) {
				showToast(R.string.page_settings_reset_completed);
			}
		}
	}
	
	private void refresh() {
		ChecklistLogger.event(context, "dashboard", "refresh", null, null);
		if (AppConfig.isDebug()) {
			Log.d("Dashboard.refresh", "starting sync");
		}
		new RefreshTask().startTask();
	}
	
	private class RefreshTask extends ChecklistAsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A failure to show the progress dialog is ignored so the sync still runs.
			try {
				pd = showProgressDialog(R.string.ptr_refreshing);
			} catch (Exception e) {
				// dialog failed
			}
		}
		@Override
		protected Boolean doInBackground(Void... r) {
			try {
				// Any exception from starting the sync is logged and turned into false.
				return SyncServiceStarter.startFullSync(context);
			} catch (Exception e) {
				ChecklistLogger.exception("Refresh false", e);
			}
			return false;
		}
		@Override
		protected void onPostExecute( Boolean success) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
				pd = null;
			}
			// A failed sync has two outcomes: the bad-credentials flag leads to the logged-out
			// dialog, and any other failure gets a failure toast; both are logged as errors.
			if (success) {
				showToast(R.string.common_sync_success);
			} else {
				if (API.isBadCredentialsFlag(context)) {
					showLoggedOutDialog();
					ChecklistLogger.log(Log.ERROR, "Settings.Refresh", "could not refresh-logged-out");
				} else {
					showToast(R.string.common_sync_fail);
					ChecklistLogger.log(Log.ERROR, "Settings.Refresh", "could not refresh-other");
				}
			}
		}
	}

}
