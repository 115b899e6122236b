/*
 * Checks that the app's HttpDataLoader, run through a real activity's LoaderManager, sends form
 * fields to the web-service stub and parses the answer with UpdateJSONParser. Each test starts a
 * fresh stub and activity. It then posts through the post helper, which blocks until the Load
 * callbacks report a result, and inspects both the loader's error and the calls the stub recorded.
 * Failure cases cover an HTTP error status, an unreachable host and no active network, plus a
 * reload once the network returns. A direct asset read and two posts in a row finish the set.
 */
package com.pelnodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.pelnodor.parser.UpdateJSONParser;
import com.pelnodor.parser.UpdateJSONParser.UpdateResult;
import com.pelnodor.stub.WebServiceStub;
import com.quavilio.commons.loader.HttpDataLoader;
import com.quavilio.commons.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The loaders the app posts with, against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

	/**
	 * Activity whose support LoaderManager runs every load; it is rebuilt for each test.
	 */
	private ActivityController<FragmentActivity> controller;

	@Before
	public void setUp() {
		// Stops any stub left running before a fresh one starts, so the recorded calls hold only
		// this test's posts; the size check of 2 further down depends on that.
		WebServiceStub.stop();
		AppTestSupport.startServer();
		// setup() takes the activity through create, start and resume, so its loader manager is
		// started and a restartLoader call actually runs the load.
		controller = Robolectric.buildActivity(FragmentActivity.class).setup();
	}

	@After
	public void tearDown() {
		WebServiceStub.stop();
	}

	@Test
	public void postReachesStandInWithFormFieldsAndAnswerIsParsed() {
		Load load = post(MSApplication.SET_DEVICE, "push-1");

		assertNull(load.loader.getErrorMessage());
		assertTrue(load.data.status);
		// Each recorded call pairs the request path with its form fields, and every field maps to
		// the list of values sent under that name.
		Map.Entry<String, Map<String, List<String>>> call = lastCall();
		assertEquals("/device/set", call.getKey());
		assertEquals(List.of("push-1"), call.getValue().get("push_id"));
		assertEquals(List.of(AppTestSupport.PHONE_ID), call.getValue().get("phoneid"));
		assertEquals(List.of("es"), call.getValue().get("lang"));
	}

	@Test
	public void httpErrorStatusSetsErrorMessageAndBodyIsStillParsed() {
		// A path the stub doesn't serve answers 404: the loader records the code as its error but
		// still hands the body to the parser, so data is non-null with status false and the same
		// code.
		Load load = post(MSApplication.DOMAIN + "/no/such/call", "x");

		assertEquals(404, load.loader.getErrorMessage().getCode());
		assertFalse(load.data.status);
		assertEquals(404, load.data.errorCode);
	}

	@Test
	public void unreachableHostAndNoNetworkEndInErrorMessage() {
		// No response arrives at all, so the error code is 1000 and the parser is never given a
		// body, leaving data null.
		Load unreachable = post("http://unreachable.example/ms/device/set", "x");
		assertEquals(1000, unreachable.loader.getErrorMessage().getCode());
		assertNull(unreachable.data);

		ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the load fails with 1200 before any request is sent, which is why
		// the stub recorded no call.
		shadowOf(cm).setActiveNetworkInfo(null);
		Load offline = post(MSApplication.SET_DEVICE, "offline");
		assertEquals(1200, offline.loader.getErrorMessage().getCode());
		assertNull(offline.data);
		assertTrue(WebServiceStub.calls().isEmpty());

		// Once the network is back, starting the screen again loads what could not be loaded.
		shadowOf(cm).setActiveNetworkInfo(network);
		// Cleared so the wait below waits for the reload, not for the earlier finished load.
		offline.done = false;
		controller.pause().stop().start().resume();
		AppTestSupport.waitUntil(() -> offline.done);
		assertNull(offline.loader.getErrorMessage());
		assertTrue(offline.data.status);
		assertEquals(List.of("offline"), lastCall().getValue().get("push_id"));
	}

	@Test
	public void assetSourceIsReadFromTheAppsAssets() {
		HttpDataLoader<String> asset = new HttpDataLoader<String>(controller.get());
		// The parser lambda returns the raw body as a string; loadInBackground runs here on the
		// test thread, with no loader manager involved.
		asset.setSource("file:///android_asset/views.json", (loader, in, encoding) -> Utils.readInputStream(in));

		assertTrue(asset.loadInBackground().contains("com.pelnodor.activity.MSViewActivity"));
		assertNull(asset.getErrorMessage());
	}

	@Test
	public void twoLoadsOfOneSourceWithOtherParametersBothReachServer() {
		// Both posts use loader id 1; restartLoader drops the first loader, but the first post had
		// already finished, so two calls reach the stub in order.
		post(MSApplication.SET_DEVICE, "first");
		Load second = post(MSApplication.SET_DEVICE, "second");

		assertTrue(second.data.status);
		assertEquals(2, WebServiceStub.calls().size());
		assertEquals(List.of("first"), WebServiceStub.calls().get(0).getValue().get("push_id"));
		assertEquals(List.of("second"), WebServiceStub.calls().get(1).getValue().get("push_id"));
	}

	/** Posts the device call's fields with the given push id, as the screens do: restartLoader. */
	private Load post(String source, String pushId) {
		// Field order matches the device call; the stub receives them as form fields.
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("lang", "es"));
		params.add(new BasicNameValuePair("phoneid", AppTestSupport.PHONE_ID));
		params.add(new BasicNameValuePair("push_id", pushId));
		params.add(new BasicNameValuePair("os", "android"));
		// A new loader for every post, so the method, fields and source set below never carry over
		// from an earlier call.
		Load load = new Load(new HttpDataLoader<UpdateResult>(controller.get()));
		load.loader.getHttpDataParams().httpMethod = "POST";
		load.loader.getHttpDataParams().httpParams = params;
		load.loader.setSource(source, new UpdateJSONParser());
		// restartLoader with id 1 replaces any loader already under that id and asks
		// load.onCreateLoader, which returns the loader prepared above.
		controller.get().getSupportLoaderManager().restartLoader(1, null, load);
		// Blocks until onLoadFinished sets done; the result or null is then in load.data.
		AppTestSupport.waitUntil(() -> load.done);
		return load;
	}

	private static Map.Entry<String, Map<String, List<String>>> lastCall() {
		List<Map.Entry<String, Map<String, List<String>>>> calls = WebServiceStub.calls();
		// The most recent call; this throws if the stub recorded none.
		return calls.get(calls.size() - 1);
	}

	/**
	 * Loader callbacks that hand the manager a prepared loader and keep the result it delivers.
	 */
	private static class Load implements LoaderManager.LoaderCallbacks<UpdateResult> {
		final HttpDataLoader<UpdateResult> loader;
		/**
		 * Volatile so the polling lambda reads the write made in onLoadFinished.
		 */
		volatile boolean done;
		UpdateResult data;

		Load(HttpDataLoader<UpdateResult> loader) {
			this.loader = loader;
		}

		@Override
		public Loader<UpdateResult> onCreateLoader(int id, Bundle args) {
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<UpdateResult> l, UpdateResult result) {
			// data is assigned before done, so any reader that sees done already sees the result.
			data = result;
			done = true;
		}

		@Override
		public void onLoaderReset(Loader<UpdateResult> l) {
		}
	}
}
