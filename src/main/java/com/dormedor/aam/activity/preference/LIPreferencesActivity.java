package com.dormedor.aam.activity.preference;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.dormedor.aam.LIApplication;

/**
 * Preference screen loaded from getResource(). When a change asks for it (restart set), going back
 * restarts the application instead.
 */
public class LIPreferencesActivity extends PreferenceActivity {

	/** Set when a change needs the application restarted on leaving the screen. */
	protected boolean restart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int resource = getResource();
		if (resource != 0) {
			addPreferencesFromResource(resource);
		}
		preferences();
	}

	/**
	 * The preferences XML resource, 0 for none.
	 */
	protected int getResource() {
		return 0;
	}

	/**
	 * Called once the preferences are loaded, for the subclass to bind them.
	 */
	protected void preferences() {
	}

	/**
	 * Binds a language preference, for screens that have one.
	 */
	protected void languagePreferences() {
	}

	@Override
	public void onBackPressed() {
		if (restart) {
			restartActivity();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Starts the application again from its launch activity, clearing its task.
	 */
	protected void restartActivity() {
		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * Saves the language LIApplication applies when the application starts.
	 */
	protected void setLanguage(Context context, String language) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(LIApplication.PREFS_LANGUAGE, language)
				.commit();
	}
}
