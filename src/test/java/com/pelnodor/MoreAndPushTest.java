/*
 * Checks the More tab's rows and the handling of push messages. The first test opens the main
 * screen against the stub server, clicks each row in turn and reads the Intent each click starts.
 * The push tests broadcast a receive Intent, run the service that the receiver starts, then
 * inspect posted notifications and the wake lock. The lock must be held between the broadcast and
 * the service run, and released once the service finishes, whether or not a notification was
 * posted.
 */
package com.pelnodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormedor.aam.LIApplication;
import com.dormedor.aam.services.manager.LIViewManager;
import com.pelnodor.activity.MSSplashActivity;
import com.pelnodor.activity.preferences.MSAlerts;
import com.pelnodor.activity.preferences.MSReports;
import com.pelnodor.activity.preferences.MSSettings;
import com.pelnodor.fragment.MoreView;
import com.pelnodor.gcm.GCMIntentService;
import com.pelnodor.stub.WebServiceStub;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** The More menu and push messages. */
@RunWith(RobolectricTestRunner.class)
public class MoreAndPushTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		WebServiceStub.stop();
	}

	@Test
	public void moreItemsOpenTheirTargets() {
		AppTestSupport.startServerWithUser();
		AppTestSupport.knowMedia();
		FragmentActivity main = (FragmentActivity) AppTestSupport.launch(LIViewManager.getMainActivityView(app));
		ListView list = ((MoreView) AppTestSupport.openTab(main, "MoreView")).getListView();

		// The two site rows draw their bundled images.
		assertNotNull(((ImageView) list.getAdapter().getView(3, null, list).findViewById(android.R.id.icon)).getDrawable());
		assertNotNull(((ImageView) list.getAdapter().getView(4, null, list).findViewById(android.R.id.icon)).getDrawable());

		assertEquals(MSSettings.class.getName(), click(list, 0).getComponent().getClassName());
		assertEquals(MSAlerts.class.getName(), click(list, 1).getComponent().getClassName());
		assertEquals(MSReports.class.getName(), click(list, 2).getComponent().getClassName());
		// Row 3 opens the terms page in a browser view; the link follows the locale at click time,
		// English by default.
		Intent site = click(list, 3);
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(MSApplication.URI_TERMS_AND_CONDITIONS_EN, site.getData());
		((LIApplication) app).setLocale(new Locale("es"));
		// After switching the locale to Spanish, the same row sends the Spanish link.
		assertEquals(MSApplication.URI_TERMS_AND_CONDITIONS_ES, click(list, 3).getData());
		Intent eme = click(list, 4);
		assertEquals(Intent.ACTION_VIEW, eme.getAction());
		assertEquals(MSApplication.EME_URL, eme.getData());

		// Rows 5 and 6 open in-app pages, checked by their title and the start of their text.
		assertPage(click(list, 5), R.string.terms_conditions_item_title, "Terms and conditions");
		assertPage(click(list, 6), R.string.info_sources_item_title, "Information sources");
	}

	@Test
	public void pushMessageNotifiesAndOpensSplash() {
		Intent service = receive("{\"title\":\"Reminder\",\"message\":\"Time for your test\"}");
		// Runs the service's handler on this thread with the receiver's Intent, so its results can
		// be checked right after.
		Robolectric.buildIntentService(GCMIntentService.class, service).create().handleIntent();

		// The JSON title and message become the notification's title and text, and tapping it
		// opens the splash screen.
		Notification notification = shadowOf(notificationManager()).getAllNotifications().get(0);
		assertEquals("Reminder", shadowOf(notification).getContentTitle());
		assertEquals("Time for your test", shadowOf(notification).getContentText());
		assertEquals(MSSplashActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void pushMessageWithoutJsonPostsNothing() {
		// A message that is not JSON posts no notification, but the wake lock is still released.
		Intent service = receive("Time for your test");
		Robolectric.buildIntentService(GCMIntentService.class, service).create().handleIntent();

		assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/** Broadcasts a GCM message as the platform does and returns the service Intent the receiver starts. */
	private Intent receive(String message) {
		// The category matches the app's package so its receiver takes the broadcast; the raw text
		// goes in the "message" extra.
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.pelnodor").putExtra("message", message);
		app.sendBroadcast(gcm);
		// Idling the main looper delivers the broadcast, and the receiver starts GCMIntentService.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
		// The receiver takes a wake lock before starting the service; the tests check afterwards
		// that it is released.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		return service;
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static Intent click(ListView list, int position) {
		// The row's position is passed as its id too, then the Intent the click started is
		// returned.
		list.performItemClick(null, position, position);
		return AppTestSupport.nextStartedActivity();
	}

	/** Opens the page and checks its action-bar title and the start of its asset's text. */
	private static void assertPage(Intent intent, int title, String text) {
		Activity page = AppTestSupport.launch(intent);
		// The page title is drawn in a custom action-bar view, not the default title.
		View bar = page.getActionBar().getCustomView();
		assertEquals(page.getString(title), ((TextView) bar.findViewById(R.id.title_disease)).getText().toString());
		assertTrue(((TextView) page.findViewById(R.id.content)).getText().toString().startsWith(text));
	}
}
