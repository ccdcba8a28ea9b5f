/*
 * Runs a screen where the user enters an email address and asks the server to reset the password
 * for it. When the screen is opened, an address passed in by the caller fills the field. The reset
 * button checks the address with validEmail. If the address fails, an alert is shown. If it
 * passes, ResetPasswordTask calls UserController.resetPassword off the main thread while a
 * progress dialog is shown. On success, a dialog appears whose OK button closes the screen. The
 * toolbar arrow, the back key and that dialog all leave through goBack.
 */
package com.norrilia.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.norrilia.android.base.R;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.utils.StringUtils;

public class ForgotPassword extends BaseActivity implements OnClickListener {

	ForgotPassword context;
	Toolbar toolbar;
	EditText emailField;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		// The listeners, dialogs and the inner task all reach the activity through this field.
		context = this;
		// Get the Toolbar object, set it as action bar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setNavigationIcon(toolbar);
        toolbar.setNavigationOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        getSupportActionBar().setTitle(R.string.page_forgotPassword_title);
		
		emailField = (EditText)findViewById(R.id.emailField);
		emailField.setHintTextColor(getResources().getColor(R.color.text_color_gray));
    	emailField.setTextColor(Color.GRAY);
    	
    	// Callers may pass an address under the "email" extra, and only a non-empty value replaces
    	// the field's text.
    	String passEmail = (String)getIntent().getSerializableExtra("email");
    	if(!StringUtils.isEmpty(passEmail)) emailField.setText(passEmail);
    	
    	Button reset = (Button) findViewById(R.id.resetPassword);
    	reset.setOnClickListener(context);
    	
	}
	
	public void onBackPressed() {
		goBack();
    }
	
	@Override
    public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.resetPassword) {
			String email = emailField.getText().toString();
			// Only addresses that pass the local format check reach the network call.
			if(validEmail(email)) {
				new ResetPasswordTask().execute(email);
			} else {
				new AlertDialog.Builder(context)
				.setMessage(getResources().getString(R.string.errors_invalidEmail))
		  		.setNeutralButton(getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener(){
		  			public void	onClick(DialogInterface dialog, int which){
		  				dialog.dismiss();
		  			}
		  		})
	    		.create().show();
			}
		}
	}
	
	public boolean validEmail(String email) {
		boolean valid = false;
		if(email.trim().length()!=0 && email.indexOf("@")!=-1 && email.indexOf(' ')==-1)  {
		 	String[] emailParts = email.split("@");
		 	if(emailParts.length>=2 && emailParts[1].indexOf(".")!=-1) {
		 		if(emailParts.length>=2) valid= true;
		 	}
		}
		return valid;
	}
	
	/**
	 * The screen is finished before the back transition is played.
	 */
	public void goBack() {
		finish();
		transitionBack();
	}
	
	private void showSuccessDialog() {
		new AlertDialog.Builder(context)
		.setMessage(getResources().getString(R.string.page_forgotPassword_success))
  		.setNeutralButton(getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener(){
  			public void	onClick(DialogInterface dialog, int which){
  				dialog.dismiss();
  				// After a successful reset, confirming the message also closes the screen.
  				goBack();
  			}
  		})
		.create().show();
	}
	
	class ResetPasswordTask extends AsyncTask<String, String, Boolean> {
		@Override            
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is stored in the shared pd field so onPostExecute can dismiss it.
			pd = showProgressDialog(R.string.page_forgotPassword_requesting);
		}
		
		@Override
		protected Boolean doInBackground(String... param) {
			String email = param[0];
			UserController controller = new UserController(context);
			// Runs on a background thread, and its boolean result is handed to onPostExecute.
			return controller.resetPassword(email);
		}
		
		@Override
	    protected void onPostExecute(Boolean reset) {
			if(pd!=null && pd.isShowing()) {
	    		pd.dismiss();
	    		pd = null;
	    	}
	    	// A false result only dismisses the progress dialog, with no message. A cancelled task
	    	// shows nothing either.
	    	if(!isCancelled()){
	    		if(reset) showSuccessDialog();
	    	}
		}
	}
}
