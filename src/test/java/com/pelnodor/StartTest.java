package com.pelnodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentTabHost;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnodor.activity.MSMainActivity;
import com.pelnodor.activity.MSSplashActivity;
import com.pelnodor.activity.MSViewActivity;
import com.pelnodor.fragment.DiseaseListView;
import com.pelnodor.fragment.HomeView;
import com.pelnodor.fragment.LoginUserView;
import com.pelnodor.fragment.MoreView;
import com.pelnodor.fragment.MyMedication;
import com.dormedor.aam.services.manager.LIViewManager;
import com.pelnodor.stub.WebServiceStub;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Every test starts the app itself and stops the stub afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startWithoutUserEndsOnLoginScreen() {
		Activity screen = AppTestSupport.startApp();

		assertEquals(MSViewActivity.class, screen.getClass());
		assertEquals("LoginUserView", screen.getIntent().getStringExtra(LIViewManager.VIEW_NAME));
		// The login view is the first fragment the activity holds.
		assertEquals(LoginUserView.class, ((MSViewActivity) screen).getSupportFragmentManager().getFragments().get(0).getClass());
		assertNotNull(screen.findViewById(R.id.register_btn));
		assertNotNull(screen.findViewById(R.id.login_btn));
		// The device registration reached the service with the stand-in's push id.
		AppTestSupport.waitUntil(() -> !WebServiceStub.received("/device/set").isEmpty());
		assertTrue(WebServiceStub.received("/device/set").get(0).get("push_id").get(0).startsWith("stub-"));
	}

	@Test
	public void startWhosePushRegistrationFailsStillEndsOnTheNextScreen() {
		// A static failure makes push registration throw; it is cleared in finally so later tests
		// register normally.
		GoogleCloudMessaging.failure = new IOException("SERVICE_NOT_AVAILABLE");
		try {
			assertEquals("LoginUserView", AppTestSupport.startApp().getIntent().getStringExtra(LIViewManager.VIEW_NAME));
			// A second start from the splash screen, this time with a user, must still reach the
			// main tabs despite the failure.
			AppTestSupport.startServerWithUser();
			Robolectric.buildActivity(MSSplashActivity.class).setup();
			assertEquals(MSMainActivity.class.getName(), AppTestSupport.nextStartedActivity().getComponent().getClassName());
		} finally {
			GoogleCloudMessaging.failure = null;
		}
	}

	@Test
	public void startWithStoredUserEndsOnTheMainTabs() {
		AppTestSupport.startServerWithUser();
		AppTestSupport.knowMedia();
		Activity screen = AppTestSupport.startApp();

		assertEquals(MSMainActivity.class, screen.getClass());
		// The tab host is the first child of the content view.
		FragmentTabHost tabs = (FragmentTabHost) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		String[] names = { "HomeView", "DiseaseListView", "MyMedication", "MoreView" };
		Class<?>[] classes = { HomeView.class, DiseaseListView.class, MyMedication.class, MoreView.class };
		String[] titles = { "Home", "Results", "My medication", "More" };
		// Opening each tab by tag must create its fragment class and show its title.
		for (int i = 0; i < 4; i++) {
			assertEquals(classes[i], AppTestSupport.openTab((MSMainActivity) screen, names[i]).getClass());
			// Robolectric's TabHost keeps the indicators itself (in the TabHost, not its TabWidget).
			assertEquals(titles[i], ((TextView) shadowOf(shadowOf(tabs).getSpecByTag(names[i])).getIndicatorAsView().findViewById(R.id.tab_text)).getText().toString());
		}
	}

	@After
	public void tearDown() {
		WebServiceStub.stop();
	}
}
