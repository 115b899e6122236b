/*
 * Gives the cron receiver base the app's MSOpenHelper database and returns MCronService as its
 * cron service class.
 */
package com.pelnodor.alarm;

import android.content.Context;

import com.pelnodor.db.MSOpenHelper;
import com.quavilio.cron.CronReceiver;
import com.quavilio.cron.db.CronOpenHelper;

public class MCronReceiver extends CronReceiver {

	@Override
	protected CronOpenHelper initCronOpenHelper(Context context) {
		return new MSOpenHelper(context);
	}

	@Override
	public Class<?> getCronService() {
		return MCronService.class;
	}
	
}
