package com.pelnodor.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.NotificationCompat;

import com.pelnodor.R;

import java.util.Date;

/**
 * Notification and resource helpers for the app.
 */
public class Utils {

  /**
   * Show notification.
   * 
   * @param service Service showing the notification.
   * @param resultIntent Intent to open when the notification is opened.
   * @param requestCode Request code of the intent, also used as notification id.
   * @param title Title of notification.
   * @param message Body of notification.
   * @param info Additional info text (not shown).
   * @param ticker Ticker text.
   * @param largeIcon Large icon (not shown).
   * @param smallIcon Small icon resource id.
   * @param defaults Default notification options.
   */
  public static void showNotification(Service service, Intent resultIntent, int requestCode, String title,
      String message, String info, String ticker, Bitmap largeIcon, int smallIcon, int defaults) {

    // The request code both keys this PendingIntent and serves as the notification id. Reusing a
    // code therefore reuses a matching PendingIntent and replaces the earlier notification.
    PendingIntent intent = PendingIntent.getActivity(service, requestCode, resultIntent, 0);

    // @formatter:off
    NotificationCompat.Builder builder = new NotificationCompat.Builder(service)
        .setSmallIcon(smallIcon)
        .setContentTitle(title)
        .setContentText(message)
        .setStyle(new NotificationCompat.BigTextStyle()
             .bigText(message))
        .setTicker(ticker)
        .setWhen(new Date().getTime())
        .setDefaults(defaults)
        .setContentIntent(intent);
    // @formatter:on

    if (defaults != 0) {
      builder.setDefaults(defaults);
    }
    Notification notification = builder.build();

    // Dismiss the notification when it is clicked.
    notification.flags |= Notification.FLAG_AUTO_CANCEL;

    // Pass the notification to the NotificationManager service to have it appear to the user.
    NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

    // A later call with the same requestCode updates the shown notification instead of adding a
    // new one.
    manager.notify(requestCode, notification);
  }

  /**
   * Get the icon app bitmap.
   * 
   * @param resources Application resources.
   * @return The bitmap for the icon.
   */
  public static Bitmap getIconApp(Resources resources) {
    Bitmap bitmap = null;
    // The cast assumes ic_launcher resolves to a BitmapDrawable. Any other drawable type throws
    // ClassCastException here.
    BitmapDrawable appIcon = (BitmapDrawable) resources.getDrawable(R.drawable.ic_launcher);
    if (appIcon != null) {
      bitmap = appIcon.getBitmap();
    }
    return bitmap;
  }
}
