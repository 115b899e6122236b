/*
 * Home screen with one button per condition. Each button carries its condition constant as its
 * tag. All the buttons share one click listener, which copies the tapped button's tag into
 * diseaseSelected and then opens the next view, so the screen that follows knows which condition
 * was chosen.
 */
package com.pelnodor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnodor.MSApplication;
import com.pelnodor.R;

public class HomeView extends BaseView {

	private View spasticityButton;
	private View painButton;
	private View sleepButton;
	private View bladderButton;
	private View spasmButton;
	private View walkingButton;
	private View supportButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		spasticityButton = view.findViewById(R.id.spasticity_btn);
		painButton = view.findViewById(R.id.pain_btn);
		sleepButton = view.findViewById(R.id.sleep_btn);
		bladderButton = view.findViewById(R.id.bladder_btn);
		spasmButton = view.findViewById(R.id.spasm_btn);
		walkingButton = view.findViewById(R.id.walking_btn);
		supportButton = view.findViewById(R.id.support_btn);

		// The tags must be Integers, because the listener casts each tag to Integer and unboxes
		// it.
		spasticityButton.setTag(MSApplication.SPASTICITY);
		painButton.setTag(MSApplication.PAIN);
		sleepButton.setTag(MSApplication.SLEEP);
		bladderButton.setTag(MSApplication.BLADDER);
		spasmButton.setTag(MSApplication.SPASMS);
		walkingButton.setTag(MSApplication.WALKING);
		supportButton.setTag(MSApplication.SUPPORT);

		spasticityButton.setOnClickListener(onClickButton);
		painButton.setOnClickListener(onClickButton);
		sleepButton.setOnClickListener(onClickButton);
		bladderButton.setOnClickListener(onClickButton);
		spasmButton.setOnClickListener(onClickButton);
		walkingButton.setOnClickListener(onClickButton);
		supportButton.setOnClickListener(onClickButton);

		return view;
	}

	@Override
	protected int getViewLayout() {
		return R.layout.ms_home_view;
	}

	private View.OnClickListener onClickButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Assigned before openViewActivity so the opened view sees the new choice rather than
			// the previous one.
			diseaseSelected = ((Integer) v.getTag()).intValue();
			openViewActivity(getViewName());
		}
	};

}
