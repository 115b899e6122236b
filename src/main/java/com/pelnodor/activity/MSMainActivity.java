/*
 * Main screen, which first looks up the stored user by the device's secure Android id. If there is
 * no user, it opens the login view and finishes. If there is a user and the launch intent carries
 * a diseaseId extra, it opens that disease's test. It also reports start and stop to analytics,
 * builds custom tab views and counts launches for the rate prompt. The database helper opened in
 * onCreate is closed in onDestroy.
 */
package com.pelnodor.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnodor.MSApplication;
import com.pelnodor.R;
import com.pelnodor.db.MSOpenHelper;
import com.pelnodor.db.UserManager;
import com.pelnodor.model.User;
import com.quavilio.commons.db.DBManager;
import com.quavilio.commons.util.AppRater;
import com.quavilio.commons.util.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.dormedor.aam.activity.LIMainActivity;
import com.dormedor.aam.services.manager.LIViewManager;
import com.dormedor.aam.util.Log;

public class MSMainActivity extends LIMainActivity
{

	private static final String CLASSTAG = MSMainActivity.class.getSimpleName();

	private MSOpenHelper openHelper;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if(openHelper == null)
		{
			openHelper = new MSOpenHelper(this);
		}

		final UserManager um = new UserManager(openHelper);

		// The user record is keyed by the secure Android id, the same key the splash screen's
		// lookup uses.
		um.find(Utils.getSecureAndroidId(this), new DBManager.DBFindCallbacks<User>()
		{
			@Override
			public void dataFound(User item)
			{
				if(item == null)
				{
					/* Show login */
					Intent i = LIViewManager.getView(MSMainActivity.this, MSApplication.LOGIN_USER_VIEW);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					// Finishing here means back from the login view cannot return to this screen
					// while no user exists.
					finish();
				}
				else
				{
					/* If the intent carries a disease id, open its test */
					if(getIntent() != null && getIntent().getExtras() != null
							&& getIntent().getExtras().get("diseaseId") != null)
					{
						// The extra is checked with get before getInt because getInt gives 0 for a
						// missing key, which would open the SPASTICITY test.
						int diseaseId = getIntent().getExtras().getInt("diseaseId");
						// The extra is removed so that a later read of this same intent does not
						// open the test a second time.
						getIntent().removeExtra("diseaseId");
						Intent i = LIViewManager.getView(MSMainActivity.this, "DiseaseTestView");
						i.putExtra(MSApplication.DISEASE_SELECTED, diseaseId);
						startActivity(i);
					}
				}
			}
		});

		// Runs right after find is called, whether or not a user exists.
		onLoadAppRater(savedInstanceState);
	}

	@Override
	public void onDestroy()
	{
		if(openHelper != null)
		{
			openHelper.close();
		}

		super.onDestroy();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		Log.d(MSMainActivity.class.getSimpleName(), "GoogleAnalyticsTracker.onActivityStart");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		Log.d(MSMainActivity.class.getSimpleName(), "GoogleAnalyticsTracker.onActivityStop");
	}

	@Override
	protected View createTabView(Context context, String text, int size, Typeface typeface, Drawable icon)
	{
		View view = LayoutInflater.from(context).inflate(R.layout.li_tab_item, null);
		ImageView image = (ImageView) view.findViewById(R.id.tab_image);
		TextView textView = (TextView) view.findViewById(R.id.tab_text);
		// Each part is filled only if the layout has it; a size of 0 or less keeps the layout's
		// text size, and a null typeface keeps its font.
		if(image != null)
		{
			image.setImageDrawable(icon);
		}
		if(textView != null)
		{
			textView.setText(text);
			textView.setTextColor(getResources().getColorStateList(R.drawable.tab_text_color));
			if(size > 0)
			{
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
			}
			if(typeface != null)
			{
				textView.setTypeface(typeface);
			}
		}

		return view;
	}

	private void onLoadAppRater(Bundle savedInstanceState)
	{
		/* App Rater */
		AppRater.AppRaterConfiguration appRaterConfiguration = new AppRater.AppRaterConfiguration(getString(R.string.app_name),
				getApplicationContext().getPackageName());
		appRaterConfiguration.dialogTitle = getString(R.string.app_rater_title);
		appRaterConfiguration.dialogMessage = getString(R.string.app_rater_message);
		appRaterConfiguration.dialogButtonRate = getString(R.string.app_rater_rate);
		appRaterConfiguration.dialogButtonRemindLater = getString(R.string.rate_button_reminder_later);
		appRaterConfiguration.dialogButtonDontShowAgain = getString(R.string.rate_button_dont_show_again);
		// The rate prompt may show after 7 days and 3 launches, and appLaunched counts this
		// onCreate as one launch.
		appRaterConfiguration.daysUntilPrompt = 7;
		appRaterConfiguration.launchesUntilPrompt = 3;
		final AppRater appRater = new AppRater(this, appRaterConfiguration);
		appRater.appLaunched();
	}
}
