package com.dormedor.aam.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.dormedor.aam.services.manager.LIViewManager;

/**
 * Hosts the view named in its Intent (LIViewManager.getView): the view's configured fragment,
 * given the Intent's extras as arguments.
 */
public class LIViewActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			String viewName = getIntent().getStringExtra(LIViewManager.VIEW_NAME);
			Fragment fragment = Fragment.instantiate(this,
					LIViewManager.getViewDefinition(viewName).getFragmentClass(), getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}
