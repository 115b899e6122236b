/*
 * Starts the application: applies the saved language, loads the view configuration and installs
 * the analytics handler. The language goes first, so later string lookups see it. The
 * configuration must load before its analytics handler name is read, and the handler is set before
 * any screen tracks itself.
 */
package com.dormedor.aam;

import android.app.Application;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.dormedor.aam.analysis.ILIAnalyticsManager;
import com.dormedor.aam.analysis.LIAnalyticsManager;
import com.dormedor.aam.services.manager.LIViewManager;
import com.dormedor.aam.util.LIUtils;

import java.util.Locale;

/**
 * Application of the LI framework: applies the language saved by the preferences, reads the view
 * configuration and registers its analytics handler.
 */
public class LIApplication extends Application {

	/** Default shared preference holding the chosen language code. */
	public static final String PREFS_LANGUAGE = "li_language";

	private Locale locale;

	@Override
	public void onCreate() {
		super.onCreate();

		// Without a saved language the default is null, which takes the else branch and keeps the
		// device locale.
		String language = PreferenceManager.getDefaultSharedPreferences(this).getString(PREFS_LANGUAGE, null);
		if (LIUtils.hasValue(language)) {
			locale = new Locale(language);
			Locale.setDefault(locale);
			// Copies the current configuration so only the locale changes before it is applied to
			// the resources.
			Configuration configuration = new Configuration(getResources().getConfiguration());
			configuration.locale = locale;
			getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
		} else {
			locale = Locale.getDefault();
		}

		LIViewManager.loadConfiguration(this);

		String analyticsHandler = LIViewManager.getAnalyticsHandler();
		if (analyticsHandler != null) {
			try {
				// The named class is loaded and made with its no-argument constructor, and must
				// implement ILIAnalyticsManager; any failure, including a failed cast, stops
				// startup with the class name in the message.
				LIAnalyticsManager.getInstance().setAnalyticsHandler(
						(ILIAnalyticsManager) Class.forName(analyticsHandler).newInstance());
			} catch (Exception e) {
				throw new IllegalStateException("analytics handler " + analyticsHandler, e);
			}
		}
	}

	/**
	 * The language the application shows.
	 */
	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}
}
