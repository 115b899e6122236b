/*
 * View activity that also reports each start and stop to Google Analytics through EasyTracker, as
 * the main and splash screens do.
 */
package com.pelnodor.activity;

import com.google.analytics.tracking.android.EasyTracker;
import com.dormedor.aam.activity.LIViewActivity;
import com.dormedor.aam.util.Log;

public class MSViewActivity extends LIViewActivity
{
	@Override
	protected void onStop()
	{
		super.onStop();
		// Paired with activityStart in onStart so that each visible span is tracked.
		EasyTracker.getInstance(this).activityStop(this);
		Log.d(MSViewActivity.class.getSimpleName(), "GoogleAnalyticsTracker.onActivityStop");
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		Log.d(MSViewActivity.class.getSimpleName(), "GoogleAnalyticsTracker.onActivityStart");
	}
}
