package com.pelnodor.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.pelnodor.R;
import com.pelnodor.activity.MSSplashActivity;
import com.pelnodor.utils.Utils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles GCM intents one at a time off the main thread. Only regular messages whose "message"
 * extra holds JSON produce a notification.
 */
public class GCMIntentService extends IntentService {
	private final static String CLASSTAG = GCMIntentService.class.getSimpleName();

	public GCMIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type: send errors and deleted
			 * messages are ignored, only regular GCM messages are shown.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

				String gcmMessage = extras.getString("message");
				try {
					// The "message" extra must be a JSON object with string fields "title" and
					// "message". Bad JSON or a missing field throws JSONException, and no
					// notification is shown.
					JSONObject gcmMessageJson = new JSONObject(gcmMessage);
					String title = gcmMessageJson.getString("title");
					String message = gcmMessageJson.getString("message");
					String notificationTicker = getString(R.string.app_name) + ": " + message;
					Bitmap icon = Utils.getIconApp(getResources());
					Intent detailsIntent = new Intent();
					detailsIntent.setClass(this, MSSplashActivity.class);
					// Casting the millisecond time to int keeps its low 32 bits, giving each
					// message a different notification id.
					Utils.showNotification(this, detailsIntent, (int) new Date().getTime(), title, message, null, notificationTicker, icon, R.drawable.ic_launcher, Notification.DEFAULT_SOUND);
					Log.i(CLASSTAG, "Received: " + extras.toString() + " - " + extras.getString("message"));					
				} catch (JSONException e) {
					Log.d(CLASSTAG, e.getMessage());
				}
			}
		}
		// Runs for every intent, ignored types included, to release the wake lock taken by the
		// receiver.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}
}
