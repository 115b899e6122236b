/*
 * Keeps a launch count and the first launch time in private preferences, updates them on each
 * appLaunched call and compares them with the configured thresholds to decide whether to show the
 * rate dialog. The dialog's three buttons write back to the same preferences. Two of them set the
 * stop flag that makes appLaunched return at once, and one resets the count and start time so the
 * waiting begins again.
 */
package com.quavilio.commons.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app once it has been launched launchesUntilPrompt times and
 * daysUntilPrompt days have passed since its first launch. The counts are kept in the "apprater"
 * preferences.
 */
public class AppRater {
	private static final String PREFS_NAME = "apprater";
	private static final String DONT_SHOW_AGAIN = "dontshowagain";
	private static final String LAUNCH_COUNT = "launch_count";
	private static final String DATE_FIRST_LAUNCH = "date_firstlaunch";
	/**
	 * One day in milliseconds, 86,400,000; it is a long so that daysUntilPrompt * DAY is computed
	 * in long and does not overflow int.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private final Context context;
	private final AppRaterConfiguration configuration;

	/**
	 * The context must be an Activity, since the dialog is shown on it.
	 */
	public AppRater(Context context, AppRaterConfiguration configuration) {
		this.context = context;
		this.configuration = configuration;
	}

	/**
	 * Counts this launch, and shows the rate dialog when both thresholds are reached. Nothing is
	 * counted any more once the user rated or chose not to be asked again.
	 */
	public void appLaunched() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
			return;
		}
		long now = System.currentTimeMillis();
		long launchCount = prefs.getLong(LAUNCH_COUNT, 0) + 1;
		long firstLaunch = prefs.getLong(DATE_FIRST_LAUNCH, 0);
		// A stored 0 means no first launch was recorded yet, so this launch becomes the first.
		if (firstLaunch == 0) {
			firstLaunch = now;
		}
		prefs.edit().putLong(LAUNCH_COUNT, launchCount).putLong(DATE_FIRST_LAUNCH, firstLaunch).apply();

		// Example: with 5 launches and 3 days, the prompt comes on the first launch that is both
		// at least the fifth and at least three days after the first. A configuration left at 0
		// and 0 prompts on the very first launch. A dialog closed without a button changes
		// nothing, so it shows again on the next launch.
		if (launchCount >= configuration.launchesUntilPrompt && now >= firstLaunch + configuration.daysUntilPrompt * DAY) {
			showRateDialog(prefs);
		}
	}

	/**
	 * Rate opens the app's market page and stops asking; remind later starts counting launches and
	 * days again; don't show again stops asking.
	 */
	private void showRateDialog(final SharedPreferences prefs) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(configuration.dialogTitle);
		builder.setMessage(configuration.dialogMessage);
		builder.setPositiveButton(configuration.dialogButtonRate, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + configuration.packageName)));
			}
		});
		builder.setNeutralButton(configuration.dialogButtonRemindLater, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A count of 0 and this reset time mean the next prompt needs launchesUntilPrompt
				// further launches and daysUntilPrompt days from now.
				prefs.edit().putLong(LAUNCH_COUNT, 0).putLong(DATE_FIRST_LAUNCH, System.currentTimeMillis()).apply();
			}
		});
		builder.setNegativeButton(configuration.dialogButtonDontShowAgain, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
			}
		});
		builder.create().show();
	}

	public static class AppRaterConfiguration {
		public final String packageName;
		/** The dialog's title; the app's title unless set. */
		public String dialogTitle;
		public String dialogMessage;
		public String dialogButtonRate;
		public String dialogButtonRemindLater;
		public String dialogButtonDontShowAgain;
		public int daysUntilPrompt;
		public int launchesUntilPrompt;

		public AppRaterConfiguration(String appTitle, String packageName) {
			this.dialogTitle = appTitle;
			this.packageName = packageName;
		}
	}
}
