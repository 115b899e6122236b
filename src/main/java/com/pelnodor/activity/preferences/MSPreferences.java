/*
 * A base preference activity that opens the database helper and loads the user stored for this
 * device's secure Android id. When a user is found, it reports a page view named after the
 * subclass. The helper is closed in onDestroy. startPlaying plays a beep, and onPause schedules
 * the player's release one second later.
 */
package com.pelnodor.activity.preferences;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;

import com.pelnodor.MSApplication;
import com.pelnodor.R;
import com.pelnodor.db.MSOpenHelper;
import com.pelnodor.db.UserManager;
import com.pelnodor.model.User;
import com.quavilio.commons.util.Utils;
import com.dormedor.aam.activity.preference.LIPreferencesActivity;

public class MSPreferences extends LIPreferencesActivity {

    /**
     * This stays null when no user matches the device id, and then no page view is tracked.
     */
    protected User user;
    protected MSOpenHelper openHelper;

    private MediaPlayer mPlayer = null;
    private Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (openHelper == null)
			openHelper = new MSOpenHelper(this);

		UserManager um = new UserManager(openHelper);
		user = um.find(Utils.getSecureAndroidId(this));

        String page = null;
		// Subclasses other than these three report no page.
		if (this instanceof MSAlerts) page = "/alerts";
        else if (this instanceof MSReports) page = "/reports";
        else if (this instanceof MSSettings) page = "/settings";
		
		if (page != null && user != null)
            ((MSApplication) getApplication()).trackView(user, page);
	}

    @Override
    public void onDestroy() {
        // Subclasses share this helper, so it is closed once, here, before the superclass
        // teardown.
        if (openHelper != null)
            openHelper.close();
        super.onDestroy();
    }

    protected void startPlaying() {
        // The beep plays only when audio is enabled in MSSettings. Each call creates a new
        // MediaPlayer, after releasing the one before.
        if (MSSettings.isAudioEnabled(this)) {
            if (mPlayer != null)
                mPlayer.release();
            mPlayer = MediaPlayer.create(this, R.raw.beep);
            mPlayer.start();
        }
    }

    protected void stopPlaying() {
        if (mPlayer != null) {
            // The delay gives the beep time to finish. mPlayer is read again when the Runnable
            // runs, so it releases whichever player is current then and does nothing if it is
            // already null.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    if (mPlayer != null) {
                        mPlayer.release();
                        mPlayer = null;
                    }
                }
            }, 1000L);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopPlaying();
    }

}
