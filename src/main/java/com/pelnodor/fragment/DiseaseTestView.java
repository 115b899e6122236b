/*
 * Shows the opening screen of a disease test. The body text is chosen by the selected disease, and
 * the title is the test label formatted with the disease name. The start button passes
 * getViewName() to openViewActivity, and every Intent routed through this class's override is
 * flagged as no-history.
 */
package com.pelnodor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnodor.MSApplication;
import com.pelnodor.R;

public class DiseaseTestView extends BaseView {

	private TextView contentView;
	private View startTestButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// findViewById returns null when the inflated layout has no step_text view, so the check
		// skips hiding it rather than failing.
		TextView stepTxt = (TextView) view.findViewById(R.id.step_text);
		if (stepTxt != null) {
			stepTxt.setVisibility(View.GONE);
		}
		// If diseaseSelected matches none of the seven constants below, no branch runs and this
		// view keeps the text its layout gives it.
		contentView = (TextView) view.findViewById(R.id.content);

		// Disease index: 0 spasticity, 1 pain, 2 sleep, 3 bladder, 4 spasms, 5 walking, 6 support
		if (diseaseSelected == MSApplication.SPASTICITY) {
			contentView.setText(getString(R.string.test_spasticity_text));
		} else if (diseaseSelected == MSApplication.PAIN) {
			contentView.setText(getString(R.string.test_pain_text));
		} else if (diseaseSelected == MSApplication.SLEEP) {
			contentView.setText(getString(R.string.test_sleep_text));
		} else if (diseaseSelected == MSApplication.BLADDER) {
			contentView.setText(getString(R.string.test_bladder_text));
		}  else if (diseaseSelected == MSApplication.SPASMS) {
			contentView.setText(getString(R.string.test_spasms_text));
		}  else if (diseaseSelected == MSApplication.WALKING) {
			contentView.setText(getString(R.string.test_walking_text));
		}  else if (diseaseSelected == MSApplication.SUPPORT) {
			contentView.setText(getString(R.string.test_support_text));
		}

		((MSApplication) getApplication()).applyFontSize(contentView, R.dimen.font_size_type_4);

		startTestButton = view.findViewById(R.id.start_test_btn);
		startTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openViewActivity(getViewName());
			}
		});

		((MSApplication) getApplication()).applyFontSize(startTestButton, R.dimen.font_size_type_1);

		return view;
	}

	@Override
	protected void drawTitleView(Bundle savedInstanceState) {
		super.drawTitleView(savedInstanceState);

		if (titleViewLabel != null) {
			// test_about_label is used as a format string with the disease name as its single
			// argument, the same label DiseaseView puts on its test button.
			titleViewLabel.setText(String.format(getString(R.string.test_about_label), getDiseaseName()));

			((MSApplication) getApplication()).applyFontSize(titleViewLabel, R.dimen.font_size_type_4);
		}
	}

	@Override
	protected int getViewLayout() {
		return R.layout.ms_disease_test_view;
	}

	@Override
	protected void openViewActivity(Intent intent) {
		// setFlags replaces any flags already on the intent, so FLAG_ACTIVITY_NO_HISTORY is the
		// only flag left. The started activity is then dropped from the history once the user
		// leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		super.openViewActivity(intent);
	}

	@Override
	public String getTrackTitle() {
		// For example, a disease named "Pain" is tracked as "Test_Pain".
		return "Test_" + this.getDiseaseName();
	}
}
