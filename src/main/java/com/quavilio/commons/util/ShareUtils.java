/*
 * Sends plain text to another app through the system share chooser, with the subject and body
 * taken from a ShareContainer.
 */
package com.quavilio.commons.util;

import android.content.Context;
import android.content.Intent;

public class ShareUtils {

	/**
	 * Opens the share chooser, titled title, for a plain-text message with the container's subject
	 * and text.
	 */
	public static void share(Context context, String title, ShareContainer container) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, container.subject);
		intent.putExtra(Intent.EXTRA_TEXT, container.text);
		context.startActivity(Intent.createChooser(intent, title));
	}

	/**
	 * Plain holder; fields left null are put into the intent as null extras.
	 */
	public static class ShareContainer {
		public String subject;
		public String text;
	}
}
