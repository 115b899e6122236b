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

	/**
	 * Starts the stand-in with an account for this phone (registered by a plain POST, as the
	 * register screen sends it) and stores its user row, as after a login. A stand-in left running
	 * by an earlier test is dropped first.
	 */
	public static com.pelnodor.model.User startServerWithUser() {
		WebServiceStub.stop();
		startServer();
		String tsp = "1700000000";
		String form = "username=ana&force=false&phoneid=" + PHONE_ID + "&password=secret&born_year=1980&country=SPA&gender=f"
				+ "&ms_year=2010&question_id=1&answer=rex&tsp=" + tsp + "&token=secret" + tsp + MSApplication.SECRET_KEY + PHONE_ID
				+ "&push_id=p&os=android";
		try {
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(MSApplication.DOMAIN + "/account/register").openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes("UTF-8"));
			c.getInputStream().readAllBytes();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		com.pelnodor.model.User user = new com.pelnodor.model.User();
		user.setId(PHONE_ID);
		user.setUserName("ana");
		user.setPassword("secret");
		com.pelnodor.db.MSOpenHelper helper = new com.pelnodor.db.MSOpenHelper(RuntimeEnvironment.getApplication());
		helper.getWritableDatabase().insert("user", null, user.getContentValues());
		helper.close();
		return user;
	}

	/** Tells the media shadow about every media, so the screens' beep (MediaPlayer.create) plays. */
	public static void knowMedia() {
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0));
	}
}
