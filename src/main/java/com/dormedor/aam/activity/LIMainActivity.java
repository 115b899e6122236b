/*
 * Builds the main screen as a FragmentTabHost in code, with no layout file. Each JSON tab entry
 * gives a view name, a title resource name and an icon resource name. The view name becomes the
 * tab tag and the fragment's argument, and its definition gives the fragment class. A missing
 * resource or class stops startup.
 */
package com.dormedor.aam.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;

import com.dormedor.aam.R;
import com.dormedor.aam.services.manager.LIViewManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main screen: one tab per configured tab (LIViewManager.getTabs()), each showing its view's
 * fragment under an indicator made by createTabView.
 */
public abstract class LIMainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentTabHost tabHost = new FragmentTabHost(this);
		setContentView(tabHost);
		// Tabs can be added only after setup has given the host its fragment manager and its
		// content id.
		tabHost.setup(this, getSupportFragmentManager(), R.id.li_tab_content);

		JSONArray tabs = LIViewManager.getTabs();
		for (int i = 0; i < tabs.length(); i++) {
			JSONObject tab = tabs.optJSONObject(i);
			// optString gives an empty string when "view" is missing, and that empty name is then
			// used as the tag and looked up.
			String viewName = tab.optString("view");
			Bundle args = new Bundle();
			// LIFragment.getViewDefinition reads this argument to find its configuration.
			args.putString(LIViewManager.VIEW_NAME, viewName);
			try {
				// No text size or typeface is configured: the indicator keeps its layout's.
				View indicator = createTabView(this, getString(getResource(tab.optString("title"), "string")), 0, null,
						getResources().getDrawable(getResource(tab.optString("icon"), "drawable")));
				// The fragment class is loaded by name from the view definition, and the tab host
				// creates it with args when the tab is first shown.
				tabHost.addTab(tabHost.newTabSpec(viewName).setIndicator(indicator),
						Class.forName(LIViewManager.getViewDefinition(viewName).getFragmentClass()), args);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("tab " + viewName, e);
			}
		}
	}

	private int getResource(String name, String type) {
		// Looks the name up as a resource of the given type in the application's package; the
		// result is 0 when there is none, and getString or getDrawable then throw.
		return getResources().getIdentifier(name, type, getPackageName());
	}

	/**
	 * The indicator of a tab: its title (in size sp when above 0, and typeface when not null) and
	 * icon.
	 */
	protected abstract View createTabView(Context context, String text, int size, Typeface typeface, Drawable icon);
}
