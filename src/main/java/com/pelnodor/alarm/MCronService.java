/*
 * Handles a fired medication cron. onCronLaunched finds the medication linked to the cron through
 * the medication_alarm table. If that medication's end time has passed, it switches off every cron
 * of the medication and saves each one through the cron manager. It still posts a notification for
 * this firing. The cron id is both the notification id and the pending intent request code, so
 * each cron owns one notification slot.
 */
package com.pelnodor.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.NotificationCompat;

import com.pelnodor.R;
import com.pelnodor.db.MSOpenHelper;
import com.pelnodor.db.MedicationManager;
import com.pelnodor.model.Medication;
import com.quavilio.commons.db.DBManager;
import com.quavilio.cron.CronService;
import com.quavilio.cron.db.CronOpenHelper;
import com.quavilio.cron.model.Cron;
import com.dormedor.aam.services.manager.LIViewManager;

import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MCronService extends CronService {

	private static final Logger LOG = LoggerFactory.getLogger(MCronService.class);
	
	@Override
	protected CronOpenHelper initCronOpenHelper(Context context) {
		return new MSOpenHelper(context);
	}

	@Override
	protected void onCronLaunched(SQLiteOpenHelper oh, Cron cron) {
		String sqlString = "SELECT medication.* FROM medication,medication_alarm WHERE medication_alarm_id=medication_id AND medication_cron_id=?";
		// Only the first matching row is used; other medications linked to the same cron are
		// ignored.
		Cursor medicationCursor = DBManager.select(oh, sqlString, new String[] { Long.toString(cron.getId()) });
		Medication medication = null;
		if (medicationCursor != null && medicationCursor.moveToFirst()) {
			medication = new Medication(medicationCursor);
			
			//Comprueba si la medicacion ha caducado...
			if((medication != null) && (medication.getTo() > 0L) && (medication.getTo() <= Calendar.getInstance().getTimeInMillis())){
				LOG.debug("La medicación ha caducado... se desactivan todas las alarmas...");
				//Caduco, desactivamos todas las alarmas de la medicacion...
				MedicationManager mManager = new MedicationManager(oh);
				// findCrons fills the list the loop reads; the notification below is still shown
				// for this firing after the crons are disabled.
				mManager.findCrons(oh.getReadableDatabase(), medication);
				for(Cron cronFounded : medication.getCrons()){
					cronFounded.setStatus(false);
					getCronManager().save(cronFounded, null);
				}
			}
			
		}
		if (medicationCursor != null)
			medicationCursor.close();
		if(medication != null && cron != null) 
			showAlarmNotification(medication, cron);
	}

	private void showAlarmNotification(Medication medication, Cron cron) {
		LOG.debug("ALERT: showAlarmNotification() - " + new Date().toString() + " medication: " + medication.toString());
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setLargeIcon(getIconApp());
		mBuilder.setSmallIcon(R.drawable.ic_launcher);
		mBuilder.setContentTitle(getString(R.string.notification_title) + " " + medication.getName());
		mBuilder.setContentText(getString(R.string.app_name));
		mBuilder.setWhen(new Date().getTime());
		// Creates an explicit intent for an Activity in your app
		Intent resultIntent = LIViewManager.getMainActivityView(this);
		resultIntent.putExtra("medicationId", medication.getId());
		
		// The cron id as request code gives each cron its own pending intent; with flags 0 an
		// existing one for the same cron is returned unchanged, extras included.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, (int) cron.getId(), resultIntent, 0);
		mBuilder.setContentIntent(resultPendingIntent);
		Notification notification = mBuilder.build();
		// Assigning instead of OR-ing replaces the builder's flags, leaving only auto-cancel so a
		// tap clears the notification.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The long id is cast to int the same way as the request code, so a later firing of the
		// same cron replaces its earlier notification.
		mNotifyMgr.notify((int) cron.getId(), notification);
	}
	

	
	// Propiedades.
	protected Bitmap getIconApp() {
		// The cast assumes ic_launcher resolves to a bitmap drawable.
		Bitmap bitmap = null;
		BitmapDrawable appIcon = (BitmapDrawable) getResources().getDrawable(
				R.drawable.ic_launcher);
		if (appIcon != null) {
			bitmap = appIcon.getBitmap();
		}
		return bitmap;
	}
	
}
