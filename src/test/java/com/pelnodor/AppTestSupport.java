package com.pelnodor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.pelnodor.stub.WebServiceStub;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app under Robolectric as a user would: the web-service stand-in, the main looper turned
 * until the app's background work has come back, and the activities it starts.
 */
public final class AppTestSupport {

	public static final String PHONE_ID = "a1b2c3d4e5f60718";

	private AppTestSupport() {
	}

	/** Starts the web-service stand-in and gives the device the secure id a phone has. */
	public static void startServer() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, PHONE_ID);
		try {
			WebServiceStub.start();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Turns the main looper (and its clock) until the condition holds. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Waits for the next activity the app starts and returns its Intent. */
	public static Intent nextStartedActivity() {
		final Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Starts the activity an Intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static Activity launch(Intent intent) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Launches the splash and follows it to the screen it ends on. */
	public static Activity startApp() {
		startServer();
		Robolectric.buildActivity(com.pelnodor.activity.MSSplashActivity.class).setup();
		return launch(nextStartedActivity());
	}

	/** Posts a form to a path of the stand-in as this phone, with the token of password "pw"; returns the answer. */
	public static String post(String path, String form) {
		try {
			String tsp = Long.toString(System.currentTimeMillis() / 1000);
			String body = form + "&phoneid=" + PHONE_ID + "&tsp=" + tsp + "&token=" + java.net.URLEncoder.encode("pw" + tsp + MSApplication.SECRET_KEY + PHONE_ID, "UTF-8");
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(MSApplication.DOMAIN + path).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(body.getBytes("UTF-8"));
			return new String(c.getInputStream().readAllBytes(), "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A signed-in device: the stand-in and an account "ana"/"pw" for this phone, and its user row. */
	public static void signIn() {
		startServer();
		post("/account/register", "username=ana&password=pw&force=false&born_year=1980&ms_year=2005&country=SPA&gender=f&question_id=1&answer=cat&push_id=x");
		com.pelnodor.model.User user = new com.pelnodor.model.User();
		user.setId(PHONE_ID);
		user.setUserName("ana");
		user.setPassword("pw");
		com.pelnodor.db.MSOpenHelper oh = new com.pelnodor.db.MSOpenHelper(RuntimeEnvironment.getApplication());
		await(cb -> new com.pelnodor.db.UserManager(oh).save(user, cb::accept));
		oh.close();
	}

	/** Shows the main activity's tab of the view and returns its fragment. */
	public static android.support.v4.app.Fragment openTab(android.support.v4.app.FragmentActivity main, String view) {
		android.view.ViewGroup content = (android.view.ViewGroup) main.findViewById(android.R.id.content);
		((android.support.v4.app.FragmentTabHost) content.getChildAt(0)).setCurrentTabByTag(view);
		shadowOf(Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentByTag(view);
	}

	/** The dialog showing once the app has shown one. */
	public static android.app.AlertDialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		waitUntil(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null && org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Fires the next alarm, runs the service it starts and returns the notification then showing, if any. */
	public static android.app.Notification fireNextAlarm(Class<? extends android.app.IntentService> service) {
		android.app.Application app = RuntimeEnvironment.getApplication();
		org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Robolectric.buildIntentService(service, shadowOf(app).getNextStartedService()).create().handleIntent();
		java.util.List<android.app.Notification> posted = shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
		return posted.isEmpty() ? null : posted.get(0);
	}

	/** Selects the position in the dialog's spinner. */
	public static void select(android.app.AlertDialog dialog, int spinner, int position) {
		((android.widget.Spinner) dialog.findViewById(spinner)).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Touches the dialog's date field and sets the date (month from 0) in the picker it opens. */
	public static void pickDate(android.app.AlertDialog dialog, int field, int year, int month, int day) {
		dialog.findViewById(field).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
		android.app.DatePickerDialog picker = (android.app.DatePickerDialog) dialog();
		picker.updateDate(year, month, day);
		picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs a manager call and waits for its callback on the main thread. */
	@SuppressWarnings("unchecked")
	public static <T> T await(java.util.function.Consumer<java.util.function.Consumer<T>> call) {
		Object none = new Object();
		Object[] box = { none };
		call.accept(value -> box[0] = value);
		waitUntil(() -> box[0] != none);
		return (T) box[0];
	}
}
