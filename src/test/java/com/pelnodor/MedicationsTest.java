/*
 * Exercises medications and their alarms through the real screens, the local database and the
 * stubbed server. It covers adding, editing and deleting medications, checks on the medication
 * dialog, alarm create, toggle, update and delete as seen by the shadow alarm manager, and expired
 * medications' alarms being disabled. setUp starts the server with a logged-in user before each
 * test, and tearDown closes the shared MSOpenHelper and stops the server. Database reads go
 * through MedicationManager and CronManager callbacks, turned into return values by await. List
 * rows are polled with waitUntil because the adapters refill asynchronously.
 */
package com.pelnodor;

import static com.pelnodor.AppTestSupport.dialog;
import static com.pelnodor.AppTestSupport.waitUntil;
import static com.pelnodor.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dormedor.aam.activity.LIVerticalTableViewActivity;
import com.dormedor.aam.model.list.LIListItem;
import com.pelnodor.activity.MSMainActivity;
import com.pelnodor.alarm.MCronService;
import com.pelnodor.db.MSOpenHelper;
import com.pelnodor.db.MedicationManager;
import com.pelnodor.fragment.MyAlarmsMedication;
import com.pelnodor.fragment.MyMedication;
import com.pelnodor.model.Medication;
import com.pelnodor.stub.WebServiceStub;
import com.quavilio.cron.CronHandler;
import com.quavilio.commons.db.DBManager;
import com.quavilio.cron.db.CronManager;
import com.quavilio.cron.db.CronOpenHelper;
import com.quavilio.cron.model.Cron;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Medications and their alarms. */
@RunWith(RobolectricTestRunner.class)
public class MedicationsTest {

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000; alarm intervals are whole multiples
	 * of it.
	 */
	private static final long DAY = 86400000L;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One helper shared by the test's own managers; tearDown closes it after every test.
	 */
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
	public void medicationsAddedEditedAndDeletedInListDbAndServer() {
		MSMainActivity main = Robolectric.buildActivity(MSMainActivity.class).setup().get();
		MyMedication list = (MyMedication) AppTestSupport.openTab(main, "MyMedication");
		// dialog() returns the most recent dialog; with no medications stored, the tab opens the
		// add dialog by itself.
		AlertDialog first = dialog(); // an empty list opens the add dialog
		add(first, "Baclofen", 2);
		// pickDate's month counts from zero, so fromMonth 2 shows as 03 and month 5 as 06; dose
		// and period are joined by spaced bars.
		waitUntil(() -> row(list, 0) != null && row(list, 0).getSubtitle().endsWith("10 mg   |   10/03/2026 - 30/06/2026"));
		shadowOf(main).clickMenuItem(R.id.menu_add);
		// Not the same instance as the first dialog, so the menu item opened a fresh add dialog
		// rather than leaving the old one latest.
		assertNotSame(first, dialog());
		add(dialog(), "Fampridine", 3);
		// The server receives codes "1" and "2" in the order the medications were added, with ISO
		// dates.
		waitForServer("{\"medication_code\":\"1\",\"name\":\"Baclofen\",\"dose\":\"10 mg\",\"from\":\"2026-03-10\",\"to\":\"2026-06-30\"},{\"medication_code\":\"2\",\"name\":\"Fampridine\"");

		contextMenu(list, 0);
		AlertDialog edit = dialog();
		assertEquals(app.getString(R.string.dialog_update), edit.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		type(edit, R.id.medication_dose_field, "20 mg");
		// Month 6 becomes 07, so the sent end date below reads 2026-07-31 while the start stays
		// unchanged.
		AppTestSupport.pickDate(edit, R.id.to_editText, 2026, 6, 31); // only a later end date: checked against the stored start
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForServer("\"name\":\"Baclofen\",\"dose\":\"20 mg\",\"from\":\"2026-03-10\",\"to\":\"2026-07-31\"");
		waitUntil(() -> row(list, 0) != null && row(list, 0).getSubtitle().contains("20 mg"));

		// Item 1 is Delete, and contextMenu always long-presses row 0, so the first medication is
		// removed.
		contextMenu(list, 1);
		waitUntil(() -> !AppTestSupport.serverMedications("ana", "secret").contains("Baclofen"));
		// One medication is left in the local database.
		assertEquals(1, ((List<?>) await(cb -> new MedicationManager(oh).findAll(cb::accept))).size());
	}

	/** Fills the add dialog (from the 10th of the month, to 30 June) and creates the medication. */
	private static void add(AlertDialog dialog, String name, int fromMonth) {
		type(dialog, R.id.medication_name_field, name);
		type(dialog, R.id.medication_dose_field, "10 mg");
		AppTestSupport.pickDate(dialog, R.id.from_editText, 2026, fromMonth, 10);
		AppTestSupport.pickDate(dialog, R.id.to_editText, 2026, 5, 30);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void medicationDialogRefusesMissingNameDoseFromAndToNotAfterFrom() {
		AppTestSupport.openTab(Robolectric.buildActivity(MSMainActivity.class).setup().get(), "MyMedication");
		// Each pass fills one more field, so the next check fails on the next rule: nothing typed
		// gives the name error, "x1" in the name gives the dose error, and "x2" in the dose gives
		// the from-date error.
		int[] errors = { R.string.dialog_medication_error_title_name, R.string.dialog_medication_error_dose_name, R.string.dialog_medication_error_from_name };
		int[] fields = { R.id.medication_name_field, R.id.medication_dose_field };
		AlertDialog dialog = dialog();
		for (int i = 0; i < errors.length; i++) {
			if (i > 0) {
				type(dialog, fields[i - 1], "x" + i);
			}
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AlertDialog error = dialog();
			assertEquals(app.getString(errors[i]), shadowOf(error).getTitle().toString());
			error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			dialog = dialog(); // OK opens the dialog again, keeping what was typed
			// The name field is empty on the first pass and keeps "x1" once typed.
			assertEquals(i > 0 ? "x1" : "", ((EditText) dialog.findViewById(R.id.medication_name_field)).getText().toString());
		}
		// Equal from and to dates are refused when the to date is picked: a toast appears and the
		// to field is cleared.
		AppTestSupport.pickDate(dialog, R.id.from_editText, 2026, 2, 10);
		AppTestSupport.pickDate(dialog, R.id.to_editText, 2026, 2, 10);
		assertEquals(app.getString(R.string.wrong_dates), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals("", ((EditText) dialog.findViewById(R.id.to_editText)).getText().toString());
		// No refused attempt reached the database.
		assertTrue(((List<?>) await(cb -> new MedicationManager(oh).findAll(cb::accept))).isEmpty());
	}

	@Test
	public void alarmCreatedShownFiredToggledUpdatedAndDeleted() throws InterruptedException {
		// Lower bound for the time the create dialog shows, read before the screen opens.
		long opened = System.currentTimeMillis();
		MyAlarmsMedication alarms = openAlarms("Baclofen");
		AlertDialog create = dialog(); // no alarms: the create dialog opens
		assertEquals(app.getString(R.string.dialog_create), create.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Spinner position 1 is the every-2-days frequency, checked as the interval below.
		AppTestSupport.select(create, R.id.spinner_alert, 1);
		Thread.sleep(5); // the time shown is past when confirmed
		create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> row(alarms, 0) != null);
		ShadowAlarmManager.ScheduledAlarm alarm = AppTestSupport.alarms().peekNextScheduledAlarm();
		assertEquals(2 * DAY, alarm.interval);
		// The first trigger is one interval after the time shown in the dialog, so subtracting 2
		// days recovers that time; it must lie between opening the screen and now.
		long shown = alarm.triggerAtTime - 2 * DAY;
		assertTrue(shown >= opened && shown < System.currentTimeMillis());
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(app.getString(R.string.alarm_label) + " 1", row(alarms, 0).getTitle());
		// The subtitle shows the trigger's hour and a two-digit minute, e.g. 9:05.
		assertEquals(String.format("Every 2 days - %d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)), row(alarms, 0).getSubtitle());

		// Firing the scheduled alarm posts a notification titled with the medication's name.
		assertEquals(app.getString(R.string.notification_title) + " Baclofen", AppTestSupport.fireNextAlarm().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The check box comes from a freshly built row view; clicking it flips the stored cron
		// status.
		CheckBox check = (CheckBox) alarms.getAdapter().getView(0, null, alarms.getListView()).findViewById(R.id.list_item_check);
		check.performClick();
		waitUntil(() -> !enabled(row(alarms, 0)));
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		assertEquals(null, AppTestSupport.fireNextAlarm());
		AppTestSupport.reboot(); // the unticked alarm is armed again, and rings once ticked
		check.performClick();
		waitUntil(() -> enabled(row(alarms, 0)));
		assertEquals(app.getString(R.string.notification_title) + " Baclofen", AppTestSupport.fireNextAlarm().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		// Clicking an existing alarm opens the update dialog, whose negative button is Delete.
		alarms.getListView().performItemClick(null, 0, 0);
		AlertDialog update = dialog();
		assertEquals(app.getString(R.string.dialog_delete), update.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Position 8 is the last frequency, every 30 days.
		AppTestSupport.select(update, R.id.spinner_alert, 8);
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> row(alarms, 0) != null && row(alarms, 0).getSubtitle().startsWith("Every 30 days - "));
		assertEquals(30 * DAY, AppTestSupport.alarms().peekNextScheduledAlarm().interval);

		alarms.getListView().performItemClick(null, 0, 0);
		AlertDialog delete = dialog();
		// Deleting clears the scheduled alarm as well as the cron row.
		delete.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil(() -> AppTestSupport.alarms().getScheduledAlarms().isEmpty());
		assertNotSame(delete, dialog()); // no alarms left: the create dialog opens again
		assertEquals(0, DBManager.select(oh, CronOpenHelper.CRON_TABLE_NAME, null, null).getCount());
	}

	@Test
	public void expiredMedicationsAlarmsAreDisabledWhenOneFires() {
		long now = System.currentTimeMillis();
		// Two crons repeat daily and are first due in one and two days; both are attached to a
		// medication whose period ended a day ago.
		CronHandler handler = new CronHandler(app, oh, MCronService.class);
		Cron first = await(cb -> handler.start(new Cron(0L, now + DAY, DAY), cb::accept));
		Cron second = await(cb -> handler.start(new Cron(0L, now + 2 * DAY, DAY), cb::accept));
		Medication medication = new Medication(0, "Old", "1", now - 10 * DAY, now - DAY);
		medication.addCron(first);
		medication.addCron(second);
		await(cb -> new MedicationManager(oh).save(medication, cb::accept));

		assertTrue(AppTestSupport.fireNextAlarm() != null); // still notified this time
		// Status "0" marks a disabled cron; both must reach it, including the one that has not
		// fired.
		waitUntil(() -> DBManager.select(oh, CronOpenHelper.CRON_TABLE_NAME, CronOpenHelper.KEY_CRON_STATUS + "=?", new String[] { "0" }).getCount() == 2);
	}

	@Test
	public void alarmFrequencyPositionsMapToIntervalsAndBack() {
		MyAlarmsMedication alarms = openAlarms("Baclofen");
		// Spinner position p maps to days[p]: positions 0 to 7 are 1 to 8 days, and position 8
		// jumps to 30.
		long[] days = { 1, 2, 3, 4, 5, 6, 7, 8, 30 };
		String[] entries = app.getResources().getStringArray(R.array.alarm_frequency_entries);
		for (int p = 0; p < days.length; p++) {
			if (p > 0) {
				// The first create dialog opens by itself on an empty list; later ones come from
				// the add menu item.
				shadowOf(alarms.getActivity()).clickMenuItem(R.id.menu_add);
			}
			AlertDialog create = dialog();
			AppTestSupport.select(create, R.id.spinner_alert, p);
			create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The lambda needs an effectively final copy of p.
			int added = p;
			waitUntil(() -> row(alarms, added) != null);
		}
		// Crons come back in creation order, so index p pairs with spinner position p.
		Medication medication = await(cb -> new MedicationManager(oh).find("1", cb::accept));
		for (int p = 0; p < days.length; p++) {
			assertEquals(days[p] * DAY, medication.getCrons().get(p).getInterval());
			// Each subtitle starts with the spinner's entry text followed by " - " and the time.
			assertTrue(row(alarms, p).getSubtitle().startsWith(entries[p] + " - "));
		}
	}

	private MyAlarmsMedication openAlarms(String name) {
		// Saves a medication with both dates set to 0L, so it shows as row 0 for the click below.
		await(cb -> new MedicationManager(oh).save(new Medication(0, name, "10 mg", 0L, 0L), cb::accept));
		MyMedication list = (MyMedication) AppTestSupport.openTab(Robolectric.buildActivity(MSMainActivity.class).setup().get(), "MyMedication");
		waitUntil(() -> row(list, 0) != null);
		list.getListView().performItemClick(null, 0, 0);
		// Clicking the row starts the alarms screen; its first fragment is the alarm list.
		FragmentActivity screen = (FragmentActivity) AppTestSupport.launch(AppTestSupport.nextStartedActivity());
		return (MyAlarmsMedication) screen.getSupportFragmentManager().getFragments().get(0);
	}

	private boolean enabled(LIListItem alarm) {
		// Reads the enabled flag from the cron whose id the row carries as "alarm_id".
		return ((Cron) await(cb -> new CronManager(oh).find(alarm.getAttribute("alarm_id"), cb::accept))).isStatus();
	}

	private static LIListItem row(LIVerticalTableViewActivity list, int position) {
		// Returns null while the adapter is absent or shorter than position, so waitUntil can poll
		// without exceptions.
		return list.getAdapter() != null && list.getAdapter().getCount() > position ? (LIListItem) list.getAdapter().getItem(position) : null;
	}

	private static void type(AlertDialog dialog, int field, String text) {
		((EditText) dialog.findViewById(field)).setText(text);
	}

	/** Long-presses the first row and picks the context menu's item (0 Edit, 1 Delete). */
	private static void contextMenu(MyMedication list, int item) {
		// Idling the main looper lays out the rows before the long-press.
		shadowOf(Looper.getMainLooper()).idle();
		// Always long-presses the first visible row; the menu appears as a dialog whose item is
		// then clicked.
		assertTrue(list.getListView().showContextMenuForChild(list.getListView().getChildAt(0)));
		shadowOf(dialog()).clickOnItem(item);
	}

	private static void waitForServer(String text) {
		// Polls the stub server's medication text for the user created in setUp until it contains
		// the given fragment.
		waitUntil(() -> AppTestSupport.serverMedications("ana", "secret").contains(text));
	}

}
