/*
 * Drives the app under Robolectric the way a user and the web service would. Tests start the
 * WebServiceStub server, optionally with an account and a stored user row, then launch activities
 * from the Intents the app starts. In between, tests repeatedly turn the main looper with
 * waitUntil until the app's background work has answered. The other helpers post forms to the stub
 * as another phone would, and read back dialogs, the stored user and medication, alarms and
 * notifications. Nearly every helper reaches the app's state through the shared Robolectric
 * application and its main looper, so each one expects the previous step's posted work to have
 * run.
 */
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

	/**
	 * One id ties everything together: it is the device's secure ANDROID_ID, the id of the stored
	 * user row, the phoneid of every form posted here, and the key that storedUser looks up.
	 */
	public static final String PHONE_ID = "a1b2c3d4e5f60718";

	private AppTestSupport() {
	}

	/** Starts the web-service stand-in and gives the device the secure id a phone has. */
	public static void startServer() {
		// The id is written before the stub starts, so any code that runs afterwards reads
		// PHONE_ID as the device's secure id.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, PHONE_ID);
		try {
			WebServiceStub.start();
		} catch (IOException e) {
			// The IOException from starting the stub is rethrown unchecked, so callers need no
			// throws clause.
			throw new IllegalStateException(e);
		}
	}

	/** Turns the main looper (and its clock) until the condition holds. */
	public static void waitUntil(BooleanSupplier condition) {
		// The deadline is 15 seconds of wall-clock time. The condition is checked first, so one
		// that already holds returns without turning the looper at all.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Each round moves the looper's clock 100 ms ahead and runs whatever falls due, then
			// sleeps 20 ms of real time so background threads can finish. For example, a task
			// posted with a 250 ms delay runs in the third round.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// The interrupt flag is set again instead of being swallowed, and polling goes on
				// until the condition holds or the deadline passes.
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Waits for the next activity the app starts and returns its Intent. */
	public static Intent nextStartedActivity() {
		// A one-element array is used because the lambda cannot assign a local variable.
		final Intent[] next = new Intent[1];
		// getNextStartedActivity takes the Intent off the shadow's queue, so each call returns the
		// next activity started, never one seen before.
		waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Starts the activity an Intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static Activity launch(Intent intent) {
		try {
			// The Intent must name an explicit component, because its class name is loaded
			// reflectively.
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// setup() takes the activity through create, start and resume, and the idle()
			// afterwards runs whatever those callbacks posted.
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
		// Only the Intent that the splash starts is used; the splash's own controller is dropped.
		Robolectric.buildActivity(com.pelnodor.activity.MSSplashActivity.class).setup();
		return launch(nextStartedActivity());
	}

	/**
	 * Starts the stand-in with an account for this phone (registered by a plain POST, as the
	 * register screen sends it) and stores its user row, as after a login. A stand-in left running
	 * by an earlier test is dropped first.
	 */
	public static com.pelnodor.model.User startServerWithUser() {
		// Stopping first means the account is registered on a freshly started stub.
		WebServiceStub.stop();
		startServer();
		serverAccount(PHONE_ID, "ana", "secret");
		com.pelnodor.model.User user = new com.pelnodor.model.User();
		user.setId(PHONE_ID);
		user.setUserName("ana");
		user.setPassword("secret");
		com.pelnodor.db.MSOpenHelper helper = new com.pelnodor.db.MSOpenHelper(RuntimeEnvironment.getApplication());
		// The row is written straight through MSOpenHelper from getContentValues, so it does not
		// go through UserManager. Its id is PHONE_ID, which is the same value storedUser later
		// finds.
		helper.getWritableDatabase().insert("user", null, user.getContentValues());
		helper.close();
		return user;
	}

	/** Tells the media shadow about every media, so the screens' beep (MediaPlayer.create) plays. */
	public static void knowMedia() {
		// Every data source gets the same MediaInfo, so MediaPlayer.create can prepare any sound
		// the screens ask for.
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0));
	}

	/** Presses a button of the latest dialog and lets the app react. */
	public static void clickDialog(int button) {
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The latest dialog's title, or null when none has been shown. */
	public static String dialogTitle() {
		android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a missing title into the text "null", so null is returned only when
		// no dialog has been shown.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
	}

	/** Types text into a field of the latest dialog. */
	public static void typeInDialog(int id, String text) {
		((android.widget.TextView) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().findViewById(id)).setText(text);
	}

	public static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The user row stored for this device, or null. */
	public static com.pelnodor.model.User storedUser() {
		com.pelnodor.db.MSOpenHelper helper = new com.pelnodor.db.MSOpenHelper(RuntimeEnvironment.getApplication());
		try {
			return new com.pelnodor.db.UserManager(helper).find(PHONE_ID);
		} finally {
			helper.close();
		}
	}

	/** Posts form parameters (name, value, ...) to a path of the stand-in, as another phone would, and returns its answer. */
	public static String post(String path, String... nameValues) {
		try {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i < nameValues.length; i += 2) {
				// The arguments are read as name and value pairs. Only the values are URL-encoded.
				// For example, ("a", "x y", "b", "1") gives a=x+y&b=1. An odd number of arguments
				// fails with an index error on the last name.
				form.append(i > 0 ? "&" : "").append(nameValues[i]).append('=').append(java.net.URLEncoder.encode(nameValues[i + 1], "UTF-8"));
			}
			// setDoOutput makes the request a POST to the path under MSApplication.DOMAIN.
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(MSApplication.DOMAIN + path).openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(form.toString().getBytes("UTF-8"));
			// An error status makes getInputStream throw an IOException, which is rethrown as
			// IllegalStateException.
			return new String(c.getInputStream().readAllBytes(), "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Makes an account on the stand-in as the given phone registers it (answer "Madrid"); returns its restoration key. */
	public static String serverAccount(String phone, String name, String password) {
		// The token is built by concatenating the password, "1", MSApplication.SECRET_KEY and the
		// phone id. Its "1" is the same value as the tsp field sent alongside it.
		String json = post("/account/register", "username", name, "force", "false", "phoneid", phone, "password", password, "born_year", "1970",
				"country", "SPA", "gender", "f", "ms_year", "2015", "question_id", "2", "answer", "Madrid", "tsp", "1",
				"token", password + "1" + MSApplication.SECRET_KEY + phone, "push_id", "", "os", "android");
		// The regex replaces the whole answer with the value captured after "recovery". For
		// example, {"ok":1,"recovery":"K9"} becomes K9. An answer without that key is returned
		// unchanged.
		return json.replaceAll(".*\"recovery\":\"([^\"]*)\".*", "$1");
	}

	/** Presses the login screen's button and fills the login dialog. */
	public static void logIn(Activity loginScreen, String name, String password) {
		// The order matters: the button has to show the dialog before the fields of the latest
		// dialog can be filled and confirmed.
		loginScreen.findViewById(R.id.login_btn).performClick();
		typeInDialog(R.id.username_field, name);
		typeInDialog(R.id.password_field, password);
		clickDialog(android.app.AlertDialog.BUTTON_POSITIVE);
	}

	/** Adds a medication to the stand-in's account of a phone, as that phone would. */
	public static void serverMedication(String phone, String name, String password, String medication) {
		post("/medication/set", "username", name, "phoneid", phone, "medication_code", "7", "name", medication, "dose", "10 mg",
				"from", "2026-01-01", "to", "2026-12-31", "tsp", "1", "token", password + "1" + MSApplication.SECRET_KEY + phone, "os", "android");
	}

	/** The name of the first medication stored on the device, or null. */
	public static String storedMedication() {
		com.pelnodor.db.MSOpenHelper helper = new com.pelnodor.db.MSOpenHelper(RuntimeEnvironment.getApplication());
		// The cursor is closed by try-with-resources before the finally block closes the helper.
		// moveToFirst gives null when the table is empty.
		try (android.database.Cursor cursor = com.quavilio.commons.db.DBManager.select(helper, com.pelnodor.db.MSOpenHelper.MEDICATION_TABLE_NAME, null, null)) {
			return cursor.moveToFirst() ? new com.pelnodor.model.Medication(cursor).getName() : null;
		} finally {
			helper.close();
		}
	}

	/** Stores a finished test's result for this phone's account on the stand-in, as the app posts it. */
	public static void serverResult(String testCode, String result) {
		// The fixed name, and the "secret" in the token, match the account that
		// startServerWithUser registers.
		post("/test/results", "username", "ana", "phoneid", PHONE_ID, "test_code", testCode, "finished", "1", "results[]", result,
				"tsp", "1", "token", "secret1" + MSApplication.SECRET_KEY + PHONE_ID, "os", "android");
	}

	/** The stand-in's answer listing the medications of this phone's account. */
	public static String serverMedications(String name, String password) {
		return post("/medication/list", "username", name, "phoneid", PHONE_ID, "tsp", "1",
				"token", password + "1" + MSApplication.SECRET_KEY + PHONE_ID, "os", "android");
	}

	/** Shows the main activity's tab of the view and returns its fragment. */
	public static android.support.v4.app.Fragment openTab(android.support.v4.app.FragmentActivity main, String view) {
		// The first child of the content view is taken to be the FragmentTabHost. The view name
		// serves both as the tab tag and as the fragment's tag.
		android.view.ViewGroup content = (android.view.ViewGroup) main.findViewById(android.R.id.content);
		((android.support.v4.app.FragmentTabHost) content.getChildAt(0)).setCurrentTabByTag(view);
		shadowOf(Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentByTag(view);
	}

	/** The dialog showing once the app has shown one. */
	public static android.app.AlertDialog dialog() {
		// The idle runs first, so a dialog shown by work already posted is counted. The latest
		// showing dialog is returned, even if it was opened earlier.
		shadowOf(Looper.getMainLooper()).idle();
		waitUntil(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null && org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Fires the next alarm, runs the service its Intent names and returns the notification then showing, if any. */
	@SuppressWarnings("unchecked")
	public static android.app.Notification fireNextAlarm() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// An alarm must already be scheduled. Its PendingIntent is expected to start a service,
		// which is read next.
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		Intent started = shadowOf(app).getNextStartedService();
		try {
			// handleIntent runs the IntentService's work on the test thread, so any notification
			// is posted by the time the next line reads it.
			Robolectric.buildIntentService((Class<? extends android.app.IntentService>) Class.forName(started.getComponent().getClassName()), started).create().handleIntent();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		java.util.List<android.app.Notification> posted = shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Only the first posted notification is returned, or null if nothing was posted.
		return posted.isEmpty() ? null : posted.get(0);
	}

	/** A reboot: every alarm is lost, then BOOT_COMPLETED is broadcast. */
	public static void reboot() {
		android.app.AlarmManager manager = (android.app.AlarmManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE);
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			// Each alarm is cancelled by its PendingIntent, so nothing that was scheduled before
			// the broadcast survives it.
			manager.cancel(alarm.operation);
		}
		// The broadcast is sent only after the alarms are cleared, so its receivers start from no
		// alarms; the idle lets them run.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The alarms the app has set. */
	public static org.robolectric.shadows.ShadowAlarmManager alarms() {
		return shadowOf((android.app.AlarmManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE));
	}

	/** Selects the position in the dialog's spinner. */
	public static void select(android.app.AlertDialog dialog, int spinner, int position) {
		((android.widget.Spinner) dialog.findViewById(spinner)).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Touches the dialog's date field and sets the date (month from 0) in the picker it opens. */
	public static void pickDate(android.app.AlertDialog dialog, int field, int year, int month, int day) {
		// A single ACTION_UP touch on the field is what opens the picker. dialog() then returns
		// the picker, because it is now the latest alert dialog.
		dialog.findViewById(field).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
		android.app.DatePickerDialog picker = (android.app.DatePickerDialog) dialog();
		picker.updateDate(year, month, day);
		picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs a manager call and waits for its callback on the main thread. */
	@SuppressWarnings("unchecked")
	public static <T> T await(java.util.function.Consumer<java.util.function.Consumer<T>> call) {
		// A private sentinel separates "not called yet" from a callback that delivered null. For
		// example, cb.accept(null) sets box[0] to null, which differs from none, so await returns
		// null.
		Object none = new Object();
		Object[] box = { none };
		call.accept(value -> box[0] = value);
		waitUntil(() -> box[0] != none);
		return (T) box[0];
	}
}
