package com.pelnodor;

import static com.pelnodor.AppTestSupport.launch;
import static com.pelnodor.AppTestSupport.nextStartedActivity;
import static com.pelnodor.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dormedor.aam.services.manager.LIViewManager;
import com.pelnodor.activity.MSViewActivity;
import com.pelnodor.activity.preferences.MSAlerts;
import com.pelnodor.activity.preferences.MSReports;
import com.pelnodor.activity.preferences.MSSettings;
import com.pelnodor.db.MSOpenHelper;
import com.pelnodor.db.MedicationManager;
import com.pelnodor.model.Medication;
import com.pelnodor.fragment.DiseaseListView;
import com.pelnodor.fragment.HomeView;
import com.pelnodor.fragment.MoreView;
import com.pelnodor.fragment.MyMedication;
import com.pelnodor.stub.WebServiceStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 5: the main activity's tabs and every view they lead to open with their content. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@After
	public void tearDown() {
		WebServiceStub.stop();
	}

	@Test
	public void tabsAndTheirViewsOpen() {
		AppTestSupport.startServerWithUser();
		AppTestSupport.knowMedia();
		boolean[] saved = new boolean[1];
		MSOpenHelper db = new MSOpenHelper(RuntimeEnvironment.getApplication());
		new MedicationManager(db).save(new Medication(1, "Baclofen", "10 mg", System.currentTimeMillis(), System.currentTimeMillis() + 86400000L * 30), m -> saved[0] = true);
		waitUntil(() -> saved[0]);
		db.close();
		FragmentActivity main = (FragmentActivity) launch(LIViewManager.getMainActivityView(RuntimeEnvironment.getApplication()));
		FragmentTabHost tabs = (FragmentTabHost) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		String[] names = { "HomeView", "DiseaseListView", "MyMedication", "MoreView" };
		Class<?>[] classes = { HomeView.class, DiseaseListView.class, MyMedication.class, MoreView.class };
		String[] titles = { "Home", "Results", "My medication", "More" };
		for (int i = 0; i < 4; i++) {
			tabs.setCurrentTab(i);
			shadowOf(Looper.getMainLooper()).idle();
			// Robolectric's TabHost keeps the indicators itself (in the TabHost, not its TabWidget).
			assertEquals(titles[i], ((TextView) shadowOf(shadowOf(tabs).getSpecByTag(names[i])).getIndicatorAsView().findViewById(R.id.tab_text)).getText().toString());
			assertEquals(classes[i], main.getSupportFragmentManager().findFragmentByTag(names[i]).getClass());
		}

		// Home: a disease's menu, and from it info, test (to its end) and results.
		tabs.setCurrentTab(0);
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.spasticity_btn).performClick();
		Activity disease = view(nextStartedActivity(), "DiseaseView", R.id.info_btn);
		disease.findViewById(R.id.info_btn).performClick();
		assertTrue(text(view(nextStartedActivity(), "DiseaseInfoView", R.id.content), R.id.content).length() > 100);
		disease.findViewById(R.id.test_btn).performClick();
		view(nextStartedActivity(), "DiseaseTestView", R.id.start_test_btn).findViewById(R.id.start_test_btn).performClick();
		Activity test = view(nextStartedActivity(), "DiseaseWorkflowTestView", R.id.seekBar);
		test.findViewById(R.id.test_btn).performClick();
		view(nextStartedActivity(), "DiseaseWorkFlowTestFinishedView", R.id.view_results_btn).findViewById(R.id.view_results_btn).performClick();
		view(nextStartedActivity(), "DiseaseResultsView", R.id.results_image);

		// The disease list: a disease's results, and the Reports item.
		tabs.setCurrentTab(1);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = main.findViewById(android.R.id.list);
		assertEquals(8, list.getCount());
		click(list, 1);
		view(nextStartedActivity(), "DiseaseResultsView", R.id.button_go);
		click(list, 7);
		assertEquals(7, preferences(nextStartedActivity(), MSReports.class));

		// My medication: a medication's alarms.
		tabs.setCurrentTab(2);
		shadowOf(Looper.getMainLooper()).idle();
		list = main.findViewById(android.R.id.list);
		ListView medications = list;
		waitUntil(() -> medications.getCount() == 1);
		click(list, 0);
		view(nextStartedActivity(), "MyAlarmsMedication", android.R.id.list);

		// More: every item.
		tabs.setCurrentTab(3);
		shadowOf(Looper.getMainLooper()).idle();
		list = main.findViewById(android.R.id.list);
		assertEquals(7, list.getCount());
		click(list, 0);
		assertTrue(preferences(nextStartedActivity(), MSSettings.class) > 0);
		click(list, 1);
		assertEquals(7, preferences(nextStartedActivity(), MSAlerts.class));
		click(list, 2);
		assertEquals(7, preferences(nextStartedActivity(), MSReports.class));
		click(list, 3);
		assertEquals(Intent.ACTION_VIEW, nextStartedActivity().getAction());
		click(list, 4);
		assertEquals(Intent.ACTION_VIEW, nextStartedActivity().getAction());
		click(list, 5);
		view(nextStartedActivity(), "TermsAndConditionsView", View.NO_ID);
		click(list, 6);
		view(nextStartedActivity(), "InfoSourcesView", View.NO_ID);
	}

	private static void click(ListView list, int position) {
		shadowOf(list).performItemClick(position);
	}

	/** Starts the view the Intent names and checks it shows its fragment with the given view. */
	private static Activity view(Intent intent, String name, int id) {
		assertEquals(name, intent.getStringExtra(LIViewManager.VIEW_NAME));
		MSViewActivity activity = (MSViewActivity) launch(intent);
		Fragment fragment = activity.getSupportFragmentManager().getFragments().get(0);
		assertEquals(LIViewManager.getViewDefinition(name).getFragmentClass(), fragment.getClass().getName());
		assertNotNull(fragment.getView());
		if (id != View.NO_ID) {
			assertNotNull(activity.findViewById(id));
		}
		return activity;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Starts the preference screen the Intent names; the number of its preferences. */
	private static int preferences(Intent intent, Class<?> type) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		PreferenceActivity activity = (PreferenceActivity) launch(intent);
		waitUntil(() -> activity.getPreferenceScreen() != null);
		return activity.getPreferenceScreen().getPreferenceCount();
	}
}
