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

	/** Registers an account on the stand-in for this device and stores its user row, as a finished registration leaves them. */
	public static com.pelnodor.model.User signUp() {
		startServer();
		// The app beeps on every navigation: the media shadow must know the sound.
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(200, 0));
		post("/account/register", "username=ana&password=pw1&force=false&born_year=1980&ms_year=2005&country=SPA&gender=f&question_id=1&answer=rex&push_id=p");
		com.pelnodor.model.User user = new com.pelnodor.model.User();
		user.setId(PHONE_ID);
		user.setUserName("ana");
		user.setPassword("pw1");
		boolean[] saved = new boolean[1];
		com.pelnodor.db.MSOpenHelper db = new com.pelnodor.db.MSOpenHelper(RuntimeEnvironment.getApplication());
		new com.pelnodor.db.UserManager(db).save(user, u -> saved[0] = true);
		waitUntil(() -> saved[0]);
		db.close();
		return user;
	}

	/** POSTs a form to the service as the app does for the signed-up user (phoneid, os, tsp and its token added). */
	public static void post(String path, String form) {
		String body = form + "&phoneid=" + PHONE_ID + "&os=android&tsp=1&token=pw11" + com.pelnodor.MSApplication.SECRET_KEY + PHONE_ID;
		try {
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(com.pelnodor.MSApplication.DOMAIN + path).openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes("UTF-8"));
			c.getInputStream().close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
