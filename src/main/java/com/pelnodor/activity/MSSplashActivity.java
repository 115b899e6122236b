/*
 * Splash screen that chooses between the main screen and the login view. Its startMainActivity
 * override looks up the stored user by the secure Android id, keeps it in the user field, then
 * starts push registration. The GCM listener routes on that field. After a successful registration
 * it first posts the device's language, Android id and push id to SET_DEVICE. The database helper
 * is closed in onDestroy.
 */
package com.pelnodor.activity;

import android.content.Intent;
import android.os.Bundle;

import com.pelnodor.MSApplication;
import com.pelnodor.db.MSOpenHelper;
import com.pelnodor.db.UserManager;
import com.pelnodor.model.User;
import com.quavilio.commons.db.DBManager;
import com.quavilio.commons.gcm.GCMManager;
import com.quavilio.commons.task.HttpDataTask;
import com.quavilio.commons.util.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.dormedor.aam.activity.LISplashActivity;
import com.dormedor.aam.services.manager.LIViewManager;
import com.dormedor.aam.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MSSplashActivity extends LISplashActivity
{

	private static final String CLASSTAG = MSSplashActivity.class.getSimpleName();

	private MSOpenHelper openHelper;

	private User user;

	private GCMManager gcmManager;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if(openHelper == null)
		{
			openHelper = new MSOpenHelper(this);
		}

		if(gcmManager == null)
		{
			gcmManager = new GCMManager(MSSplashActivity.this);
			gcmManager.setOnGCMRegisterListener(new GCMManager.OnGCMRegisterListener()
			{

				@Override
				public void onGooglePlayServicesNotSupported()
				{
					// Without Google Play services the app closes instead of opening any screen.
					finish();
				}

				@Override
				public void onDeviceRegistered(String regid)
				{
					/* Send registration id to server */
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("lang", ((MSApplication) getApplication()).getLocale()
							.getLanguage()));
					params.add(new BasicNameValuePair("phoneid", Utils.getSecureAndroidId(MSSplashActivity.this)));
					params.add(new BasicNameValuePair("push_id", regid));
					params.add(new BasicNameValuePair("os", "android"));

					HttpDataTask<Void> httpDataTask = new HttpDataTask<Void>(MSSplashActivity.this);
					httpDataTask.getHttpDataParams().httpMethod = "POST";
					httpDataTask.getHttpDataParams().httpParams = params;
					httpDataTask.setCacheEnabled(false);
					httpDataTask.setSource(MSApplication.SET_DEVICE, null);
					httpDataTask.execute();

					if(user != null)
					{
						// super.startMainActivity runs the base class's behaviour; calling
						// startMainActivity here would re-enter this override and repeat the
						// lookup and registration.
						MSSplashActivity.super.startMainActivity();
					}
					else
					{
						Intent i = LIViewManager.getView(MSSplashActivity.this, MSApplication.LOGIN_USER_VIEW);
						startActivity(i);
						finish();
					}
				}

				@Override
				public void onDeviceNotRegistered(String ex)
				{
					/* Without a push id the app still opens; the device is registered on a later launch */
					if(user != null)
					{
						// Same routing as after a successful registration, but without the
						// SET_DEVICE post.
						MSSplashActivity.super.startMainActivity();
					}
					else
					{
						startActivity(LIViewManager.getView(MSSplashActivity.this, MSApplication.LOGIN_USER_VIEW));
						finish();
					}
				}
			});
		}

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		/* Check if GooglePlayServices is installed */
		Utils.checkPlayServices(this);
	}

	@Override
	protected void startMainActivity()
	{

		final UserManager um = new UserManager(openHelper);

		um.find(Utils.getSecureAndroidId(this), new DBManager.DBFindCallbacks<User>()
		{
			@Override
			public void dataFound(User item)
			{
				// The user must be stored before registration starts, because every listener
				// callback routes on this field.
				user = item;
				gcmManager.registerPlayServices(MSApplication.SENDER_ID);
			}
		});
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
	protected void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		Log.d(MSSplashActivity.class.getSimpleName(), "GoogleAnalyticsTracker.onActivityStop");
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		Log.d(MSSplashActivity.class.getSimpleName(), "GoogleAnalyticsTracker.onActivityStart");
	}
}
