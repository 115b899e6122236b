package com.pelnodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pelnodor.activity.MSViewActivity;
import com.pelnodor.fragment.LoginUserView;
import com.dormedor.aam.services.manager.LIViewManager;
import com.pelnodor.stub.WebServiceStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startWithoutUserEndsOnLoginScreen() {
		Activity screen = AppTestSupport.startApp();

		assertEquals(MSViewActivity.class, screen.getClass());
		assertEquals("LoginUserView", screen.getIntent().getStringExtra(LIViewManager.VIEW_NAME));
		assertEquals(LoginUserView.class, ((MSViewActivity) screen).getSupportFragmentManager().getFragments().get(0).getClass());
		assertNotNull(screen.findViewById(R.id.register_btn));
		assertNotNull(screen.findViewById(R.id.login_btn));
		// The device registration reached the service with the stand-in's push id.
		AppTestSupport.waitUntil(() -> !WebServiceStub.received("/device/set").isEmpty());
		assertTrue(WebServiceStub.received("/device/set").get(0).get("push_id").get(0).startsWith("stub-"));
	}

	@After
	public void tearDown() {
		WebServiceStub.stop();
	}
}
