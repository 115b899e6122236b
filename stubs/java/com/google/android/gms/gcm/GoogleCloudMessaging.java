// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (GCM client).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging instance;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	/** Set by a test to make register fail, as it does offline; null registers. */
	public static IOException failure;

	/**
	 * A new registration id on every call.
	 */
	public String register(String... senderIds) throws IOException {
		if (failure != null) {
			throw failure;
		}
		return "stub-" + UUID.randomUUID();
	}

	/**
	 * The intent's "message_type" extra; a message without one is a regular message.
	 */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
