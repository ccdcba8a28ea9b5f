/*
 * Base for screens that offer Facebook sign-in. fbLogin creates a single CallbackManager,
 * registers the login callback once and starts the SDK login. The subclass's onActivityResult must
 * reach this class's override, because the SDK only calls the callback once the result is
 * forwarded. A successful login hands the token and user id to FacebookConnectTask, which calls
 * UserController.facebookConnect off the UI thread and calls the subclass's loggedIn only when a
 * user comes back.
 */
package com.norrilia.android.activities;

import android.content.Intent;

import com.norrilia.android.base.R;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.FacebookConnection;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.ChecklistAsyncTask;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

/**
 * Adds Facebook login: fbLogin opens the SDK's login, its result comes back through
 * onActivityResult, and the Facebook token is exchanged for an account with the server.
 */
public abstract class FacebookSupport extends BaseActivity {

	/**
	 * Stays null until the first fbLogin; until then onActivityResult forwards nothing.
	 */
	private CallbackManager callbackManager;

	/**
	 * Called once the user is signed in, by Facebook or by Google.
	 */
	public abstract void loggedIn();

	protected void fbLogin(BaseActivity ba) {
		ChecklistLogger.event(this, "facebook", "clicked", ba.activityName, null);
		// The SDK is initialized on every click, before any LoginManager call.
		FacebookSdk.sdkInitialize(getApplicationContext());
		// The callback is registered only when the manager is first created, so repeated clicks do
		// not stack callbacks on the shared LoginManager.
		if (callbackManager == null) {
			callbackManager = CallbackManager.Factory.create();
			LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					AccessToken accessToken = loginResult.getAccessToken();
					// The server exchange runs with the Facebook access token and the Facebook
					// user id, not with any local account data.
					new FacebookConnectTask(new FacebookConnection(accessToken.getToken(), accessToken.getUserId())).startTask();
				}

				@Override
				public void onCancel() {
					ChecklistLogger.event(FacebookSupport.this, "facebook", "cancelled", activityName, null);
				}

				@Override
				public void onError(FacebookException error) {
					ChecklistLogger.event(FacebookSupport.this, "facebook", "failed", "FacebookException:" + error.getMessage(), null);
					showFacebookErrorDialog();
				}
			});
		}
		// The login UI is started from ba, so its result arrives at ba's onActivityResult.
		LoginManager.getInstance().logInWithReadPermissions(ba, Arrays.asList("public_profile", "email"));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (callbackManager != null) {
			// Passed on after super so the registered callback sees the login result.
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void showFacebookErrorDialog() {
		showDialog(R.string.common_facebook_failed_title, R.string.common_facebook_failed_message, R.string.common_ok);
	}

	class FacebookConnectTask extends ChecklistAsyncTask<Void, Void, User> {
		FacebookConnection fbConnection;

		FacebookConnectTask(FacebookConnection fbConnection) {
			this.fbConnection = fbConnection;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				// A failure to show the dialog is swallowed, so the connect request still runs
				// without it.
				pd = showProgressDialog(R.string.page_login_loggingIn);
			} catch(Exception ex) {}
		}

		@Override
		protected User doInBackground(Void... param) {
			UserController controller = new UserController(FacebookSupport.this);
			// Runs on the background thread; a null user means no account came back and leads to
			// the error dialog.
			return controller.facebookConnect(fbConnection);
		}

		@Override
		protected void onPostExecute(User user) {
			if(pd!=null && pd.isShowing()) {
				try {
					pd.dismiss();
				} catch(Exception ex) {}
				pd = null;
			}
			// A cancelled task reports neither success nor an error, but the dialog above has
			// already been closed.
			if(!isCancelled()) {
				if(user!=null) {
					ChecklistLogger.event(FacebookSupport.this, "facebook", "logged-in", activityName, null);
					loggedIn();
				} else {
					ChecklistLogger.event(FacebookSupport.this, "facebook", "failed", "Unknown", null);
					showFacebookErrorDialog();
				}
			}
		}
	}
}
