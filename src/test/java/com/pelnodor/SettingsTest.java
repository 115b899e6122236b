/*
 * Exercises the settings screen reached from the More tab of the main tabs after a real login
 * against the stub. Setup counts sounds through Robolectric's media info provider and keeps the
 * recovery key the stub issued. The tests tap rows by their fixed positions and pick dialog
 * entries, then check preference summaries, the text size and sound on a later screen, and the
 * locale with its analytics hit. They also check the profile update on the stub and in the local
 * store, the key dialog, and logout. The default locale is restored after each test because the
 * language test changes it for the whole JVM.
 */
package com.pelnodor;

import static com.pelnodor.AppTestSupport.PHONE_ID;
import static com.pelnodor.AppTestSupport.clickDialog;
import static com.pelnodor.AppTestSupport.dialogTitle;
import static com.pelnodor.AppTestSupport.launch;
import static com.pelnodor.AppTestSupport.nextStartedActivity;
import static com.pelnodor.AppTestSupport.string;
import static com.pelnodor.AppTestSupport.typeInDialog;
import static com.pelnodor.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.dormedor.aam.services.manager.LIViewManager;
import com.pelnodor.activity.MSSplashActivity;
import com.pelnodor.activity.MSViewActivity;
import com.pelnodor.activity.preferences.MSSettings;
import com.pelnodor.stub.WebServiceStub;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The setup before each test logs in afresh, so every test starts at the More tab.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Row positions in the settings list, in adapter order; choose and click depend on them.
	 */
	private static final int FONT = 0, AUDIO = 1, LANGUAGE = 2, PROFILE = 3, KEY = 4, LOGOUT = 5;

	private final Locale locale = Locale.getDefault();

	/**
	 * Incremented once for every media source Robolectric prepares, so it counts the sounds
	 * played.
	 */
	private int beeps;

	/**
	 * Recovery key the stub returned for the account; the key dialog must show this one.
	 */
	private String key;

	/**
	 * The More tab's list: row 0 opens settings and row 5 the terms screen.
	 */
	private ListView more;

	/** Logs in through the login screen and opens the main tabs' More tab. */
	@Before
	public void logInAndOpenMoreTab() {
		// Robolectric asks this provider for every media source; each source gets a 100 ms
		// duration with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
			beeps++;
			return new ShadowMediaPlayer.MediaInfo(100, 0);
		});
		Activity login = AppTestSupport.startApp();
		key = AppTestSupport.serverAccount(PHONE_ID, "ana", "secret");
		AppTestSupport.logIn(login, "ana", "secret");
		// The login starts the main tabs' activity, which is launched here.
		FragmentActivity main = (FragmentActivity) launch(nextStartedActivity());
		AppTestSupport.openTab(main, "MoreView");
		more = (ListView) main.findViewById(android.R.id.list);
	}

	@After
	public void stopServer() {
		WebServiceStub.stop();
		// Undoes the language test's change so later tests run in the original locale.
		Locale.setDefault(locale);
	}

	@Test
	public void fontSizeAndAudioFollowTheSettings() {
		MSSettings settings = openSettings();
		// Opening settings plays exactly one sound.
		assertEquals(1, beeps);
		assertEquals(string(R.string.normal), String.valueOf(preference(settings, FONT).getSummary()));
		// Entry 2 of the font list is expected to switch the summary to large.
		choose(settings, FONT, 2);
		assertEquals(string(R.string.large), String.valueOf(preference(settings, FONT).getSummary()));
		// Toggles audio off; the terms screen opened later must not add a sound, so the count
		// stays at 1.
		click(settings, AUDIO);
		settings.onBackPressed();
		// Leaving settings restarts the app at the splash screen.
		assertEquals(MSSplashActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

		more.performItemClick(null, 5, 0);
		Activity terms = launch(nextStartedActivity());
		TextView text = (TextView) terms.findViewById(R.id.content);
		// The large font gives the font_size_type_4 size plus one pixel; a delta of 0 demands an
		// exact match.
		assertEquals(terms.getResources().getDimensionPixelSize(R.dimen.font_size_type_4) + 1, text.getTextSize(), 0);
		assertEquals(1, beeps);
	}

	@Test
	public void languageChangesTheLocaleAndRestartsTheApp() {
		MSSettings settings = openSettings();
		// Entry 1 of the language list selects Spanish: the JVM default, the application's locale
		// and the string resources all follow.
		choose(settings, LANGUAGE, 1);
		assertEquals("es", Locale.getDefault().getLanguage());
		assertEquals("es", ((MSApplication) settings.getApplication()).getLocale().getLanguage());
		assertEquals("Más", settings.getString(R.string.li_title_more));
		// The last analytics hit names the language change as its action and carries the new code
		// as its label.
		java.util.List<java.util.Map<String, String>> hits = com.google.analytics.tracking.android.EasyTracker.getInstance(settings).hits;
		assertEquals("language_changed", hits.get(hits.size() - 1).get("&ea"));
		assertEquals("es", hits.get(hits.size() - 1).get("&el"));
		settings.onBackPressed();
		assertEquals(MSSplashActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void editProfileReachesServerAndDbAndKeyDialogShowsTheKey() {
		MSSettings settings = openSettings();
		// The key dialog shows the recovery key the stub issued.
		click(settings, KEY);
		assertEquals(key, ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.recovery_label)).getText().toString());
		clickDialog(AlertDialog.BUTTON_POSITIVE);

		// Passwords that differ give the password error and send nothing.
		click(settings, PROFILE);
		typeInDialog(R.id.password_field, "new");
		typeInDialog(R.id.repeat_password_field, "other");
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(string(R.string.error_password_title), dialogTitle());
		clickDialog(AlertDialog.BUTTON_POSITIVE);

		// A new name and password are sent: the stub accepts the new credentials for medications,
		// and the stored user takes both values.
		click(settings, PROFILE);
		typeInDialog(R.id.username_field, "anna");
		typeInDialog(R.id.password_field, "new");
		typeInDialog(R.id.repeat_password_field, "new");
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> string(R.string.update_dialog_title).equals(dialogTitle()));
		waitUntil(() -> "new".equals(AppTestSupport.storedUser().getPassword()));
		assertEquals("anna", AppTestSupport.storedUser().getUserName());
		assertTrue(AppTestSupport.serverMedications("anna", "new").startsWith("{\"status\":1"));
		clickDialog(AlertDialog.BUTTON_POSITIVE);

		// The service can't be reached: an error, not the update message, and nothing stored.
		WebServiceStub.stop();
		click(settings, PROFILE);
		typeInDialog(R.id.password_field, "newer");
		typeInDialog(R.id.repeat_password_field, "newer");
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		// The connection error replaces the update message, and the stored password stays "new".
		waitUntil(() -> string(R.string.error_connection_title).equals(dialogTitle()));
		assertEquals("new", AppTestSupport.storedUser().getPassword());
	}

	@Test
	public void logoutDeletesTheUserAndTheAppRestartsAtTheLoginScreen() {
		MSSettings settings = openSettings();
		// Logout starts one activity that removes the stored user; that activity then starts the
		// login screen.
		click(settings, LOGOUT);
		launch(nextStartedActivity());
		assertNull(AppTestSupport.storedUser());
		Activity screen = launch(nextStartedActivity());
		assertEquals(MSViewActivity.class, screen.getClass());
		assertEquals("LoginUserView", screen.getIntent().getStringExtra(LIViewManager.VIEW_NAME));
	}

	private MSSettings openSettings() {
		// Row 0 of the More list opens settings.
		more.performItemClick(null, 0, 0);
		return (MSSettings) launch(nextStartedActivity());
	}

	private static android.preference.Preference preference(MSSettings settings, int index) {
		// Preferences are read by their adapter position, the same index used to tap them.
		return (android.preference.Preference) settings.getListView().getAdapter().getItem(index);
	}

	/** Taps a row of the settings screen. */
	private static void click(MSSettings settings, int index) {
		settings.getListView().performItemClick(null, index, 0);
		// Runs the main looper so click handlers and the work they post finish before anything is
		// asserted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a list row of the settings screen and picks an entry of its dialog. */
	private static void choose(MSSettings settings, int index, int entry) {
		click(settings, index);
		// Picks the entry in the list dialog the row opened, then runs the looper again so the
		// choice takes effect.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
