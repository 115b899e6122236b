/*
 * Base screen for list views that ties a database helper, the device's user, a short beep and view
 * tracking to the host lifecycle. onCreate creates the MSOpenHelper once, onActivityCreated uses
 * it to load the user whose id comes from Utils.getSecureAndroidId, and onDestroy closes it, so
 * the helper exists for the whole span in which user is read. home and openViewActivity play the
 * beep before navigating when audio is enabled in settings, and onPause schedules the player's
 * release. trackEvent turns the track title into an analytics event and, when a user was found, a
 * "/title" path sent to the application's trackView.
 */
package com.pelnodor.fragment;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;

import com.pelnodor.MSApplication;
import com.pelnodor.R;
import com.pelnodor.activity.preferences.MSSettings;
import com.pelnodor.db.MSOpenHelper;
import com.pelnodor.db.UserManager;
import com.pelnodor.model.User;
import com.quavilio.commons.util.Utils;
import com.dormedor.aam.activity.LIVerticalTableViewActivity;
import com.dormedor.aam.analysis.LIAnalyticsManager;
import com.dormedor.aam.util.LIUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseVerticalTableView extends LIVerticalTableViewActivity {

	private static final Logger LOG = LoggerFactory.getLogger(BaseVerticalTableView.class);
	
	/**
	 * Holds at most one player: startPlaying releases any previous one before creating the next.
	 */
	private MediaPlayer mPlayer = null;
	protected User user;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * the delayed release runs on that thread.
	 */
	private Handler mHandler = new Handler();

	private MSOpenHelper openHelper;
	
	/** Set the track title. */
	private String trackTitle;
	
	public BaseVerticalTableView() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Creates the helper only when none exists yet, so a repeated onCreate on the same
		// instance reuses it.
		if(this.openHelper == null) {
			this.openHelper = new MSOpenHelper(this.getActivity());
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Get the user of the device
		UserManager um = new UserManager(openHelper);
		// Runs after onCreate, so openHelper is already set; user stays null when no row matches
		// this device's id.
		this.user = um.find(Utils.getSecureAndroidId(this.getActivity()));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		this.stopPlaying();
	}
	
	@Override
	public void onDestroy() {
		if(this.openHelper != null) {
			this.openHelper.close();
		}
			
		super.onDestroy();
	}
	
	protected void startPlaying() {
		// Does nothing when audio is disabled in MSSettings, leaving mPlayer as it was.
		if(MSSettings.isAudioEnabled(this.getActivity())) {
			if (mPlayer != null) {
				mPlayer.release();
			}
			mPlayer = MediaPlayer.create(this.getActivity(), R.raw.beep);
			mPlayer.start();
		}
	}
	 
	protected void stopPlaying() {
		if(mPlayer != null) {
			// Release is delayed 1000 ms rather than done at once, so a beep started just before
			// leaving the screen can keep playing; the runnable re-checks for null because another
			// release may have cleared the field first.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mPlayer != null) {
						mPlayer.release();
						mPlayer = null;
					}
				}
			}, 1000);
		}
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
        this.hideMenuButton(menu, R.id.menu_add);
    }
	
	@Override
	protected void home() {
		this.startPlaying();
		this.getActivity().onBackPressed();
	}
	
	@Override
	protected void openViewActivity(Intent intent) {
		this.startPlaying();
		super.openViewActivity(intent);
	}

    public String getTrackTitle() {
        return trackTitle;
    }

    public void setTrackTitle(String trackTitle) {
        this.trackTitle = trackTitle;
    }
    
	@Override
    protected void trackEvent() {
        // Spaces become underscores, e.g. "My Results" gives "My_Results" and, below, the path
        // "/my_results".
        String title = this.getTrackTitle().replace(" ", "_");

        if(LIUtils.hasValue(title)) {
        	// Track in analytics.
			LIAnalyticsManager.getInstance().trackEvent(this, "view", title);
			
			// Track in MS tracker
			String strUrl = "/" + title.toLowerCase();
			
			// The view is reported to the application only when a user row was found for this
			// device.
			if(strUrl != null && user != null) {
				((MSApplication) getApplication()).trackView(user, strUrl);
			}
        }        
	}
	
}
