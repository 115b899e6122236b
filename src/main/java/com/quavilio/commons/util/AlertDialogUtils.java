/*
 * Builds and shows an AlertDialog from string resource ids, mapping the optional buttons onto the
 * dialog's positive, negative and neutral slots by their position in the argument list.
 */
package com.quavilio.commons.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialogUtils {

	/**
	 * Shows an alert with the title and message string resources, the optional view, and up to
	 * three buttons: positive, negative and neutral, in that order.
	 */
	public static void showAlertDialog(Context context, int title, int message, View view, AlertDialogButton... buttons) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setView(view);
		// Buttons past the third are ignored, and an empty list gives a dialog with no buttons.
		if (buttons.length > 0) {
			builder.setPositiveButton(buttons[0].text, buttons[0].listener);
		}
		if (buttons.length > 1) {
			builder.setNegativeButton(buttons[1].text, buttons[1].listener);
		}
		if (buttons.length > 2) {
			builder.setNeutralButton(buttons[2].text, buttons[2].listener);
		}
		builder.create().show();
	}

	/**
	 * Holds a string resource id for the label and the listener the dialog calls on click.
	 */
	public static class AlertDialogButton {
		private final int text;
		private final DialogInterface.OnClickListener listener;

		/**
		 * A null listener just closes the dialog.
		 */
		public AlertDialogButton(int text, DialogInterface.OnClickListener listener) {
			this.text = text;
			this.listener = listener;
		}
	}
}
