package com.pelnodor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.pelnodor.model.test.DiseaseTest;
import com.pelnodor.model.test.Step;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules a test rests on: each disease's steps and score, and a step's value at the seek bar's positions. */
@RunWith(RobolectricTestRunner.class)
public class DiseaseTestRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void eachDiseaseHasItsStepsLabelsAndScore() {
		int[] counts = { 1, 1, 1, 4, 1, 12, 10 };
		// Every step left at the seek bar's middle (50%).
		int[] scores = { 5, 5, 5, 11, 0, 24, 12 };
		for (int d = 0; d < 7; d++) {
			DiseaseTest test = new DiseaseTest(context, d);
			assertEquals(counts[d], test.getNumSteps());
			assertEquals(scores[d], test.getScore());
			for (Step step : test.steps) {
				assertFalse(step.description.isEmpty());
				if (step.keyValues.size() > 1) {
					assertFalse(step.getFirstValue().isEmpty());
					assertFalse(step.getLastValue().isEmpty());
					// Middle labels are shown only where the step has that many values.
					assertTrue(step.labelsToShow == 2 || step.labelsToShow == step.keyValues.size());
				}
			}
			// A one-step test saves from its first step; the others go on to the next.
			assertEquals(context.getString(counts[d] == 1 ? R.string.save_test_label : R.string.test_next_label), test.steps.get(0).labelButton);
		}
		assertEquals(0, new DiseaseTest(context, 7).getNumSteps());
		assertEquals(null, new DiseaseTest(context, 7).getCurrentStep());
	}

	@Test
	public void stepValueFollowsTheSeekBarAndSurvivesAParcel() {
		// Spasticity shows the key (0-10), walking the answer's label.
		Step keys = new DiseaseTest(context, 0).getCurrentStep();
		Step labels = new DiseaseTest(context, 5).getCurrentStep();
		int[] positions = { 1, 9, 10, 50, 99 };
		String[] shownKeys = { "0", "0", "1", "5", "10" };
		String[] shownLabels = { labels.getValue(0), labels.getValue(0), labels.getValue(0), labels.getValue(2), labels.getValue(4) };
		for (int i = 0; i < positions.length; i++) {
			assertEquals(shownKeys[i], keys.getValueSelected(positions[i]));
			assertEquals(shownLabels[i], labels.getValueSelected(positions[i]));
		}
		labels.progress = 80;
		assertEquals(4, labels.getValueSelected());

		DiseaseTest test = new DiseaseTest(context, 5);
		test.nextStep();
		test.getCurrentStep().progress = 30;
		Parcel parcel = Parcel.obtain();
		test.writeToParcel(parcel, 0);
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
	}
}
