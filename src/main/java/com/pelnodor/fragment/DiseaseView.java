/*
 * Menu screen for one disease with buttons leading to its info, test and results screens. Each
 * button carries an MSApplication option constant as its tag. One shared listener reads the tag,
 * stores it in diseaseOptionSelected, and passes the matching view name to openViewActivity. The
 * Intent override relies on that stored option being set before the call, so it can mark only the
 * test screen as no-history.
 */
package com.pelnodor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnodor.MSApplication;
import com.pelnodor.R;
import com.dormedor.aam.view.LIButton;

public class DiseaseView extends BaseView {

	private LIButton infoButton;
	private LIButton testButton;
	private LIButton resultsButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

        infoButton = (LIButton) view.findViewById(R.id.info_btn);
        testButton = (LIButton) view.findViewById(R.id.test_btn);
        resultsButton = (LIButton) view.findViewById(R.id.results_btn);

        // The tags are boxed Integers, which the shared listener casts back to tell the three
        // buttons apart.
        infoButton.setTag(MSApplication.INFO);
        testButton.setTag(MSApplication.TEST);
        resultsButton.setTag(MSApplication.RESULTS);

        infoButton.setOnClickListener(onClickButton);
        testButton.setOnClickListener(onClickButton);
        resultsButton.setOnClickListener(onClickButton);

		infoButton.setText(String.format(getString(R.string.info_about_label), getDiseaseName()));
		testButton.setText(String.format(getString(R.string.test_about_label), getDiseaseName()));
		// Unlike the other two labels, the results label is formatted with an empty argument
		// instead of the disease name.
		resultsButton.setText(String.format(getString(R.string.results_about_label), ""));

		MSApplication app = ((MSApplication) getApplication());
		app.applyFontSize(infoButton, R.dimen.font_size_type_1);
		app.applyFontSize(testButton, R.dimen.font_size_type_1);
		app.applyFontSize(resultsButton, R.dimen.font_size_type_1);

		return view;
	}

	@Override
	protected void openViewActivity(Intent intent) {
		// diseaseOptionSelected was stored by the click listener just before this call. Info and
		// results intents go on with their flags unchanged.
		if (diseaseOptionSelected == MSApplication.TEST) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		}
		super.openViewActivity(intent);
	}

	/**
	 * This field is initialized when the fragment object is constructed, so it already exists by
	 * the time onCreateView attaches it to the buttons.
	 */
	private View.OnClickListener onClickButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The option is stored before openViewActivity runs, because the Intent override reads
			// it to decide on the no-history flag.
			diseaseOptionSelected = (Integer) v.getTag();

			if (diseaseOptionSelected == MSApplication.INFO) {
				openViewActivity("DiseaseInfoView");
			} else if (diseaseOptionSelected == MSApplication.TEST) {
				openViewActivity("DiseaseTestView");
			} else if (diseaseOptionSelected == MSApplication.RESULTS) {
				openViewActivity("DiseaseResultsView");
			}

		}
	};

	@Override
	protected int getViewLayout() {
		return R.layout.ms_disease_view;
	}

	@Override
	public String getTrackTitle() {
		return this.getDiseaseName();
	}

}
