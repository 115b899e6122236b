/*
 * Application class that holds the app's shared constants and a few helpers the activities use:
 * server endpoints, preference keys, disease and status codes, and font dimension ids. Server
 * requests are signed by pairing getTimeStamp with getRequestToken, as trackView does before it
 * posts a page view. applyFontSize adds a per-user font offset from MSSettings to a dimension
 * resource. isFirstTime and setFirstTime share one default-preferences flag.
 */
package com.pelnodor;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.util.Xml;
import android.view.View;
import android.widget.TextView;

import com.pelnodor.activity.preferences.MSSettings;
import com.pelnodor.model.User;
import com.quavilio.commons.task.DataTask;
import com.quavilio.commons.task.HttpDataTask;
import com.quavilio.commons.util.Utils;
import com.dormedor.aam.LIApplication;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MSApplication extends LIApplication
{

	private static final Logger LOG = LoggerFactory.getLogger(MSApplication.class);

	public static final Uri URI_TERMS_AND_CONDITIONS_EN = Uri.parse("http://www.health-portal.example/");

	public static final Uri URI_TERMS_AND_CONDITIONS_ES = Uri.parse("http://www.health-portal-es.example/");

	public static final Uri EME_URL = Uri.parse("http://www.disease-info.example/");

	public static final String FIRST_TIME_PREFS = "ms_firstTime_preference";

	public static final String DISEASE_SELECTED = "diseaseSelected";

	public static final String DISEASE_OPTION_SELECTED = "diseaseOptionSelected";

	public static final String REGISTER_USER_VIEW = "RegisterUserView";

	public static final String LOGIN_USER_VIEW = "LoginUserView";

	/**
	 * TRACK_VIEW and SET_DEVICE are built by joining onto this value, while REPORT_SEND_URL and
	 * UPDATE_USER_URL hold the literal "{DOMAIN}" text instead.
	 */
	public final static String DOMAIN = "http://www.health-portal.example/ms";

	public static final String REPORT_SEND_URL = "{DOMAIN}/test/send";

	public static final String UPDATE_USER_URL = "{DOMAIN}/account/update";

	public static final String TRACK_VIEW = DOMAIN + "/view";

	public static final String SET_DEVICE = DOMAIN + "/device/set";

	/**
	 * getRequestToken puts this value inside every token, so changing it changes every token sent.
	 */
	public final static String SECRET_KEY = "SECRET_KEY_PLACEHOLDER";

	public static final String SENDER_ID = "GCM_SENDER_ID_PLACEHOLDER";

	/* Disease related codes */
	public final static int SPASTICITY = 0;

	public final static int PAIN = 1;

	public final static int SLEEP = 2;

	public final static int BLADDER = 3;

	public final static int SPASMS = 4;

	public final static int WALKING = 5;

	public final static int SUPPORT = 6;

	/* Constants */
	public static final int FREQUENCY_0 = 0;

	public static final int FREQUENCY_1 = 1;

	public static final int FREQUENCY_2 = 2;

	public static final int FREQUENCY_3 = 3;

	public static final int RESULTS = 22;

	public static final int TEST = 21;

	public static final int INFO = 20;

	public static final int NO_DATA_ERROR = 24;

	public static final int CREDENTIALS_ERROR = 55;

	public static final int PHONE_ID_EXISTS_ERROR = 33;

	public static final int UNKNOW_PHONE_ERROR = 44;

	/* Font size dimensions */
	public static final int FOUNT_SIZE_TYPE_1 = R.dimen.font_size_type_1;

	public static final int FOUNT_SIZE_TYPE_2 = R.dimen.font_size_type_2;

	public static final int FOUNT_SIZE_TYPE_3 = R.dimen.font_size_type_3;

	public static final int FOUNT_SIZE_TYPE_4 = R.dimen.font_size_type_4;

	public static final int FOUNT_SIZE_TYPE_5 = R.dimen.font_size_type_5;

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Only a TextView is resized; any other view is left unchanged.
	 */
	public void applyFontSize(View view, int fontId)
	{
		if(view instanceof TextView)
		{
			applyFontSize((TextView) view, fontId);
		}
	}

	public void applyFontSize(TextView tv, int fontId)
	{
		Context context = getApplicationContext();
		// The size is the dimension's pixel size plus the user's offset, e.g. a 14 px dimension
		// with an offset of 2 gives 16 px; COMPLEX_UNIT_PX stops the sum being scaled again.
		int typeSize = getResources().getDimensionPixelSize(fontId);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, MSSettings.getFontSize(context) + typeSize);
	}

	public String getTimeStamp()
	{
		// Seconds since the epoch as a decimal string; integer division drops the milliseconds,
		// e.g. 1234567 ms gives "1234".
		return Integer.toString((int) (new Date().getTime() / 1000));
	}

	public String getRequestToken(User user, String timeStamp)
	{
		// The token is a plain join of password, timestamp, SECRET_KEY and user id, in that order,
		// so the same timestamp must also be sent as tsp, as trackView does.
		return user.getPassword() + timeStamp + SECRET_KEY + user.getId();
	}

	/**
	 * Any code outside 0 to 6 returns an empty string, e.g. 3 gives "bladder" and 9 gives "".
	 */
	public String getDiseaseCode(int diseaseCode)
	{
		String diseaseCodeString = "";
		if(diseaseCode == SPASTICITY)
		{
			diseaseCodeString = "spasticity";
		}
		else if(diseaseCode == PAIN)
		{
			diseaseCodeString = "pain";
		}
		else if(diseaseCode == SLEEP)
		{
			diseaseCodeString = "sleep";
		}
		else if(diseaseCode == BLADDER)
		{
			diseaseCodeString = "bladder";
		}
		else if(diseaseCode == SPASMS)
		{
			diseaseCodeString = "spasms";
		}
		else if(diseaseCode == WALKING)
		{
			diseaseCodeString = "walking";
		}
		else if(diseaseCode == SUPPORT)
		{
			diseaseCodeString = "support";
		}
		return diseaseCodeString;
	}

	public boolean isFirstTime(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true when the flag was never written, so a fresh install counts as the first
		// time.
		return settings.getBoolean(FIRST_TIME_PREFS, true);
	}

	public void setFirstTime(Context context, boolean firstTime)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = settings.edit();
		edit.putBoolean(FIRST_TIME_PREFS, firstTime);
		// commit writes synchronously, so a read right after this call sees the new value.
		edit.commit();
	}

	public void trackView(final User user, final String viewTag)
	{
		// Does nothing when either argument is null, because the token needs the user's password
		// and id.
		if(viewTag != null && user != null)
		{

			LOG.debug("page -> " + viewTag);

			// The timestamp is taken once and used for both the tsp parameter and the token.
			final String ts = getTimeStamp();
			final String token = getRequestToken(user, ts);

			final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("username", user.getUserName()));
			params.add(new BasicNameValuePair("phoneid", user.getId()));
			params.add(new BasicNameValuePair("page", viewTag));
			params.add(new BasicNameValuePair("tsp", ts));
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("os", "android"));

			HttpDataTask<Void> httpDataTask = new HttpDataTask<Void>(this);
			// Caching is off so that every page view makes its own request.
			httpDataTask.setCacheEnabled(false);
			httpDataTask.getHttpDataParams().httpMethod = "POST";
			httpDataTask.getHttpDataParams().httpParams = params;
			httpDataTask.setSource(TRACK_VIEW, new HttpDataTask.DataTaskParser<Void>()
			{
				@Override
				public Void onDataParser(DataTask<Void> task, InputStream is, Xml.Encoding encoding)
				{
					// The response body is read and thrown away; the request is made only for its
					// effect, so the parser returns no value.
					Utils.readInputStream(is);
					return null;
				}
			});
			httpDataTask.execute();
		}
	}

}
