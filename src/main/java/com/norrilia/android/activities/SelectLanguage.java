/*
 * Lists the available languages as radio buttons, marks the user's current one, and on a tap
 * stores the choice and returns to Settings. When the stored language really changes, an
 * UpdateField command for "contact.language" is queued on SyncManager. Leaving by back or by a
 * choice both start Settings as a new activity and finish this screen.
 */
package com.norrilia.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.norrilia.android.api.SyncManager;
import com.norrilia.android.api.commands.Command;
import com.norrilia.android.api.commands.user.UpdateField;
import com.norrilia.android.base.R;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.config.Language;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.StringUtils;

import java.util.Map;

public class SelectLanguage extends BaseActivity {
	
	SelectLanguage context;	
	Toolbar toolbar;
	/**
	 * Filled from User.getLanguages only when an app config is present. Its keys are compared with
	 * the user's stored language code to decide which button starts checked.
	 */
	public Map<String, Language> languages;
	RadioGroup radioGroup;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_language);
		context = this;
		
		AppConfig appConfig = AppConfigManager.getAppConfig(this);
		if (appConfig != null) {
			languages = User.getLanguages();
		}
		
		String selectedLanguegeCode = User.getUserLanguage(context);
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setNavigationIcon(toolbar);		
		setSupportActionBar(toolbar);
		
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		getSupportActionBar().setTitle(R.string.page_language_title);
		
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);		
		// Buttons are added in the map's key order. The one whose key equals the stored code is
		// checked, and none is checked if no key matches.
		for (String key: this.languages.keySet()) {
			final Language language = languages.get(key);						
			final RadioButton radioButton = (RadioButton)getLayoutInflater().inflate(R.layout.row_language, null);
			radioButton.setText(language.getDisplay());	
			radioButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					languageSelected(language);			
				}		 
			});
			radioGroup.addView(radioButton);
			if (StringUtils.equals(selectedLanguegeCode, key)) {
				radioButton.setChecked(true);
			}
		}		
	}
	
	@Override
	public void onBackPressed() {
		goBack();
	}
	
	/**
	 * Back opens Settings as a new activity rather than just returning, then finishes this screen.
	 */
	private void goBack() {
		Intent i = new Intent(context, Settings.class);
		startActivity(i);
		finish();
		transitionBack();
	}
	
	/**
	 * setLang returns the code it stored, which is compared with the previous one. Picking the
	 * language that is already active queues nothing and just goes back to Settings.
	 */
	public void languageSelected(Language lan) {
		String oldLang = User.getUserLanguage(context);
		String newLang = User.setLang(context, lan.getCode());
		if (!StringUtils.equals(oldLang, newLang)) {
			Command command = new UpdateField("contact.language", newLang);
			SyncManager syncManager = new SyncManager(context);					
			syncManager.add(command);
		}
		goToSettingsScreen();
	}	
	
	public void goToSettingsScreen() {
		Intent i = new Intent(context, Settings.class);
		startActivity(i);
		finish();
		transitionBack();
	}
	
}
