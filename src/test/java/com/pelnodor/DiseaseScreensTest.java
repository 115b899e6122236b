/*
 * Walks the disease screens as a user would, with an account on WebServiceStub and the main
 * activity opened to its tabs. Each test reaches a screen by tapping, takes the Intent the app
 * starts and launches it, so the flow moves through one activity after another. Assertions compare
 * the views with the app's resources and with DiseaseTest's steps, and compare the forms the stub
 * received with what was entered. Diseases are numbered from 0 to 6 in one order that the home
 * buttons, the list rows and the diseaseSelected extra all share.
 */
package com.pelnodor;

import static com.pelnodor.AppTestSupport.launch;
import static com.pelnodor.AppTestSupport.nextStartedActivity;
import static com.pelnodor.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dormedor.aam.services.manager.LIViewManager;
import com.pelnodor.activity.preferences.MSReports;
import com.pelnodor.model.test.DiseaseTest;
import com.pelnodor.model.test.Step;
import com.pelnodor.stub.WebServiceStub;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Home, disease info, taking a test, results, the disease list and reports. */
@RunWith(RobolectricTestRunner.class)
public class DiseaseScreensTest {

	/**
	 * The three arrays are parallel and indexed by disease number. For example, index 4 is the
	 * spasms button, the name Spasms and the test code spasms.
	 */
	private static final int[] BUTTONS = { R.id.spasticity_btn, R.id.pain_btn, R.id.sleep_btn, R.id.bladder_btn, R.id.spasm_btn, R.id.walking_btn, R.id.support_btn };
	private static final String[] NAMES = { "Spasticity", "Pain", "Sleep", "Bladder", "Spasms", "Walking", "Support" };
	private static final String[] CODES = { "spasticity", "pain", "sleep", "bladder", "spasms", "walking", "support" };

	private final Application app = RuntimeEnvironment.getApplication();
	private FragmentActivity main;

	@Before
	public void setUp() {
		AppTestSupport.startServerWithUser();
		AppTestSupport.knowMedia();
		// The main view's Intent comes from LIViewManager, so the test starts from the same entry
		// point the app uses, after the account and the stored user exist.
		main = (FragmentActivity) launch(LIViewManager.getMainActivityView(app));
	}

	@After
	public void tearDown() {
		WebServiceStub.stop();
	}

	@Test
	public void homeOpensEachDiseasesMenuAndInfo() {
		int[] icons = { R.drawable.icon_simptom_paint_02, R.drawable.icon_simptom_pain_02, R.drawable.icon_simptom_sleep_02, R.drawable.icon_simptom_bladder_02,
				R.drawable.icon_simptom_spasm_02, R.drawable.icon_simptom_walking_02, R.drawable.icon_simptom_help_02 };
		int[] infos = { R.string.info_spasticity_text, R.string.info_pain_text, R.string.info_sleep_text, R.string.info_bladder_text, R.string.info_spasms_text,
				R.string.info_walking_text, R.string.info_support_text };
		for (int d = 0; d < 7; d++) {
			Activity menu = disease(d);
			View bar = menu.getActionBar().getCustomView();
			assertEquals(NAMES[d], text(bar, R.id.title_disease));
			// getCreatedFromResId checks which drawable the logo's background was inflated from.
			assertEquals(icons[d], shadowOf(bar.findViewById(R.id.logo_disease).getBackground()).getCreatedFromResId());
			// The test button only has to contain the disease's name, not equal it.
			assertTrue(text(menu.getWindow().getDecorView(), R.id.test_btn).contains(NAMES[d]));
			menu.findViewById(R.id.info_btn).performClick();
			Activity info = launch(nextStartedActivity());
			assertEquals(NAMES[d], text(info.getActionBar().getCustomView(), R.id.title_disease));
			assertEquals(app.getString(infos[d]), text(info.getWindow().getDecorView(), R.id.content));
		}
	}

	@Test
	public void testsAreTakenStepByStepAndSaved() {
		// Support's ten steps (three and four labels, home going back) and spasms' typed count.
		for (int d : new int[] { 4, 6 }) {
			disease(d).findViewById(R.id.test_btn).performClick();
			Activity intro = launch(nextStartedActivity());
			assertEquals(app.getString(d == 4 ? R.string.test_spasms_text : R.string.test_support_text), text(intro.getWindow().getDecorView(), R.id.content));
			intro.findViewById(R.id.start_test_btn).performClick();
			// Posts are counted before the test screen opens, so the wait below sees the post that
			// opening it sends.
			int posts = WebServiceStub.received("/test/results").size();
			Activity test = launch(nextStartedActivity());
			View screen = test.getWindow().getDecorView();
			// The partial results are posted when the test opens.
			waitUntil(() -> WebServiceStub.received("/test/results").size() > posts);
			assertEquals(List.of("0"), last("/test/results").get("finished"));
			assertEquals(List.of(CODES[d]), last("/test/results").get("test_code"));

			// The same DiseaseTest model is built for the disease, so its steps give the expected
			// text, labels and count.
			DiseaseTest model = new DiseaseTest(app, d);
			List<String> answers = new ArrayList<>();
			for (int n = 0; n < model.getNumSteps(); n++) {
				Step step = model.steps.get(n);
				// At step index 1, home goes back to step 0, and the test button moves forward
				// again before step 1 is checked.
				if (n == 1) {
					// The action bar's home goes back one step.
					shadowOf(test).clickMenuItem(android.R.id.home);
					assertEquals(model.steps.get(0).description, text(screen, R.id.content));
					test.findViewById(R.id.test_btn).performClick();
				}
				assertEquals(step.description, text(screen, R.id.content));
				assertEquals(step.labelButton, text(screen, R.id.test_btn));
				// A step with more than one key value is answered with the seek bar; one with a
				// single value is answered by typing a number.
				if (step.keyValues.size() > 1) {
					assertEquals("Step " + (n + 1) + "/" + model.getNumSteps(), text(screen, R.id.step_text));
					assertEquals(step.getFirstValue(), text(screen, R.id.text_leftSeekBar));
					assertEquals(step.getLastValue(), text(screen, R.id.text_rightSeekBar));
					if (step.labelsToShow == 3) {
						assertEquals(step.getValue(1), text(screen, R.id.text_centerSeekBar));
					} else if (step.labelsToShow == 4) {
						assertEquals(step.getValue(1) + step.getValue(2), text(screen, R.id.text_leftCenterSeekBar) + text(screen, R.id.text_rightCenterSeekBar));
					}
					((SeekBar) test.findViewById(R.id.seekBar)).setProgress(99);
					assertEquals(step.getValueSelected(99), text(screen, R.id.value_seekBar));
					// Setting the progress to 99 picks the last value, so the expected answer is
					// the last key of keyValues.
					answers.add(String.valueOf(step.keyValues.keySet().toArray()[step.keyValues.size() - 1]));
				} else {
					// The spasms count is typed; text that is not a number is refused.
					((TextView) test.findViewById(R.id.value)).setText("many");
					// Text that is not a number is refused with an error alert, which is dismissed
					// before 7 is typed and accepted.
					test.findViewById(R.id.test_btn).performClick();
					assertEquals(app.getString(R.string.error_value_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
					ShadowAlertDialog.getLatestAlertDialog().dismiss();
					((TextView) test.findViewById(R.id.value)).setText("7");
					answers.add("7");
				}
				test.findViewById(R.id.test_btn).performClick();
			}
			// The click after the last step starts the finished view and posts the results with
			// finished 1 and the answers in step order.
			Intent finished = nextStartedActivity();
			Map<String, List<String>> saved = last("/test/results");
			assertEquals(List.of("1"), saved.get("finished"));
			assertEquals(answers, saved.get("results[]"));

			Activity done = launch(finished);
			assertEquals("DiseaseWorkFlowTestFinishedView", done.getIntent().getStringExtra(LIViewManager.VIEW_NAME));
			done.findViewById(R.id.view_results_btn).performClick();
			Intent results = nextStartedActivity();
			assertEquals("DiseaseResultsView", results.getStringExtra(LIViewManager.VIEW_NAME));
			assertEquals(d, results.getIntExtra("diseaseSelected", -1));
		}
	}

	@Test
	public void resultsShowTheChartShareTheReportOrSayNoData() {
		AppTestSupport.serverResult("pain", "6");
		disease(1).findViewById(R.id.results_btn).performClick();
		Activity results = launch(nextStartedActivity());
		ImageView chart = results.findViewById(R.id.results_image);
		// The chart is filled in once the image download that the screen started comes back.
		waitUntil(() -> chart.getDrawable() != null);
		// Go loads it again (the image is downloaded anew).
		chart.setImageDrawable(null);
		results.findViewById(R.id.button_go).performClick();
		waitUntil(() -> chart.getDrawable() != null);
		// The screen's first load plus Go make two requests for the image.
		assertEquals(2, WebServiceStub.received("/test/image").size());
		assertEquals(List.of("pain"), last("/test/image").get("test_code"));

		results.findViewById(R.id.share_test_btn).performClick();
		Intent chooser = nextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(link, link.startsWith(MSApplication.DOMAIN + "/files/"));
		assertEquals(List.of("pain"), last("/test/send").get("test_codes[]"));

		// Sleep has no results in the period: its chart is refused with the no-data error.
		disease(2).findViewById(R.id.results_btn).performClick();
		launch(nextStartedActivity());
		// Sleep, disease 2, has no stored results, so its chart ends in the no-data message.
		waitForMessage(R.string.error_no_data_message);
	}

	@Test
	public void diseaseListOpensEachDiseasesResultsAndReports() {
		AppTestSupport.openTab(main, "DiseaseListView");
		ListView list = main.findViewById(android.R.id.list);
		for (int i = 0; i < 7; i++) {
			// The rows are read from the adapter directly, so they can be checked without being
			// laid out on screen.
			assertEquals(NAMES[i], text(list.getAdapter().getView(i, null, list), android.R.id.text1));
			shadowOf(list).performItemClick(i);
			Intent intent = nextStartedActivity();
			assertEquals("DiseaseResultsView", intent.getStringExtra(LIViewManager.VIEW_NAME));
			assertEquals(i, intent.getIntExtra("diseaseSelected", -1));
		}
		// The row after the seven diseases, at position 7, opens MSReports instead of a results
		// view.
		shadowOf(list).performItemClick(7);
		assertEquals(MSReports.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void reportsAskForDiseasesAndDatesThenShareTheLink() {
		AppTestSupport.serverResult("walking", "9");
		AppTestSupport.openTab(main, "DiseaseListView");
		shadowOf((ListView) main.findViewById(android.R.id.list)).performItemClick(7);
		PreferenceActivity reports = (PreferenceActivity) launch(nextStartedActivity());

		reports.findViewById(R.id.send_btn).performClick();
		// Sending with no disease checked asks the user to select one, instead of opening the date
		// range dialog.
		assertEquals(app.getString(R.string.dialog_report_select_disease_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		((CheckBoxPreference) reports.findPreference("pref_report_walking")).setChecked(true);
		AlertDialog range = send(reports);
		// Only the from date is picked, so confirming shows the toast asking for the to date.
		pick(range, R.id.from_editText, LocalDate.now().minusDays(7));
		range.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The toast text is compared with the app's own string.
		assertEquals(app.getString(R.string.dialog_date_to_range), ShadowToast.getTextOfLatestToast());

		range = send(reports);
		pick(range, R.id.to_editText, LocalDate.now());
		range.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent chooser = nextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains(MSApplication.DOMAIN + "/files/"));
		Map<String, List<String>> sent = last("/test/send");
		assertEquals(List.of("walking"), sent.get("test_codes[]"));
		// The from date picked in the first dialog is still the one sent after only the to date
		// was picked in the second.
		assertEquals(List.of(LocalDate.now().minusDays(7).toString()), sent.get("date_from"));

		// Support has no results in the range.
		((CheckBoxPreference) reports.findPreference("pref_report_walking")).setChecked(false);
		((CheckBoxPreference) reports.findPreference("pref_report_support")).setChecked(true);
		send(reports).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForMessage(R.string.error_no_data_message);

		// The service can't be reached.
		WebServiceStub.stop();
		// Once the stub is stopped, the send fails and the connection error message is shown.
		send(reports).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForMessage(R.string.error_connection_message);
	}

	/** Taps the home tab's button of the disease and starts the disease's menu. */
	private Activity disease(int d) {
		// The home tab is opened every time, because after earlier steps the main activity may be
		// showing another tab.
		AppTestSupport.openTab(main, "HomeView");
		main.findViewById(BUTTONS[d]).performClick();
		return launch(nextStartedActivity());
	}

	private static AlertDialog send(Activity reports) {
		reports.findViewById(R.id.send_btn).performClick();
		// The latest dialog is read straight after the click, without idling the looper.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void pick(AlertDialog dialog, int field, LocalDate date) {
		// One is subtracted from the month, because the picker counts months from 0; a date in
		// March is passed as 2.
		AppTestSupport.pickDate(dialog, field, date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
	}

	/** Waits for an alert with the message (the loaders' progress dialogs are alerts too). */
	private void waitForMessage(int message) {
		// Only the message is compared, so a progress dialog shown before the alert does not
		// match, and the wait goes on.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).equals(app.getString(message)));
	}

	private static Map<String, List<String>> last(String path) {
		List<Map<String, List<String>>> all = WebServiceStub.received(path);
		assertTrue(path, !all.isEmpty());
		// The path must have received at least one post; the most recent form is returned.
		return all.get(all.size() - 1);
	}

	private static String text(View root, int id) {
		View view = root.findViewById(id);
		assertNotNull(view);
		// The view must exist and be a TextView; its text is returned as a plain String.
		return ((TextView) view).getText().toString();
	}
}
