/*
 * Adds Google sign-in to the activity chain above the Facebook support layer. onCreate builds a
 * GoogleApiClient with the Plus API, onStart connects it and onStop disconnects it. A login click
 * checks Play services and the GET_ACCOUNTS permission, asks for the permission if needed, and
 * then connects with resolution allowed. A failed connection can then open Google's resolution
 * screen, and its result comes back in onActivityResult, which reconnects. Every successful
 * connection runs SignInWithGoogleTask. That task exchanges the account's OAuth token through
 * UserController.googleConnect, then calls loggedIn or shows an error dialog.
 */
package com.norrilia.android.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.norrilia.android.base.R;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.ChecklistAsyncTask;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;

import java.io.IOException;

public abstract class GoogleSupport extends FacebookSupport
	implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	Context context;
	public static final String G_LOGIN_SCOPES = "email https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/tasks";
	/**
	 * null means Play services have not been checked yet. checkPlayServices fills it once and
	 * returns the cached answer after that.
	 */
	protected Boolean isPlayServices = null;
	private static final int RC_SIGN_IN = 20;
	private static final int MY_PERMISSIONS_REQUEST_GET_ACCOUNTS = 21;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Set while a resolution screen started under RC_SIGN_IN is open, so a second one is not
	 * launched.
	 */
	private boolean mIsResolving = false;
	/**
	 * Set only by a login click, so the automatic connect in onStart never opens resolution
	 * screens by itself.
	 */
	private boolean mShouldResolve = false;
	/**
	 * Set when the resolution screen returns a result other than OK. The next connection failure
	 * then shows the error dialog once.
	 */
	private boolean mErrorGoogleSignin = false;
	
	public boolean checkPlayServices() {
		if (isPlayServices == null) {
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			isPlayServices = ConnectionResult.SUCCESS==resultCode;
		}
		return isPlayServices;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		mGoogleApiClient = new GoogleApiClient.Builder(this)
	        .addConnectionCallbacks(this)
	        .addOnConnectionFailedListener(this)
	        .addApi(Plus.API)
	        .addScope(new Scope(G_LOGIN_SCOPES))
	        .build();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Connecting on every start means an account that can already connect reaches onConnected
		// and signs in without a click.
		mGoogleApiClient.connect();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

	
	@Override
	public void onConnected(Bundle connectionHint) {
		ChecklistLogger.event(this.context, "google", "logged-in", activityName, null);
		// Cleared so later connection failures need a new click before resolution screens open
		// again.
		mShouldResolve = false;
		new SignInWithGoogleTask().startTask();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		if (mGoogleApiClient != null) mGoogleApiClient.connect();
	}

	protected void clickedGoogleLogin(BaseActivity ba) {
		ChecklistLogger.event(this.context, "google", "clicked", ba.activityName, null);
		if(checkPlayServices()) {
			// Without the permission, a request is made, and onRequestPermissionsResult calls this
			// method again if it is granted.
			if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
				// The result of the request arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(ba, new String[]{Manifest.permission.GET_ACCOUNTS}, MY_PERMISSIONS_REQUEST_GET_ACCOUNTS);
			} else {
				mShouldResolve = true;
				mGoogleApiClient.connect();
			}
		}
	}


	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		if(requestCode==RC_SIGN_IN) {
			// A cancelled or failed resolution stops further resolving and marks the error. The
			// reconnect below then fails into the error dialog branch.
			if(responseCode != RESULT_OK) {
				mShouldResolve = false;
				mErrorGoogleSignin = true;
			}
			mIsResolving = false;
			// Reconnecting either reaches onConnected or fails again into onConnectionFailed with
			// the updated flags.
			mGoogleApiClient.connect();
		} else {
			super.onActivityResult(requestCode, responseCode, intent);
		}
	}
	

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Resolution is only tried after a click and when no resolution screen is already open.
		if(!mIsResolving && mShouldResolve) {
			if (connectionResult.hasResolution()) {
				try {
					connectionResult.startResolutionForResult(this, RC_SIGN_IN);
					mIsResolving = true;
				} catch (IntentSender.SendIntentException e) {
					// If the resolution intent cannot be sent, the connection is simply tried
					// again.
					mIsResolving = false;
					mGoogleApiClient.connect();
				}
			} else {
		    	showErrorDialog();
			}		
		} else if(mErrorGoogleSignin) {
			showErrorDialog();
			mErrorGoogleSignin = false;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// A denied or cancelled request does nothing more, and the user must click login
			// again.
			case MY_PERMISSIONS_REQUEST_GET_ACCOUNTS: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					clickedGoogleLogin(this);
				}
				return;
			}
		}
	}
	
	private void showErrorDialog() {
		showDialog(R.string.common_google_failed_title, R.string.common_google_failed_message, R.string.common_ok);
	}
	

	
	class SignInWithGoogleTask extends ChecklistAsyncTask<String, String, User> {
		boolean loggedError = false;
		@Override            
		protected void onPreExecute() {
			super.onPreExecute();
			// Any exception while showing the progress dialog is ignored, and the task continues
			// without one.
			try {
				pd = showProgressDialog(R.string.page_login_loggingIn);
			} catch(Exception ex) {}
		}
		
    	@Override
		protected User doInBackground(String... param) {
			User user = null;
			String accessToken = null;
			String username;
        	try {
        		username = Plus.AccountApi.getAccountName(mGoogleApiClient);
        		accessToken = GoogleAuthUtil.getToken(context, username, "oauth2: "+G_LOGIN_SCOPES);
           } catch (IOException transientEx) {
        	   loggedError = true;
        	   return user;
            } catch (UserRecoverableAuthException e) {
            	loggedError = true;
           	   // The consent screen is launched under RC_SIGN_IN, so its result reconnects and
           	   // runs this task again. This run still ends with no user and shows the error
           	   // dialog.
           	   startActivityForResult(e.getIntent(), RC_SIGN_IN);
           	   accessToken = null;
            } catch (GoogleAuthException authEx) {
            	// This is likely unrecoverable.
            	ChecklistLogger.event(context, "google", "failed", "GoogleAuthException:"+authEx.getMessage(), null);
            	loggedError = true;
            	return user;
            } catch (Exception ex) {
            	ChecklistLogger.event(context, "google", "failed", "Exception:"+ex.getMessage(), null);
            	loggedError = true;
           }
        	// accessToken is only set when getToken returns, so every failure path leaves user
        	// null.
        	if(accessToken!=null) {
        		UserController controller = new UserController(context);
				user = controller.googleConnect(accessToken);
        	}
		    return user;
		}
		
		@Override
		protected void onPostExecute(User user) {
			if(pd!=null && pd.isShowing()) {
				try {
					pd.dismiss();
				} catch(Exception ex) {}
 	    		pd = null;
 	    	}
			if(!isCancelled()){
				if(user!=null) {
	    			loggedIn();
	    		} else {
	    			// Failures already logged in doInBackground are not logged again, but the
	    			// error dialog is shown in every failure case.
	    			if(!loggedError) ChecklistLogger.event(context, "google", "failed", "Unknown", null);
	    			showErrorDialog();
	    		}
			}
		}
	}



}
