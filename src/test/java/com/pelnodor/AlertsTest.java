/*
 * Robolectric tests that drive the alerts preference screen through its dialogs. They check the
 * alarms left in the shadow AlarmManager and the rows that DiseaseManager reads back, and check
 * that alarms come back after AppTestSupport.reboot(). Each test first calls the media and
 * server-with-user setup helpers, and tearDown closes the helper and stops the stub server. Saves
 * finish asynchronously, so tests wait with waitUntil or await before asserting.
 */
package com.pelnodor;

import static com.pelnodor.AppTestSupport.dialog;
import static com.pelnodor.AppTestSupport.waitUntil;
import static com.pelnodor.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TimePicker;

import com.dormedor.aam.services.manager.LIViewManager;
import com.pelnodor.activity.MSMainActivity;
import com.pelnodor.activity.preferences.MSAlerts;
import com.pelnodor.alarm.MCronService;
import com.pelnodor.alert.AlertService;
import com.pelnodor.db.DiseaseManager;
import com.pelnodor.db.MSOpenHelper;
import com.pelnodor.fragment.MoreView;
import com.pelnodor.model.Disease;
import com.pelnodor.stub.WebServiceStub;
import com.quavilio.cron.CronHandler;
import com.quavilio.cron.CronService;
import com.quavilio.cron.model.Cron;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Disease alerts, and alarms armed again after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

	/**
	 * One day in milliseconds, 24 * 60 * 60 * 1000.
	 */
	private static final long DAY = 86400000L;

	private final Application app = RuntimeEnvironment.getApplication();
	private final MSOpenHelper oh = new MSOpenHelper(app);

	@Before
	public void setUp() {
		AppTestSupport.knowMedia();
		AppTestSupport.startServerWithUser();
	}

	@After
	public void tearDown() {
		oh.close();
		WebServiceStub.stop();
	}

	@Test
	public void alertCreatedFiredOpensItsTestThenOffersUpdateAndIsDeleted() {
		MSAlerts alerts = openAlerts().get();
		CheckBoxPreference pain = (CheckBoxPreference) alerts.findPreference("pref_alert_pain");
		// Item 1 is the pain box read above; its disease is later found by id "1".
		alerts.getListView().performItemClick(null, 1, 1);
		AlertDialog create = dialog();
		assertEquals(app.getString(R.string.dialog_create), create.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Spinner position 1 is the weekly frequency, as the frequency test maps position 1 to 7
		// days.
		AppTestSupport.select(create, R.id.spinner_alert, 1);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 3);
		AppTestSupport.pickDate(create, R.id.editText_alert_day, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		TimePicker time = (TimePicker) create.findViewById(R.id.timepicker_alert);
		time.setCurrentHour(7);
		time.setCurrentMinute(45);
		create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until the summary is set before reading the alarm.
		waitUntil(() -> pain.getSummary() != null);
		ShadowAlarmManager.ScheduledAlarm alarm = AppTestSupport.alarms().peekNextScheduledAlarm();
		assertEquals(7 * DAY, alarm.interval);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(day.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
		// The summary holds the frequency, the weekday abbreviation in the default locale, and the
		// time with no leading zero on the hour.
		assertEquals("Every week - " + new SimpleDateFormat("EEE").format(day.getTime()) + " 7:45", pain.getSummary().toString());
		assertTrue(pain.isChecked());

		// The fired alarm's notification is titled with the pain alert, and launching its content
		// intent starts the disease test view for disease 1.
		Notification notification = AppTestSupport.fireNextAlarm();
		assertEquals(app.getString(R.string.notification_title) + " " + app.getString(R.string.pain_title), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		AppTestSupport.launch(shadowOf(notification.contentIntent).getSavedIntent());
		Intent test = AppTestSupport.nextStartedActivity();
		assertEquals("DiseaseTestView", test.getStringExtra(LIViewManager.VIEW_NAME));
		assertEquals(1, test.getIntExtra(MSApplication.DISEASE_SELECTED, -1));

		alerts.getListView().performItemClick(null, 1, 1);
		AlertDialog saved = dialog();
		// A saved alert reopens with an update button, and its negative button deletes it, while
		// on a new alert that button cancels.
		assertEquals(app.getString(R.string.dialog_update), saved.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		saved.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil(() -> pain.getSummary() == null && !pain.isChecked());
		// Deleting clears the alarm, the summary and the box, and leaves the disease without a
		// cron.
		assertTrue(AppTestSupport.alarms().getScheduledAlarms().isEmpty());
		assertEquals(null, ((Disease) await(cb -> new DiseaseManager(oh).find("1", cb::accept))).getCron());
	}

	@Test
	public void cancelledNewAlertUnticksItsBoxAndEachBeepsPlayerIsReleased() {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ActivityController<MSAlerts> screen = openAlerts();
		CheckBoxPreference spasticity = (CheckBoxPreference) screen.get().findPreference("pref_alert_spasticity");
		int first = players.size(); // the beeps of this screen
		for (int i = 0; i < 2; i++) {
			screen.get().getListView().performItemClick(null, 0, 0);
			dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(spasticity.isChecked());
		}
		assertEquals(ShadowMediaPlayer.State.END, players.get(first).getState()); // the second beep released the first
		// Audio switched off after a beep: the player is still released once the screen pauses.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_audio", false).commit();
		// Pausing with audio off must still release the second dialog's player; the one-second
		// idle lets posted work run.
		screen.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ShadowMediaPlayer.State.END, players.get(first + 1).getState());
	}

	@Test
	public void alertFrequencyPositionsMapToIntervalsAndTheDayIsAskedForLongerOnes() {
		MSAlerts alerts = openAlerts().get();
		// Spinner positions 0 to 3 map to 1, 7, 14 and 30 days.
		long[] days = { 1, 7, 14, 30 };
		String[] entries = app.getResources().getStringArray(R.array.disease_frequency_entries);
		for (int p = 0; p < days.length; p++) {
			// Each position also opens the alert at list item p, so each iteration creates a
			// different alert.
			alerts.getListView().performItemClick(null, p, p);
			AlertDialog create = dialog();
			AppTestSupport.select(create, R.id.spinner_alert, p);
			// Only a daily alert hides the day picker.
			assertEquals(p > 0 ? View.VISIBLE : View.GONE, create.findViewById(R.id.day_selection_container).getVisibility());
			create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			CheckBoxPreference preference = (CheckBoxPreference) alerts.getPreferenceScreen().getPreference(p);
			waitUntil(() -> preference.getSummary() != null);
			// For example, a daily summary looks like "<entry> - 7:45" and a longer one like
			// "<entry> - Tue 7:45", where the weekday may end in a dot.
			assertTrue(preference.getSummary().toString().matches(entries[p] + (p > 0 ? " - \\w+\\.? " : " - ") + "\\d+:\\d\\d"));
			// The preference order is used as the disease id.
			Disease disease = await(cb -> new DiseaseManager(oh).find(Integer.toString(preference.getOrder()), cb::accept));
			assertEquals(days[p] * DAY, disease.getCron().getInterval());
		}
	}

	@Test
	public void rebootArmsEveryAlarmAndAlertAgain() {
		long at = System.currentTimeMillis() + DAY;
		// Two crons for one service, one enabled and one disabled, both a day ahead so that their
		// trigger is kept.
		Cron medication = await(cb -> new CronHandler(app, oh, MCronService.class).start(new Cron(0L, at, DAY), cb::accept));
		Cron disabled = await(cb -> new CronHandler(app, oh, MCronService.class).start(new Cron(0L, at, DAY, 0), cb::accept));
		// Worked: at is now + 1 day, so past is now - 7 days - 1 hour. At reboot, now - past is 7
		// days, 1 hour and the time elapsed since. Its remainder by 7 days puts the alarm at past
		// + 14 days, whatever small time has passed.
		long past = at - 8 * DAY - 3600000L; // its next time is two intervals on
		Cron alert = await(cb -> new CronHandler(app, oh, AlertService.class).start(new Cron(0L, past, 7 * DAY), cb::accept));

		AppTestSupport.reboot();
		Set<String> armed = new HashSet<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : AppTestSupport.alarms().getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			// Service, id, trigger and interval of each alarm, compared as a set so that order
			// does not matter.
			armed.add(intent.getComponent().getShortClassName() + " " + intent.getLongExtra(CronService.EXTRA_CRON_ID, 0) + " " + alarm.triggerAtTime + " " + alarm.interval);
		}
		Set<String> expected = new HashSet<>();
		expected.add(".alarm.MCronService " + medication.getId() + " " + at + " " + DAY);
		expected.add(".alarm.MCronService " + disabled.getId() + " " + at + " " + DAY); // its status is checked when it fires
		expected.add(".alert.AlertService " + alert.getId() + " " + (past + 14 * DAY) + " " + 7 * DAY);
		assertEquals(expected, armed);
	}

	/** Opens the alerts from the More tab, as the user does; the controller pauses it when a test asks. */
	private ActivityController<MSAlerts> openAlerts() {
		MSMainActivity main = Robolectric.buildActivity(MSMainActivity.class).setup().get();
		((MoreView) AppTestSupport.openTab(main, "MoreView")).getListView().performItemClick(null, 1, 1);
		// The alerts screen is built from the intent that the More tab started, rather than being
		// started directly.
		ActivityController<MSAlerts> alerts = Robolectric.buildActivity(MSAlerts.class, AppTestSupport.nextStartedActivity()).setup();
		// Idling lets work posted during setup finish before the test clicks.
		shadowOf(Looper.getMainLooper()).idle();
		return alerts;
	}

}
