/*
 * Confirmation screen shown after a disease test has been saved. handleArguments reads the
 * selected disease, the selected option and a parcelled DiseaseTest from the fragment arguments.
 * onCreateView then shows the saved-description text for that disease and sizes the content and
 * both buttons. Clicking the results button logs the test's score and passes getViewName() to
 * openViewActivity.
 */
package com.pelnodor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelnodor.MSApplication;
import com.pelnodor.R;
import com.pelnodor.model.test.DiseaseTest;
import com.dormedor.aam.util.Log;

public class DiseaseWorkFlowTestFinishedView extends BaseView {

	private static final String CLASSTAG = DiseaseWorkFlowTestFinishedView.class.getSimpleName();

	private TextView contentView;
	private Button resultsButton;
	private Button finishedButton;
	private DiseaseTest diseaseTest;

	@Override
	protected void handleArguments() {
		super.handleArguments();

		// With no arguments bundle, the fields keep whatever super.handleArguments() left in them.
		// diseaseTest, which is assigned only here, then stays null.
		if (getArguments() != null) {
			// These reads come after super.handleArguments(), so they replace any values the
			// superclass left in these fields.
			diseaseSelected = getArguments().getInt(MSApplication.DISEASE_SELECTED);
			diseaseOptionSelected = getArguments().getInt(MSApplication.DISEASE_OPTION_SELECTED);
			// getParcelable returns null when the bundle has no entry under "diseaseTest", so the
			// key must match the one used when the arguments were built.
			diseaseTest = getArguments().getParcelable("diseaseTest");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// If diseaseSelected matches none of the seven constants below, no branch runs and this
		// view keeps the text from its layout.
		contentView = (TextView) view.findViewById(R.id.content);
		resultsButton = (Button) view.findViewById(R.id.view_results_btn);
		finishedButton = (Button) view.findViewById(R.id.button_finished);

		// Disease index: 0 spasticity, 1 pain, 2 sleep, 3 bladder, 4 spasms, 5 walking, 6 support
		if(diseaseSelected == MSApplication.SPASTICITY) {
			contentView.setText(getString(R.string.test_spasticity_saved_description));
		} else if(diseaseSelected == MSApplication.PAIN) {
			contentView.setText(getString(R.string.test_pain_saved_description));
		} else if(diseaseSelected == MSApplication.SLEEP) {
			contentView.setText(getString(R.string.test_sleep_saved_description));
		} else if(diseaseSelected == MSApplication.BLADDER) {
			contentView.setText(getString(R.string.test_bladder_saved_description));
		}  else if(diseaseSelected == MSApplication.SPASMS) {
			contentView.setText(getString(R.string.test_spasms_saved_description));
		} else if(diseaseSelected == MSApplication.WALKING) {
			contentView.setText(getString(R.string.test_walking_saved_description));
		}  else if(diseaseSelected == MSApplication.SUPPORT) {
			contentView.setText(getString(R.string.test_support_saved_description));
		}

		resultsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The score goes only to the debug log. Nothing on this screen displays it.
				Log.d(CLASSTAG, "SCORE: " + diseaseTest.getScore());
				openViewActivity(getViewName());
			}
		});

		((MSApplication) getApplication()).applyFontSize(contentView, R.dimen.font_size_type_4);
		((MSApplication) getApplication()).applyFontSize(resultsButton, R.dimen.font_size_type_1);
		((MSApplication) getApplication()).applyFontSize(finishedButton, R.dimen.font_size_type_1);

		return view;
	}

	@Override
	protected int getViewLayout() {
		return R.layout.ms_disease_workflow_test_finished_view;
	}

	@Override
	public String getTrackTitle() {
		// For example, a disease named "Sleep" is tracked as "Test_Sleep_finished", following the
		// "Test_Sleep" title of the test's opening screen.
		return "Test_" + this.getDiseaseName() + "_finished";
	}
}
