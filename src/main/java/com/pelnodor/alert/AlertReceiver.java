/*
 * Gives the cron receiver base the app's MSOpenHelper database and returns AlertService as its
 * cron service class.
 */
package com.pelnodor.alert;

import android.content.Context;

import com.pelnodor.db.MSOpenHelper;
import com.quavilio.cron.CronReceiver;
import com.quavilio.cron.db.CronOpenHelper;

public class AlertReceiver extends CronReceiver {

	@Override
	protected CronOpenHelper initCronOpenHelper(Context context) {
		return new MSOpenHelper(context);
	}

	@Override
	public Class<?> getCronService() {
		return AlertService.class;
	}

}
