/*
 * Shows the splash layout, then after a fixed delay replaces itself with the main activity.
 */
package com.dormedor.aam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.dormedor.aam.R;
import com.dormedor.aam.services.manager.LIViewManager;

/**
 * Shows the splash, then calls startMainActivity() once SPLASH_TIME has passed.
 */
public class LISplashActivity extends FragmentActivity {

	/**
	 * In milliseconds: 1500 is one and a half seconds.
	 */
	private static final long SPLASH_TIME = 1500L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.li_splash);
		// A Handler made here is bound to the main thread, so startMainActivity runs there.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startMainActivity();
			}
		}, SPLASH_TIME);
	}

	/**
	 * Opens the main activity in place of the splash.
	 */
	protected void startMainActivity() {
		startActivity(LIViewManager.getMainActivityView(this));
		// Finishing keeps the splash out of the back stack, so back does not return to it.
		finish();
	}
}
