/*
 * Exercises the app's managers directly on MSOpenHelper, with no screens involved. Each manager
 * call is asynchronous, and await turns the looper until its callback delivers a result. The tests
 * cover several behaviours: saving a user twice updates the same row; a medication stores and
 * reloads its links to two saved crons, in order; a disease keeps its own id and its cron; and the
 * deleteAll calls clear those links.
 */
package com.pelnodor;

import static com.pelnodor.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelnodor.db.DiseaseManager;
import com.pelnodor.db.MSOpenHelper;
import com.pelnodor.db.MedicationManager;
import com.pelnodor.db.UserManager;
import com.pelnodor.model.Disease;
import com.pelnodor.model.Medication;
import com.pelnodor.model.User;
import com.quavilio.commons.db.DBManager;
import com.quavilio.cron.db.CronManager;
import com.quavilio.cron.model.Cron;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's managers on MSOpenHelper. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

	/**
	 * This is the number of milliseconds in one day, 24 × 60 × 60 × 1000; the cron intervals are
	 * multiples of it.
	 */
	private static final long DAY = 86400000L;

	/**
	 * JUnit creates a new instance for every test, so each test opens its own helper, and tearDown
	 * closes it.
	 */
	private final MSOpenHelper oh = new MSOpenHelper(RuntimeEnvironment.getApplication());

	@After
	public void tearDown() {
		oh.close();
	}

	@Test
	public void userGenderAndBirthStoredAndASecondSaveUpdatesTheRow() {
		UserManager um = new UserManager(oh);
		User user = new User();
		user.setId("phone-1");
		user.setUserName("ana");
		user.setGender(User.Gender.FEMALE);
		user.setBirth(1980);
		// The first save inserts the row with the id phone-1; the second save, with the same id,
		// has to change that row rather than add one.
		await(cb -> um.save(user, cb::accept));
		User found = um.find("phone-1");
		assertEquals(User.Gender.FEMALE, found.getGender());
		assertEquals(1980, found.getBirth());

		user.setUserName("eva");
		await(cb -> um.save(user, cb::accept));
		assertEquals("eva", um.find("phone-1").getUserName());
		// A count of exactly one shows that the second save updated the row instead of inserting
		// another.
		assertEquals(1, DBManager.select(oh, MSOpenHelper.USER_TABLE_NAME, null, null).getCount());
	}

	@Test
	public void medicationSavedWithTwoAlarmsFoundWithBothAndOneLinkRemoved() {
		Cron first = savedCron(DAY);
		Cron second = savedCron(2 * DAY);
		// Crons are built with id 0 and get increasing ids once saved; the medication links
		// further down depend on those ids.
		assertTrue(first.getId() > 0 && second.getId() > first.getId());
		Medication medication = new Medication(0, "Baclofen", "10 mg", 1000L, 0L);
		medication.addCron(first);
		medication.addCron(second);
		MedicationManager mm = new MedicationManager(oh);
		await(cb -> mm.save(medication, cb::accept));
		// The medication is built with id 0, and save gives that same object a positive id, which
		// find then uses as a string.
		assertTrue(medication.getId() > 0);

		Medication found = await(cb -> mm.find(Long.toString(medication.getId()), cb::accept));
		assertEquals("Baclofen", found.getName());
		assertEquals(2, found.getCrons().size());
		assertEquals(2 * DAY, found.getCrons().get(1).getInterval());

		// Only the link to the first cron is removed: the reload keeps the second cron, whose id
		// is unchanged.
		await(cb -> mm.deleteAlarm(found, first, cb::accept));
		Medication after = await(cb -> mm.find(Long.toString(medication.getId()), cb::accept));
		assertEquals(1, after.getCrons().size());
		assertEquals(second.getId(), after.getCrons().get(0).getId());
	}

	@Test
	public void diseaseSavedWithItsCronThenDeleteAllClearsLinks() {
		DiseaseManager dm = new DiseaseManager(oh);
		// As MSAlerts does: the diseases are stored first, then a found one is saved with its cron.
		assertEquals(3, ((Disease) await(cb -> dm.save(new Disease(3, "bladder_item_title"), cb::accept))).getId());
		Disease stored = await(cb -> dm.find("3", cb::accept));
		stored.setCron(savedCron(7 * DAY));
		await(cb -> dm.save(stored, cb::accept));
		Disease found = await(cb -> dm.find("3", cb::accept));
		assertEquals("bladder_item_title", found.getName());
		assertEquals(7 * DAY, found.getCron().getInterval());

		MedicationManager mm = new MedicationManager(oh);
		Medication medication = new Medication(0, "Fampridine", "1", 0L, 0L);
		medication.addCron(savedCron(DAY));
		await(cb -> mm.save(medication, cb::accept));

		await(cb -> mm.deleteAll(cb::accept));
		List<Medication> left = await(cb -> mm.findAll(cb::accept));
		assertTrue(left.isEmpty());
		assertEquals(0, DBManager.select(oh, MSOpenHelper.MEDICATION_ALARM_TABLE_NAME, null, null).getCount());
		await(cb -> dm.deleteAll(cb::accept));
		// After deleteAll, find("3") still returns a disease, but its cron is null; only the link
		// is cleared.
		assertNull(((Disease) await(cb -> dm.find("3", cb::accept))).getCron());
	}

	private Cron savedCron(long interval) {
		// The cron goes in with id 0 and comes back with its saved id, which is what lets it be
		// linked.
		return await(cb -> new CronManager(oh).save(new Cron(0L, 1000L, interval), cb::accept));
	}
}
