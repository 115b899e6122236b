/*
 * Handles a fired symptom cron. onCronLaunched looks up the disease linked to the cron through the
 * disease_alarm table and posts a notification when one is found. The disease id picks both the
 * small icon and the title text through two parallel if-chains over MSApplication constants, and
 * it goes to the main activity as the diseaseId extra. The cron id serves as request code and
 * notification id, so later firings replace a cron's notification.
 */
package com.pelnodor.alert;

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

import com.pelnodor.MSApplication;
import com.pelnodor.R;
import com.pelnodor.db.MSOpenHelper;
import com.pelnodor.model.Disease;
import com.quavilio.commons.db.DBManager;
import com.quavilio.cron.CronService;
import com.quavilio.cron.db.CronOpenHelper;
import com.quavilio.cron.model.Cron;
import com.dormedor.aam.services.manager.LIViewManager;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertService extends CronService {

	private static final Logger LOG = LoggerFactory.getLogger(AlertService.class);
	
	@Override
	public CronOpenHelper initCronOpenHelper(Context context) {
		return new MSOpenHelper(context);
	}

	@Override
	protected void onCronLaunched(SQLiteOpenHelper oh, Cron cron) {
		String sqlString = "SELECT disease.* FROM disease,disease_alarm WHERE disease_alarm_id=disease_id AND disease_cron_id=?";
		// Only the first matching row becomes the Disease, and unlike medication crons, nothing is
		// disabled here.
		Cursor diseaseCursor = DBManager.select(oh, sqlString, new String[] { Long.toString(cron.getId()) });
		Disease disease = null;
		if (diseaseCursor != null && diseaseCursor.moveToFirst()) {
			disease = new Disease(diseaseCursor);
		}
		if (diseaseCursor != null)
			diseaseCursor.close();
		// If no row matches this cron, no notification is shown.
		if(disease != null && cron != null)
			showDiseaseNotification(disease, cron);
	}
	
	private void showDiseaseNotification(Disease disease, Cron cron) {
		LOG.debug("ALERT: showDiseaseNotification() - " + new Date().toString() + " disease: " + disease.toString());
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setLargeIcon(getIconApp());
		// getDiseaseLogo returns 0 for an id outside the seven constants, and that 0 is passed as
		// the small icon.
		mBuilder.setSmallIcon(getDiseaseLogo(disease.getId()));
		// An unknown id gives an empty name, so the title is the notification_title string
		// followed by one space.
		mBuilder.setContentTitle(getString(R.string.notification_title) + " " + getDiseaseName(disease.getId()));
		mBuilder.setContentText(getString(R.string.app_name));
		mBuilder.setWhen(new Date().getTime());
		// Creates an explicit intent for an Activity in your app
		Intent resultIntent = LIViewManager.getMainActivityView(this);
		resultIntent.putExtra("diseaseId", disease.getId());
		
		// With flags 0, an existing pending intent for the same cron is returned unchanged.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, (int) cron.getId(), resultIntent, 0);
		mBuilder.setContentIntent(resultPendingIntent);
		Notification notification = mBuilder.build();
		// Assigning replaces the builder's flags with auto-cancel alone, so tapping removes the
		// notification.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyMgr.notify((int) cron.getId(), notification);
	}
	
	// Propiedades.
	protected Bitmap getIconApp() {
		Bitmap bitmap = null;
		BitmapDrawable appIcon = (BitmapDrawable) getResources().getDrawable(
				R.drawable.ic_launcher);
		if (appIcon != null) {
			bitmap = appIcon.getBitmap();
		}
		return bitmap;
	}
	
	/**
	 * Maps a disease id to its title by comparing it against the seven MSApplication constants in
	 * turn; an id that matches none returns an empty string.
	 */
	protected String getDiseaseName(int diseaseSelected) {
		String name = "";
		if (diseaseSelected == MSApplication.SPASTICITY) {
			name = getString(R.string.spasticity_title);
		} else if (diseaseSelected == MSApplication.PAIN) {
			name = getString(R.string.pain_title);
		} else if (diseaseSelected == MSApplication.SLEEP) {
			name = getString(R.string.sleep_title);
		} else if (diseaseSelected == MSApplication.BLADDER) {
			name = getString(R.string.bladder_title);
		} else if (diseaseSelected == MSApplication.SPASMS) {
			name = getString(R.string.spasms_title);
		} else if (diseaseSelected == MSApplication.WALKING) {
			name = getString(R.string.walking_title);
		} else if (diseaseSelected == MSApplication.SUPPORT) {
			name = getString(R.string.support_title);
		}

		return name;
	}
	
	/**
	 * Mirrors getDiseaseName but maps to symptom icon drawables and returns 0 when no constant
	 * matches; a new disease needs a branch in both chains.
	 */
	private int getDiseaseLogo(int diseaseSelected) {
		int id = 0;
		if (diseaseSelected == MSApplication.SPASTICITY) {
			id = R.drawable.icon_simptom_paint_02;
		} else if (diseaseSelected == MSApplication.PAIN) {
			id = R.drawable.icon_simptom_pain_02;
		} else if (diseaseSelected == MSApplication.SLEEP) {
			id = R.drawable.icon_simptom_sleep_02;
		} else if (diseaseSelected == MSApplication.BLADDER) {
			id = R.drawable.icon_simptom_bladder_02;
		} else if (diseaseSelected == MSApplication.SPASMS) {
			id = R.drawable.icon_simptom_spasm_02;
		} else if (diseaseSelected == MSApplication.WALKING) {
			id = R.drawable.icon_simptom_walking_02;
		} else if (diseaseSelected == MSApplication.SUPPORT) {
			id = R.drawable.icon_simptom_help_02;
		}

		return id;
	}
}
