/*
 * Shows and hides progress dialogs through an activity's support FragmentManager, one per tag. The
 * kept instance copies its style into each new dialog it shows, and the tag is the only link
 * between showLoader and the matching hideLoader.
 */
package com.dormedor.aam.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * A loading indicator shown while a request runs. The instance a screen keeps only holds the
 * style: each showLoader adds a new, not cancelable dialog under its tag, and hideLoader
 * dismisses the one under that tag, so several requests may show at once.
 */
public class LIDialogFragment extends DialogFragment {

	private int loadingIndicatorStyle;

	public static LIDialogFragment newInstance() {
		LIDialogFragment dialog = new LIDialogFragment();
		// Back presses and outside touches cannot dismiss it, so only hideLoader removes the
		// loader.
		dialog.setCancelable(false);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setProgressStyle(loadingIndicatorStyle);
		dialog.setIndeterminate(true);
		return dialog;
	}

	/**
	 * Does nothing when a loader with this tag is already there.
	 */
	public void showLoader(FragmentActivity activity, String tag) {
		FragmentManager manager = activity.getSupportFragmentManager();
		if (manager.findFragmentByTag(tag) == null) {
			LIDialogFragment loader = newInstance();
			// The new dialog is the one that builds the ProgressDialog, so it needs the style
			// copied before show; left unset, the style is 0, the spinner.
			loader.setLoadingIndicatorStyle(loadingIndicatorStyle);
			loader.show(manager, tag);
		}
	}

	public void hideLoader(FragmentActivity activity, String tag) {
		Fragment loader = activity.getSupportFragmentManager().findFragmentByTag(tag);
		// Also false when nothing has that tag, so hiding twice does nothing;
		// dismissAllowingStateLoss lets it run even after the activity has saved its state.
		if (loader instanceof DialogFragment) {
			((DialogFragment) loader).dismissAllowingStateLoss();
		}
	}

	public void hideLoader(Fragment fragment, String tag) {
		hideLoader(fragment.getActivity(), tag);
	}

	/**
	 * A ProgressDialog style: ProgressDialog.STYLE_SPINNER (0) or STYLE_HORIZONTAL (1).
	 */
	public void setLoadingIndicatorStyle(int loadingIndicatorStyle) {
		this.loadingIndicatorStyle = loadingIndicatorStyle;
	}
}
