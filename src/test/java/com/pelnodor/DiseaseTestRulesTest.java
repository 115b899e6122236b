/*
 * Checks the disease-test model and the results screen against fixed expectations. DiseaseTest
 * built for each index from 0 to 6 must have the listed step count, default score and button
 * labels. Step must turn seek-bar positions into keys or labels, and it must come back whole from
 * a Parcel. The results screen must send the right period dates to the stubbed server. The first
 * two tests use only the model and the application context; the third starts the stub server,
 * which tearDown stops after every test.
 */
package com.pelnodor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.content.Context;
import android.os.Looper;
import android.os.Parcel;
import android.widget.Spinner;
import android.widget.TextView;

import com.dormedor.aam.services.manager.LIViewManager;
import com.pelnodor.stub.WebServiceStub;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import com.pelnodor.model.test.DiseaseTest;
import com.pelnodor.model.test.Step;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The rules the disease screens rest on: each disease's steps and score, a step's value at the seek bar's positions, the results' period dates. */
@RunWith(RobolectricTestRunner.class)
public class DiseaseTestRulesTest {

	/**
	 * Application context from Robolectric; the button-label checks compare DiseaseTest's labels
	 * against strings read through this same context.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void eachDiseaseHasItsStepsLabelsAndScore() {
		// Index d of counts and scores holds the expected step count and default score of new
		// DiseaseTest(context, d).
		int[] counts = { 1, 1, 1, 4, 1, 12, 10 };
		// Every step left at the seek bar's middle (50%).
		int[] scores = { 5, 5, 5, 11, 0, 24, 12 };
		// Seven diseases, numbered 0 to 6; index 7 is checked separately below as one past the
		// end.
		for (int d = 0; d < 7; d++) {
			DiseaseTest test = new DiseaseTest(context, d);
			assertEquals(counts[d], test.getNumSteps());
			assertEquals(scores[d], test.getScore());
			for (Step step : test.steps) {
				assertFalse(step.description.isEmpty());
				// Steps with one value or none have no range, so their first, last and shown
				// labels are not checked.
				if (step.keyValues.size() > 1) {
					assertFalse(step.getFirstValue().isEmpty());
					assertFalse(step.getLastValue().isEmpty());
					// Middle labels are shown only where the step has that many values.
					assertTrue(step.labelsToShow == 2 || step.labelsToShow == step.keyValues.size());
				}
			}
			// A one-step test saves from its first step; the others go on to the next.
			assertEquals(context.getString(counts[d] == 1 ? R.string.save_test_label : R.string.test_next_label), test.steps.get(0).labelButton);
			// Every test's last step saves it.
			assertEquals(context.getString(R.string.save_test_label), test.steps.get(counts[d] - 1).labelButton);
		}
		// Index 7 yields a test with no steps, and getCurrentStep returns null for it instead of
		// throwing.
		assertEquals(0, new DiseaseTest(context, 7).getNumSteps());
		assertEquals(null, new DiseaseTest(context, 7).getCurrentStep());
	}

	@Test
	public void stepValueFollowsTheSeekBarAndSurvivesAParcel() {
		// Spasticity shows the key (0-10), walking the answer's label.
		Step keys = new DiseaseTest(context, 0).getCurrentStep();
		Step labels = new DiseaseTest(context, 5).getCurrentStep();
		// Positions at the edges of each tenth: 9 and 10 straddle the change from key 0 to key 1,
		// 50 lands mid-scale, and 99 already shows the top key 10.
		int[] positions = { 1, 9, 10, 50, 99, 100 };
		String[] shownKeys = { "0", "0", "1", "5", "10", "10" };
		// The walking step has at least five answers: positions up to 10 give the first, 50 gives
		// index 2, and 99 and 100 give index 4.
		String[] shownLabels = { labels.getValue(0), labels.getValue(0), labels.getValue(0), labels.getValue(2), labels.getValue(4), labels.getValue(4) };
		for (int i = 0; i < positions.length; i++) {
			assertEquals(shownKeys[i], keys.getValueSelected(positions[i]));
			assertEquals(shownLabels[i], labels.getValueSelected(positions[i]));
		}
		// With no argument, getValueSelected reads the step's own progress and returns an index
		// rather than a label; 80 already reaches the top index 4.
		labels.progress = 80;
		assertEquals(4, labels.getValueSelected());
		labels.progress = 100;
		assertEquals(4, labels.getValueSelected());

		// Round trip: move to step 1 and set its progress to 30, which maps to index 1. The
		// asserts then check that currentStep, every step and that progress all survive.
		DiseaseTest test = new DiseaseTest(context, 5);
		test.nextStep();
		test.getCurrentStep().progress = 30;
		Parcel parcel = Parcel.obtain();
		test.writeToParcel(parcel, 0);
		// Rewinding to 0 is needed before reading back; otherwise CREATOR would start reading at
		// the end of what was written.
		parcel.setDataPosition(0);
		DiseaseTest back = DiseaseTest.CREATOR.createFromParcel(parcel);
		assertEquals(1, back.currentStep);
		assertEquals(test.getNumSteps(), back.getNumSteps());
		assertEquals(test.getScore(), back.getScore());
		Step step = back.getCurrentStep();
		assertEquals(test.getCurrentStep().description, step.description);
		assertEquals(test.getCurrentStep().labelButton, step.labelButton);
		assertArrayEquals(test.getCurrentStep().keyValues.values().toArray(), step.keyValues.values().toArray());
		assertEquals(false, step.showKey);
		assertEquals(30, step.progress);
		assertEquals(1, step.getValueSelected());

		// A scale given from its top down keeps that order through a parcel.
		Map<Integer, String> downward = new java.util.LinkedHashMap<>();
		// Keys go in as 20, 15, 10, 5, 0, so the map's order is descending; after the parcel the
		// first value must still be "k20", the first inserted, not the smallest key.
		for (int key = 20; key >= 0; key -= 5) {
			downward.put(key, "k" + key);
		}
		parcel = Parcel.obtain();
		new Step("d", "b", downward).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertEquals("k20", Step.CREATOR.createFromParcel(parcel).getFirstValue());
	}

	@Test
	public void resultsPeriodsSetTheDatesSent() {
		// The results view for disease 2 requests /test/image as soon as it opens; waiting for
		// that first request fixes the base that each click's count is measured from.
		AppTestSupport.startServerWithUser();
		AppTestSupport.knowMedia();
		AppTestSupport.serverResult("sleep", "3");
		Activity results = AppTestSupport.launch(LIViewManager.getView(context, "DiseaseResultsView").putExtra("diseaseSelected", 2));
		AppTestSupport.waitUntil(() -> !WebServiceStub.received("/test/image").isEmpty());
		// Period length in days for spinner positions 0 to 3. The loop runs from 3 down so each
		// setSelection differs from the current one; selecting the position the spinner already
		// holds triggers no listener, and the spinner starts at 0.
		int[] days = { 30, 90, 180, 360 };
		for (int i = 3; i >= 0; i--) {
			// The count is taken before the click, so received(...).get(count) is exactly the
			// request that this click produced.
			int count = WebServiceStub.received("/test/image").size();
			((Spinner) results.findViewById(R.id.spinner_search_view)).setSelection(i);
			shadowOf(Looper.getMainLooper()).idle();
			// The field shows the start date as dd/MM/yyyy, while the request carries ISO
			// yyyy-MM-dd from LocalDate.toString; for position 0 both are today minus 30 days.
			assertEquals(LocalDate.now().minusDays(days[i]).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), ((TextView) results.findViewById(R.id.editText_search_from_view)).getText().toString());
			results.findViewById(R.id.button_go).performClick();
			AppTestSupport.waitUntil(() -> WebServiceStub.received("/test/image").size() > count);
			Map<String, List<String>> sent = WebServiceStub.received("/test/image").get(count);
			assertEquals(List.of(LocalDate.now().minusDays(days[i]).toString()), sent.get("date_from"));
			assertEquals(List.of(LocalDate.now().toString()), sent.get("date_to"));
		}
		// A date picked in the field's picker is sent instead.
		long now = SystemClock.uptimeMillis();
		// Only an ACTION_UP touch is dispatched, which is enough for the field to open its date
		// picker.
		results.findViewById(R.id.editText_search_from_view).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months count from zero, so month 0 is sent as "01" below.
		picker.updateDate(2025, 0, 31);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		int count = WebServiceStub.received("/test/image").size();
		results.findViewById(R.id.button_go).performClick();
		AppTestSupport.waitUntil(() -> WebServiceStub.received("/test/image").size() > count);
		assertEquals(List.of("2025-01-31"), WebServiceStub.received("/test/image").get(count).get("date_from"));
	}

	/**
	 * Runs after every test, including the two that start no server.
	 */
	@After
	public void tearDown() {
		WebServiceStub.stop();
	}
}
