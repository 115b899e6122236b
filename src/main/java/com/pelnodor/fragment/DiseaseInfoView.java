/*
 * Shows the information text for the selected disease. onCreateView hides the optional step label,
 * picks the text resource that matches diseaseSelected and applies the font size; drawTitleView
 * writes a title built from the disease name. getTrackTitle returns "Info_" plus the disease name,
 * which BaseView.trackEvent sends to analytics and, because this is a DiseaseInfoView, reports
 * under the path "/<code>/info".
 */
package com.pelnodor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnodor.MSApplication;
import com.pelnodor.R;

public class DiseaseInfoView extends BaseView {

    private TextView contentView;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        TextView stepTxt = (TextView)view.findViewById(R.id.step_text);
        // The layout may lack a step label, so it is hidden only when findViewById found one.
        if (stepTxt != null) {
            stepTxt.setVisibility(View.GONE);
        }

        contentView = (TextView)view.findViewById(R.id.content);
		
		// For an id outside the seven constants no text is set, and contentView keeps whatever
		// text the layout gives it.
		if(this.diseaseSelected == MSApplication.SPASTICITY) {
    		contentView.setText(this.getString(R.string.info_spasticity_text));
    	} else if(this.diseaseSelected == MSApplication.PAIN) {
    		contentView.setText(this.getString(R.string.info_pain_text));
    	} else if(this.diseaseSelected == MSApplication.SLEEP) {
    		contentView.setText(this.getString(R.string.info_sleep_text));
    	} else if(this.diseaseSelected == MSApplication.BLADDER) {
    		contentView.setText(this.getString(R.string.info_bladder_text));
    	}  else if(this.diseaseSelected == MSApplication.SPASMS) {
    		contentView.setText(this.getString(R.string.info_spasms_text));
    	}  else if(this.diseaseSelected == MSApplication.WALKING) {
    		contentView.setText(this.getString(R.string.info_walking_text));
    	}  else if(this.diseaseSelected == MSApplication.SUPPORT) {
    		contentView.setText(this.getString(R.string.info_support_text));
    	}
		
		((MSApplication)this.getApplication()).applyFontSize(contentView, R.dimen.font_size_type_4);
		
		return view;
	}

	@Override
    protected void drawTitleView(Bundle savedInstanceState) {
		super.drawTitleView(savedInstanceState);
		
		if(this.titleViewLabel != null) {
			// The disease name fills the format argument of the info_about_label string; this is
			// done only when the superclass created a title label.
			this.titleViewLabel.setText(String.format(this.getString(R.string.info_about_label), this.getDiseaseName()));
			((MSApplication)this.getApplication()).applyFontSize(this.titleViewLabel, R.dimen.font_size_type_4);
		}
	}

	@Override
    protected int getViewLayout() {
		return R.layout.ms_disease_info_view;
	}

    @Override
    public String getTrackTitle() {
        // Overrides the stored track title, so setTrackTitle has no effect on this screen's
        // tracking; a disease name with spaces becomes underscored in trackEvent.
        return "Info_" + this.getDiseaseName();
    }

}
