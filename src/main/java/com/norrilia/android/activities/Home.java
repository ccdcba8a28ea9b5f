/*
 * Drives the sign-in screen. On creation it first sends the user to the tour, or straight to the
 * dashboard when logged in or when a page was saved, and builds the login/register form only
 * otherwise. As the user types an email, a background Exists lookup switches the form between
 * login controls, registration controls, or neither. Login goes to the LoginController, which
 * answers through loggedIn or onLoginResponseReceived; registration is validated here and then run
 * by RegisterTask. Both success paths end in openDashboard, and the field references are set only
 * on the form branch of onCreate.
 */
package com.norrilia.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norrilia.android.api.commands.user.Exists;
import com.norrilia.android.app.ChecklistApp;
import com.norrilia.android.base.R;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.controllers.LoginController;
import com.norrilia.android.controllers.TemplateController;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.ChecklistAsyncTask;
import com.norrilia.android.utils.StringUtils;

import java.util.Locale;
import java.util.regex.Pattern;

public class Home extends GoogleSupport implements View.OnClickListener, LoginController.LoginResultListener {
	/**
	 * Set to this at the start of onCreate; inner tasks, listeners and dialogs use it both as the
	 * Context and as the click listener.
	 */
	Home context;
	/**
	 * Holds the most recently started background task; each new email check or registration
	 * overwrites the previous reference.
	 */
	AsyncTask<?, ?, ?> mTask;
	
	EditText emailField;
	EditText passwordField;
	EditText nameField;
	
	Button buttonLogin;
	Button buttonRegister;
	
	TextView terms;
	TextView forgotten;
	Toolbar toolbar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// Both arguments are this activity, which serves as the Context and as the
		// LoginResultListener that receives the login outcome.
		loginController = new LoginController(context, context);
		
		// While tour_seen is false, users whose language is en, nl, ru or pt are sent to Tour and
		// onCreate returns without setting a layout; other languages fall through to the checks
		// below.
		boolean tourSeen = Globals.getBoolean("tour_seen", false, context);
		if(!tourSeen) {
			String lang = User.getUserLanguage(context);
			if(StringUtils.equals("en", lang) || StringUtils.equals("nl", lang) || StringUtils.equals("ru", lang) || StringUtils.equals("pt", lang)) {
				Intent intent = new Intent(this, Tour.class);
				startActivity(intent);
				return;
			}
		}

		// A stored LAST_PAGE of 0 or more is copied to GOTO_PAGE before any dashboard opens; the
		// default -1 means nothing was stored and nothing is copied.
		long lastPage = Globals.getLong("LAST_PAGE", -1, context);
		
		if(lastPage >= 0) {
			Globals.saveLong("GOTO_PAGE", lastPage, context);
		}

		// Logged-in users open the dashboard and Home finishes. A saved page without a login opens
		// the dashboard but keeps Home on the back stack. Only the remaining case inflates the
		// form, so the view fields stay null on the other two paths.
		if(loginController.isAlreadyLoggedIn()) {
			openDashboard(true);
		} else if(lastPage >= 0) {
			openDashboard(false);
		} else {
			setContentView(R.layout.activity_home);
			
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			
			Drawable logo = getTintedDrawable(getResources(), R.drawable.icon, R.attr.colorIcons);
			toolbar.setNavigationIcon(logo);
			getSupportActionBar().setTitle(R.string.page_home_title);
			
			toolbar.inflateMenu(R.menu.dashboard_menu);
			tintMenu(toolbar.getMenu(), R.attr.colorIcons, R.attr.colorAccent);
			
			Button gButton = (Button)findViewById(R.id.gLogin);
			
			// When checkPlayServices reports false the Google button is hidden and never gets a
			// click listener.
			if(!checkPlayServices()) {
				gButton.setVisibility(View.GONE);
			} else {
				gButton.setOnClickListener(context);
			}

			Button fbLogin = (Button)findViewById(R.id.fbLogin);
			fbLogin.setOnClickListener(context);
			
			buttonLogin = (Button)findViewById(R.id.login);
			buttonLogin.setOnClickListener(context);

			buttonRegister = (Button)findViewById(R.id.register);
			buttonRegister.setOnClickListener(context);
			
			TextView skip = (TextView)findViewById(R.id.skip);
			skip.setOnClickListener(context);
			
			emailField = (EditText)findViewById(R.id.emailField);
	        emailField.setHintTextColor(getResources().getColor(R.color.text_color_gray));
	        emailField.setTextColor(Color.GRAY);

	        // Check whether an account exists for the typed address to show login or register controls
	        emailField.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Runs on every keystroke. A blank or malformed address hides the action
					// controls, while a valid one starts a fresh account lookup each time, so fast
					// typing can start several lookups.
					String email = emailField.getText().toString();
			        if(email == null || email.trim().length() == 0) {
			        	hideAll();
			        } else {
				        if(StringUtils.isValidEmail(email)) {
				        	mTask = new CheckAccountTaskAsync(email).startTask();
				        } else {
				        	hideAll();
				        }
			        }
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});

	        passwordField = (EditText)findViewById(R.id.passwordField);
	        passwordField.setHintTextColor(getResources().getColor(R.color.text_color_gray));
	        passwordField.setTextColor(Color.GRAY);

	        nameField = (EditText)findViewById(R.id.nameField);
	        nameField.setHintTextColor(getResources().getColor(R.color.text_color_gray));
	        nameField.setTextColor(Color.GRAY);
	       
	        terms = (TextView)findViewById(R.id.terms);
	    	String termsLink = AppConfigManager.getAppConfig(context).getLinks().get("terms");
	        // The link target is joined into the format string itself, while the two localized
	        // strings fill the %s slots, giving "agree-text <a href=link>terms-text</a>".
	        String termsText = String.format("%s <a href=\"" + termsLink +"\">%s</a>", getResources().getString(R.string.page_register_terms_agree), getResources().getString(R.string.page_register_terms_terms));
	        terms.setText(Html.fromHtml(termsText));
	        terms.setMovementMethod(LinkMovementMethod.getInstance());
	        // Stays hidden until showRegister reveals it.
	        terms.setVisibility(View.GONE);
	        
	        forgotten = (TextView)findViewById(R.id.forgotten);
	        forgotten.setOnClickListener(context);
		}
	}
	
	/**
	 * Used for blank, malformed or unverifiable addresses; afterwards neither the login nor the
	 * register button is visible.
	 */
	private void hideAll() {
        buttonLogin.setVisibility(View.GONE);
        buttonRegister.setVisibility(View.GONE);
        terms.setVisibility(View.GONE);
		forgotten.setVisibility(View.GONE);
        nameField.setVisibility(View.GONE);
	}
	
	/**
	 * Login mode shows the forgotten-password link next to the login button and hides the name
	 * field and the terms.
	 */
	private void showLogin() {
        buttonLogin.setVisibility(View.VISIBLE);
        forgotten.setVisibility(View.VISIBLE);
		buttonRegister.setVisibility(View.GONE);
        terms.setVisibility(View.GONE);
        nameField.setVisibility(View.GONE);
	}
	
	/**
	 * Register mode needs the name field and the terms link, so these appear with the register
	 * button and the forgotten link is hidden.
	 */
	private void showRegister() {
        buttonLogin.setVisibility(View.GONE);
        forgotten.setVisibility(View.GONE);
		buttonRegister.setVisibility(View.VISIBLE);
        terms.setVisibility(View.VISIBLE);
        nameField.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Asks the server whether the address already has an account. onPostExecute treats "true" as
	 * an existing account, any other string as a free address, and null as a failed call.
	 */
	public class CheckAccountTaskAsync extends ChecklistAsyncTask<Void, String, String> {
		String email;
		
		public CheckAccountTaskAsync(String email) {
			this.email = email;
		}
		
		@Override
		protected String doInBackground(Void... param) {
			Exists cmd = new Exists(email);

			boolean success = false;

			// Any exception leaves success false, so failed and throwing calls both return null.
			try {
				success = cmd.execute(context);
			} catch (Exception e) { }
			
			return success ? cmd.getResult() : null;
		}

		@Override
		protected void onPostExecute(String result) {
			// For example, "true" shows login, "false" or any other text shows register, and null
			// hides both.
			if (result != null) {
				if("true".equals(result)) {
					showLogin();
				} else {
					showRegister();
				}
			} else {
				hideAll();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Routes each click by view id; ids not listed here do nothing.
		int id = v.getId();
		
		if (id == R.id.login) {
			login();
		} else if (id == R.id.register) {
			register();
		} else if (id == R.id.forgotten) {
			showForgorPasswordScreen();
		} else if (id == R.id.fbLogin) {
			fbLogin(this);
		} else if (id == R.id.gLogin) {
            clickedGoogleLogin(this);
        } else if (id == R.id.skip) {
            ChecklistLogger.event(context, "home", "skip-clicked", null, null);
            // The skip dialog logs which choice was made. Only the positive button adds the
            // welcome templates, passing this activity for both arguments; neither button opens
            // the dashboard here.
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.page_home_skip_warning_title))
                    .setMessage(getResources().getString(R.string.page_home_skip_warning_message))
                    .setPositiveButton(getResources().getString(R.string.page_requestFeedback_btn_no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
                            ChecklistLogger.event(context, "home", "skip-later", null, null);

							ChecklistApp.addWelcomeTemplates(context, context);

							dialogInterface.dismiss();
						}
					})
                    .setNegativeButton(getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ChecklistLogger.event(context, "home", "skip-register", null, null);
                            dialogInterface.dismiss();
                        }
                    })
                    .create().show();
			
		}
	}
	
	/**
	 * With closeHome false, Home stays beneath the dashboard, as on the saved-page path and in
	 * nextStep. transitionInto runs after startActivity in both cases.
	 */
	public void openDashboard(boolean closeHome) {
		Intent i = new Intent(context, Dashboard.class);
		startActivity(i);
		if(closeHome) {
			finish();
		}
		transitionInto();
	}
	
	@Override
	public void loggedIn() {
		openDashboard(true);
	}
	
	public void showForgorPasswordScreen() {
		Intent i = new Intent(context, ForgotPassword.class);
		// The typed address is passed on as the email extra; an empty field adds no extra.
		String email = emailField.getText().toString();
		if(!StringUtils.isEmpty(email)) {
			i.putExtra("email", email);
		}
		startActivity(i);
		transitionInto();
	}
	
	public void nextStep() {
		// Records SKIPPED before opening the dashboard, and Home remains on the back stack.
		Globals.saveBoolean("SKIPPED", true, context);
		openDashboard(false);
	}
	
	public void login() {
		String username = emailField.getText().toString();
		String password = passwordField.getText().toString();
		// The result arrives later through onLoginResponseReceived; a failed login leaves this
		// screen unchanged here.
		loginController.login(username, password);
	}
	
	@Override
	public void onLoginResponseReceived(boolean loginSuccess) {
		if(loginSuccess) {
			openDashboard(true);
		} 
	}
	
	public void register() {
		// Checks run in the order email, password, name. The first failure shows its message in a
		// dialog and stops, and RegisterTask starts only when all three return VALID.
		String validate = "";
		String username = emailField.getText().toString();
		String password = passwordField.getText().toString();
		String name = nameField.getText().toString();
		
		validate = validateEmail(username);
		
		if(!VALID.equals(validate)) {
			showDialog(context.getResources().getString(R.string.page_register_failed), validate, context.getResources().getString(R.string.common_ok));
			return;
		}
		
		validate = validatePassword(password);
		
		if(!VALID.equals(validate)) {
			showDialog(context.getResources().getString(R.string.page_register_failed), validate, context.getResources().getString(R.string.common_ok));
			return;
		}
		
		validate = validateName(name);
		
		if(!VALID.equals(validate)) {
			showDialog(context.getResources().getString(R.string.page_register_failed), validate, context.getResources().getString(R.string.common_ok));
			return;
		}
		
		mTask = new RegisterTask().startTask();
	}
	
	/**
	 * Sentinel the validators return on success; any other return value is a localized error
	 * message that register shows to the user.
	 */
	private final String VALID = "valid";
	public String validateEmail(String value) {
		if(value == null || value.trim().length() == 0) {
			return context.getString(R.string.errors_required_email);
		}
		
		if(StringUtils.isValidEmail(value)) {
			return VALID;
		} else {
			return context.getString(R.string.errors_invalidEmail);
		}
	}
	
	public String validatePassword(String value) {
		if(value == null || value.trim().length() == 0) {
			return context.getString(R.string.errors_required_password);
		} else {
			// A character outside ASCII letters and digits fails before length is checked, so
			// "pass word" is rejected for the space. After that, the trimmed length must be 6 to
			// 20: "abc12" is too short and "abc123" passes.
			Pattern p = Pattern.compile("[^a-zA-Z0-9]");
			if(p.matcher(value).find()) {
				return context.getString(R.string.errors_invalidPassword);
			} else if(value.trim().length() < 6) {
				return context.getString(R.string.errors_invalidPasswordLengthMin);
			} else if(value.trim().length() > 20) {
				return context.getString(R.string.errors_invalidPasswordLengthMax);
			} else {
				return VALID;
			}
		}
	}
	
	public String validateName(String value) {
		if(value == null || value.trim().length() == 0) {
			return context.getString(R.string.errors_required_name);
		} else {
			// A single non-blank character such as "A" fails; two or more characters pass.
			if(value.length() < 2) {
				return context.getString(R.string.errors_invalidName);
			} else {
				return VALID;	
			}
		}
	}
	
	class RegisterTask extends ChecklistAsyncTask<Void, Void, User> {
		/**
		 * The fields are filled on the UI thread in onPreExecute, so doInBackground sends the text
		 * that was present when the task started.
		 */
		String email;
		String password;
		String name;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = showProgressDialog(R.string.page_register_requesting);
			email = emailField.getText().toString();
			password = passwordField.getText().toString();
			name = nameField.getText().toString();
		}

		@Override
		protected User doInBackground(Void... param) {
			UserController controller = new UserController(context);
			// A null user counts as a failed registration. On success the event is logged and the
			// welcome templates are added before the user is returned.
			User user = controller.register(email, password, name, getCountryCode());
			if (user != null) {
				ChecklistLogger.event(context, "register", "registered", null, null);

				TemplateController templateController = new TemplateController(context);
				templateController.addWelcomeTemplates();
			}
			return user;
		}

		@Override
		protected void onPostExecute(User user) {
			// The progress dialog is dismissed first, whatever the outcome.
			if (pd != null) {
				if (pd.isShowing()) {
					pd.dismiss();
					pd = null;
				}
			}

			// A cancelled task shows nothing. Otherwise a null user is reported with the
			// page_register_exists message.
			if (!isCancelled()) {
				if (user != null) {
					showResultDialog(R.string.page_register_success);
				} else {
					showResultDialog(R.string.page_register_exists);
				}
			}
		}
	}
	
	/**
	 * Pressing OK switches the form to login mode after either outcome. Exceptions thrown while
	 * building or showing the dialog are swallowed.
	 */
	private void showResultDialog(int msg) {
		try
		{
			new AlertDialog.Builder(context)
					.setMessage(context.getResources().getString(msg))
					.setNeutralButton(context.getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							showLogin();
						}
					})
			.create().show();
		}
		catch(Exception e) {}
	}
	
	// SIM country first, then the configured locale, then "US"
	protected String getCountryCode() {
		// Each source counts only when it yields a non-empty code, which is then upper-cased, so a
		// SIM ISO of "nl" returns "NL".
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if(tm != null) {
		    String countryCodeValue = tm.getSimCountryIso();

		    if(countryCodeValue != null && ! "".equals(countryCodeValue)) {
		        return countryCodeValue.toUpperCase();
		    }
		}
    	
    	Locale locale = context.getResources().getConfiguration().locale;
    	
    	if(locale != null) {
		    String countryCodeValue = locale.getCountry();

		    if(countryCodeValue != null && ! "".equals(countryCodeValue)) {
		        return countryCodeValue.toUpperCase();
		    }
    	}

    	return "US";
	}
}
