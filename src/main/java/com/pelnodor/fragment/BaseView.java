/*
 * Base fragment for disease screens: it keeps the same helper, user and beep lifecycle as the list
 * base, and adds the selected disease and disease option read from the fragment arguments.
 * openViewActivity puts both values into every outgoing intent under the keys handleArguments
 * reads, so the selection carries from screen to screen. drawNavigationBar replaces the plain
 * title with a custom view showing the disease name and icon, and getDiseaseName and
 * getDiseaseCode map the disease id to a string resource or an application code. trackEvent sends
 * the track title to analytics and builds a tracker path whose form depends on the title or on the
 * concrete subclass.
 */
package com.pelnodor.fragment;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnodor.MSApplication;
import com.pelnodor.R;
import com.pelnodor.activity.preferences.MSSettings;
import com.pelnodor.db.MSOpenHelper;
import com.pelnodor.db.UserManager;
import com.pelnodor.model.User;
import com.quavilio.commons.util.Utils;
import com.dormedor.aam.activity.LIFragment;
import com.dormedor.aam.analysis.LIAnalyticsManager;
import com.dormedor.aam.util.LIUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseView extends LIFragment {

	private static final Logger LOG = LoggerFactory.getLogger(BaseView.class);
	
	private MediaPlayer mPlayer = null;
	protected User user;
	/**
	 * Both disease fields stay 0 when the fragment has no arguments, and Bundle.getInt also gives
	 * 0 for a missing key.
	 */
	protected int diseaseSelected;
	protected int diseaseOptionSelected;
	private Handler mHandler = new Handler();

	private MSOpenHelper openHelper;
	
	/** Set the track title. */
	private String trackTitle;
	
	public BaseView() {
		super();
	}

	@Override
	protected void handleArguments() {
		super.handleArguments();

		if(this.getArguments() != null) {
			this.diseaseSelected = this.getArguments().getInt(MSApplication.DISEASE_SELECTED);
			this.diseaseOptionSelected = this.getArguments().getInt(MSApplication.DISEASE_OPTION_SELECTED);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(this.openHelper == null) {
			// Created once in onCreate and closed in onDestroy; onActivityCreated depends on it
			// already existing.
			this.openHelper = new MSOpenHelper(this.getActivity());
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		UserManager um = new UserManager(openHelper);
		// Looks up the device user synchronously; user stays null when no row matches.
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
			// Delayed by 1000 ms so a beep started by home or openViewActivity can play on; the
			// inner null check covers a release that already ran.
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
	protected void drawNavigationBar() {
		super.drawNavigationBar();
		
		// The custom title view is built only when the navigation bar title is shown; otherwise
		// the title set by the superclass stays.
		if(this.isShowNavigationBarTitle()) {
			this.getActionBarHelper().setDisplayShowTitleEnabled(false);
			LayoutInflater inflater = LayoutInflater.from(this.getActivity());
			View view = inflater.inflate(R.layout.actionbar_title, null);
			ImageView logo = (ImageView)view.findViewById(R.id.logo_disease);
			
			TextView title = (TextView)view.findViewById(R.id.title_disease);
			title.setText(this.getDiseaseName());
			((MSApplication)this.getApplication()).applyFontSize(title, R.dimen.font_size_type_1);
			
			// Logo according to the selected disease
			int resourceId = 0;
			
			if(this.diseaseSelected == MSApplication.SPASTICITY) {
				resourceId = R.drawable.icon_simptom_paint_02;
			} else if(this.diseaseSelected == MSApplication.PAIN) {
				resourceId = R.drawable.icon_simptom_pain_02;
			} else if(this.diseaseSelected == MSApplication.SLEEP) {
				resourceId = R.drawable.icon_simptom_sleep_02;
			} else if(this.diseaseSelected == MSApplication.BLADDER) {
				resourceId = R.drawable.icon_simptom_bladder_02;
			} else if(this.diseaseSelected == MSApplication.SPASMS) {
				resourceId = R.drawable.icon_simptom_spasm_02;
			} else if(this.diseaseSelected == MSApplication.WALKING) {
				resourceId = R.drawable.icon_simptom_walking_02;
			} else if(this.diseaseSelected == MSApplication.SUPPORT) {
				resourceId = R.drawable.icon_simptom_help_02;
			}
			
			logo.setBackgroundResource(resourceId);
			
			// The inflated view, with its text, font size and icon already applied, becomes the
			// action bar's custom view.
			this.getActionBarHelper().setCustomView(view);
		}
	}
	
	@Override
	protected void home() {
		this.startPlaying();
		this.getActivity().onBackPressed();
	}
	
	@Override
	protected void openViewActivity(Intent intent) {
		// Both ids are written before startPlaying and before the superclass opens the screen, so
		// the intent is complete when it leaves this method.
		intent.putExtra(MSApplication.DISEASE_SELECTED, this.diseaseSelected);
		intent.putExtra(MSApplication.DISEASE_OPTION_SELECTED, this.diseaseOptionSelected);
		this.startPlaying();
		super.openViewActivity(intent);
	}

	protected String getDiseaseName() {
		return this.getDiseaseName(this.diseaseSelected);
	}
	
	protected String getDiseaseName(int diseaseSelected) {
		// Returns an empty string for an id outside the seven known constants, for example the
		// default 0 when no arguments were given.
		String name = "";
		
		if(diseaseSelected == MSApplication.SPASTICITY) {
			name = this.getString(R.string.spasticity_title);
		} else if(diseaseSelected == MSApplication.PAIN) {
			name = this.getString(R.string.pain_title);
		} else if(diseaseSelected == MSApplication.SLEEP) {
			name = this.getString(R.string.sleep_title);
		} else if(diseaseSelected == MSApplication.BLADDER) {
			name = this.getString(R.string.bladder_title);
		} else if(diseaseSelected == MSApplication.SPASMS) {
			name = this.getString(R.string.spasms_title);
		} else if(diseaseSelected == MSApplication.WALKING) {
			name = this.getString(R.string.walking_title);
		} else if(diseaseSelected == MSApplication.SUPPORT) {
			name = this.getString(R.string.support_title);
		}
		
		return name;
	}
	
	protected String getDiseaseCode() {
		return this.getDiseaseCode(this.diseaseSelected);
	}
	
	protected String getDiseaseCode(int diseaseSelected) {
		// Delegates to MSApplication, so the code used in tracking paths is defined there and not
		// in this class.
		return ((MSApplication) getApplication()).getDiseaseCode(diseaseSelected);
	}

    public String getTrackTitle() {
        return trackTitle;
    }

    public void setTrackTitle(String trackTitle) {
        this.trackTitle = trackTitle;
    }
    
	@Override
    protected void trackEvent() {
        // Spaces are replaced first, so every comparison below uses the underscored form of the
        // title.
        String title = this.getTrackTitle().replace(" ", "_");

        if(LIUtils.hasValue(title)) {
        	// Track in analytics.
			LIAnalyticsManager.getInstance().trackEvent(this, "view", title);
			
			// Track in MS tracker
			String strUrl = null; 
			
			// Seven fixed screen titles map straight to a lowercase path, e.g.
			// "TermsAndConditions" gives "/termsandconditions"; every other title takes its path
			// from the subclass type, checked in this order, with disease code c giving "/c/info",
			// "/c/test", "/c/test/<step>", "/c/test/finished", "/c/results", or just "/c" when no
			// listed type matches.
			if(title.equals("Home") || title.equals("Test") || title.equals("Results") || title.equals("Alarms") || title.equals("More") || title.equals("TermsAndConditions") || title.equals("InformationSources")) {
				strUrl = "/" + title.toLowerCase();
			} else if(this instanceof DiseaseInfoView) {
				strUrl = "/" + this.getDiseaseCode() + "/info";
			} else if(this instanceof DiseaseTestView) {
				strUrl = "/" + this.getDiseaseCode() + "/test";
			} else if(this instanceof DiseaseWorkflowTestView) {
				// The step index is shown one-based: with currentStep 0 and code c the path is
				// "/c/test/1".
				strUrl = "/" + this.getDiseaseCode() + "/test/" + (((DiseaseWorkflowTestView)this).getDiseaseTest().currentStep+1);
			} else if(this instanceof DiseaseWorkFlowTestFinishedView) {
				strUrl = "/" + this.getDiseaseCode() + "/test/finished";
			} else if (this instanceof DiseaseResultsView) {
				strUrl = "/" + this.getDiseaseCode() + "/results";
			} else {
				strUrl = "/" + this.getDiseaseCode();
			}
			
			// The tracker call is made only when a user row was loaded for this device.
			if(strUrl != null && user != null) {
				((MSApplication) getApplication()).trackView(user, strUrl);
			}
        }        
	}
	
}
