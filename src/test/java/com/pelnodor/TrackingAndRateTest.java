package com.pelnodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.dormedor.aam.services.manager.LIViewManager;
import com.google.analytics.tracking.android.EasyTracker;
import com.pelnodor.model.User;
import com.pelnodor.stub.WebServiceStub;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Tracking and the rate prompt, then the page paths and the prompt's counting. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.quavilio.commons.util.AppRater") // its clock follows the looper's
public class TrackingAndRateTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private User user;

	@Before
	public void setUp() {
		user = AppTestSupport.startServerWithUser();
		AppTestSupport.knowMedia();
		EasyTracker.getInstance(app).hits.clear();
	}

	@After
	public void tearDown() {
		WebServiceStub.stop();
	}

	@Test
	public void openingScreenSendsViewHitAndPagePostWithToken() {
		FragmentActivity main = (FragmentActivity) AppTestSupport.launch(LIViewManager.getMainActivityView(app));
		AppTestSupport.openTab(main, "MoreView");
		AppTestSupport.waitUntil(() -> pages().contains("/more"));

		Map<String, String> hit = last();
		assertEquals("appview", hit.get("&t"));
		assertEquals("More", hit.get("&cd"));
		Map<String, List<String>> call = WebServiceStub.received("/view").get(pages().indexOf("/more"));
		String tsp = call.get("tsp").get(0);
		assertEquals(((MSApplication) app).getRequestToken(user, tsp), call.get("token").get(0));
		assertEquals("secret" + tsp + MSApplication.SECRET_KEY + AppTestSupport.PHONE_ID, call.get("token").get(0));
		assertEquals("ana", call.get("username").get(0));
	}

	/** The page path of each kind of screen; no page POST without a user. */
	@Test
	public void pagePathsAndNoUser() {
		assertEquals("/bladder", pageOf("DiseaseView", MSApplication.BLADDER));
		assertEquals("/sleep/info", pageOf("DiseaseInfoView", MSApplication.SLEEP));
		assertEquals("/pain/test", pageOf("DiseaseTestView", MSApplication.PAIN));
		assertEquals("/spasticity/test/1", pageOf("DiseaseWorkflowTestView", MSApplication.SPASTICITY));
		assertEquals("/walking/test/finished", pageOf("DiseaseWorkFlowTestFinishedView", MSApplication.WALKING));
		assertEquals("/support/results", pageOf("DiseaseResultsView", MSApplication.SUPPORT));
		assertEquals("/termsandconditions", pageOf("TermsAndConditionsView", MSApplication.PAIN));
		assertEquals("/medication", pageOf("MyMedication", MSApplication.PAIN));
		assertTrue(EasyTracker.getInstance(app).hits.stream().anyMatch(h -> "Results_Support".equals(h.get("&cd"))));

		new com.pelnodor.db.MSOpenHelper(app).getWritableDatabase().delete("user", null, null);
		int pages = pages().size();
		int hits = EasyTracker.getInstance(app).hits.size();
		AppTestSupport.launch(LIViewManager.getView(app, "InfoSourcesView"));
		AppTestSupport.waitUntil(() -> EasyTracker.getInstance(app).hits.size() > hits);
		assertEquals("InformationSources", last().get("&cd"));
		assertEquals(pages, pages().size());
	}

	@Test
	public void rateDialogAfterThreeLaunchesAndSevenDaysOpensStore() {
		assertFalse(launchAsksToRate());
		assertFalse(launchAsksToRate());
		assertFalse(launchAsksToRate());
		passDays(7);
		assertTrue(launchAsksToRate());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.app_rater_title), shadowOf(dialog).getTitle().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent store = AppTestSupport.nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=com.pelnodor"), store.getData());
		passDays(7);
		assertFalse(launchAsksToRate());
	}

	/** Fewer than three launches never ask; "later" counts launches and days again; "never" stops it. */
	@Test
	public void rateCountingLaterAndNever() {
		assertFalse(launchAsksToRate());
		passDays(8);
		assertFalse(launchAsksToRate());
		assertTrue(launchAsksToRate());
		AppTestSupport.clickDialog(DialogInterface.BUTTON_NEUTRAL);

		assertFalse(launchAsksToRate());
		assertFalse(launchAsksToRate());
		assertFalse(launchAsksToRate());
		passDays(7);
		assertTrue(launchAsksToRate());
		AppTestSupport.clickDialog(DialogInterface.BUTTON_NEGATIVE);

		passDays(30);
		assertFalse(launchAsksToRate());
		assertFalse(launchAsksToRate());
		assertFalse(launchAsksToRate());
	}

	private boolean launchAsksToRate() {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		AppTestSupport.launch(LIViewManager.getMainActivityView(app));
		AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
		return after != null && after != before && after.isShowing();
	}

	private static void passDays(int days) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(days));
	}

	private String pageOf(String view, int disease) {
		int before = pages().size();
		Intent intent = LIViewManager.getView(app, view).putExtra(MSApplication.DISEASE_SELECTED, disease);
		AppTestSupport.launch(intent);
		AppTestSupport.waitUntil(() -> pages().size() > before);
		return pages().get(before);
	}

	private Map<String, String> last() {
		List<Map<String, String>> hits = EasyTracker.getInstance(app).hits;
		return hits.get(hits.size() - 1);
	}

	private static List<String> pages() {
		List<String> pages = new ArrayList<>();
		for (Map<String, List<String>> call : WebServiceStub.received("/view")) {
			pages.add(call.get("page").get(0));
		}
		return pages;
	}
}
