/*
 * Routes taps in the More table by view name. Settings, alerts and reports open their preference
 * activities through openViewActivity. The MS and EME entries open a URI with an ACTION_VIEW
 * intent, and any other name falls through to the base table behavior.
 */
package com.pelnodor.fragment;

import android.content.Intent;
import android.net.Uri;

import com.pelnodor.MSApplication;
import com.pelnodor.activity.preferences.MSAlerts;
import com.pelnodor.activity.preferences.MSReports;
import com.pelnodor.activity.preferences.MSSettings;

public class MoreView extends BaseVerticalTableView {

	private static final String CLASSTAG = MoreView.class.getSimpleName();

	public static final String SETTINGS_VIEW = "SettingsView";
	public static final String ALERTS_VIEW = "AlertsView";
	public static final String REPORTS_VIEW = "ReportsView";
	public static final String MS_VIEW = "MSView";
	public static final String EME_VIEW = "EMEView";

	@Override
	protected void openViewActivity(String viewName, int index) {
		if (viewName.equals(SETTINGS_VIEW)) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), MSSettings.class);
			openViewActivity(intent);
		} else if (viewName.equals(ALERTS_VIEW)) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), MSAlerts.class);
			openViewActivity(intent);
		} else if (viewName.equals(REPORTS_VIEW)) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), MSReports.class);
			openViewActivity(intent);
		} else if (viewName.equals(MS_VIEW)) {
			Uri uriMS = null;
			// A Spanish locale gets the Spanish terms URI; every other language gets the English
			// one.
			if (getApplication().getLocale().getLanguage().equals("es")) {
				uriMS = MSApplication.URI_TERMS_AND_CONDITIONS_ES;
			} else {
				uriMS = MSApplication.URI_TERMS_AND_CONDITIONS_EN;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW, uriMS);
			// Started directly with startActivity rather than through openViewActivity(Intent),
			// unlike the three preference screens.
			startActivity(intent);
		} else if (viewName.equals(EME_VIEW)) {
			Intent intent = new Intent(Intent.ACTION_VIEW, MSApplication.EME_URL);
			startActivity(intent);
		} else {
			super.openViewActivity(viewName, index);
		}
	}

}
