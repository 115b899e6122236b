/*
 * Shows one configured view inside a tab or an LIViewActivity. The view name in the arguments
 * picks its definition. Configured values are applied in onCreate, before the layout is built, so
 * showTitleView is already known when onCreateView decides whether to wrap the layout. The action
 * bar and title label are drawn once the activity exists. Subclasses change the layout, the menu
 * and what happens when another view opens.
 */
package com.dormedor.aam.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormedor.aam.LIApplication;
import com.dormedor.aam.R;
import com.dormedor.aam.analysis.LIAnalyticsManager;
import com.dormedor.aam.services.manager.LIViewManager;
import com.dormedor.aam.util.LIUtils;

/**
 * A configured view. Its arguments name the view (LIViewManager.VIEW_NAME); on creation the view's
 * configured properties are handed to the public setters, then handleArguments() reads the
 * arguments. It shows getViewLayout() under an optional title label, draws the action bar, tracks
 * itself when shown and opens other views by name.
 */
public class LIFragment extends Fragment {

	/** The title label above the layout, when the view shows one (showTitleView). */
	protected TextView titleViewLabel;

	/**
	 * May hold a string resource name, which getTitle resolves when it is read.
	 */
	private String title;
	private String viewName;
	private String source;
	private String sourceDomain;
	private boolean showNavigationBarTitle;
	/**
	 * Read only in onCreateView, so changing it after the view is built has no effect.
	 */
	private boolean showTitleView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Configured values are set before handleArguments runs, so a subclass reading its
		// arguments can override them.
		getViewDefinition().applyProperties(this);
		handleArguments();
		// Needed for onOptionsItemSelected to receive the home button.
		setHasOptionsMenu(true);
	}

	/**
	 * Reads the arguments the view was opened with (getArguments()), for subclasses.
	 */
	protected void handleArguments() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Not attached here; the fragment manager attaches the returned view to the container.
		View view = inflater.inflate(getViewLayout(), container, false);
		if (showTitleView) {
			LinearLayout layout = new LinearLayout(getActivity());
			layout.setOrientation(LinearLayout.VERTICAL);
			titleViewLabel = new TextView(getActivity());
			titleViewLabel.setGravity(Gravity.CENTER);
			// Eight density-independent pixels in pixels: at density 2.0 the padding is 16 px on
			// each side.
			int padding = (int) (8 * getResources().getDisplayMetrics().density);
			titleViewLabel.setPadding(padding, padding, padding, padding);
			layout.addView(titleViewLabel);
			// A height of 0 with weight 1 gives the layout all the height left under the label.
			layout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
			view = layout;
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Drawn here rather than in onCreateView because the action bar belongs to the activity,
		// and the label exists by now.
		drawNavigationBar();
		drawTitleView(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so coming back to the view tracks it again.
		trackEvent();
	}

	/**
	 * The layout resource of the view: by default an empty one.
	 */
	protected int getViewLayout() {
		return R.layout.li_view;
	}

	/**
	 * Shows the back arrow when the view has its own activity, and the view's title when
	 * showNavigationBarTitle is set (else the activity's).
	 */
	protected void drawNavigationBar() {
		LIActionBarHelper actionBar = getActionBarHelper();
		if (actionBar != null) {
			// The back arrow shows only when the fragment is hosted by LIViewActivity, for example
			// not in a tab of the main screen.
			actionBar.setDisplayHomeAsUpEnabled(getActivity() instanceof LIViewActivity);
			actionBar.setTitle(showNavigationBarTitle ? getTitle() : getActivity().getTitle());
		}
	}

	/**
	 * Writes the view's title in the title label, when there is one.
	 */
	protected void drawTitleView(Bundle savedInstanceState) {
		if (titleViewLabel != null) {
			titleViewLabel.setText(getTitle());
		}
	}

	/**
	 * The activity's action bar, or null when it has none.
	 */
	protected LIActionBarHelper getActionBarHelper() {
		// The platform action bar, which is null when the activity's theme has none.
		ActionBar actionBar = getActivity().getActionBar();
		return actionBar != null ? new LIActionBarHelper(actionBar) : null;
	}

	/**
	 * Tracks the view as shown, under its name.
	 */
	protected void trackEvent() {
		// The event id is the name of the view definition, not its title.
		LIAnalyticsManager.getInstance().trackEvent(this, "view", getViewDefinition().getName());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// android.R.id.home is the id the action bar gives its home or up button.
		if (item.getItemId() == android.R.id.home) {
			home();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The action bar's home button: goes back.
	 */
	protected void home() {
		getActivity().onBackPressed();
	}

	/**
	 * Shows the menu item, adding it to the menu first if needed.
	 */
	protected void showMenuButton(Menu menu, int id, int icon, int title, boolean showAsAction) {
		// Looked up first, so calling this again for the same id reuses the item instead of adding
		// a duplicate.
		MenuItem item = menu.findItem(id);
		if (item == null) {
			item = menu.add(Menu.NONE, id, Menu.NONE, title);
		}
		item.setIcon(icon);
		item.setShowAsAction(showAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
		item.setVisible(true);
	}

	protected void hideMenuButton(Menu menu, int id) {
		// The item is hidden, not removed, so showMenuButton can show it again with the same id.
		MenuItem item = menu.findItem(id);
		if (item != null) {
			item.setVisible(false);
		}
	}

	protected void openViewActivity(String viewName) {
		// LIViewManager turns the view name into the Intent that the overload below starts.
		openViewActivity(LIViewManager.getView(getActivity(), viewName));
	}

	protected void openViewActivity(Intent intent) {
		startActivity(intent);
	}

	public LIViewManager.LIViewDefinition getViewDefinition() {
		// Looked up again on every call; the fragment must have arguments, and they must carry
		// VIEW_NAME.
		return LIViewManager.getViewDefinition(getArguments().getString(LIViewManager.VIEW_NAME));
	}

	protected LIApplication getApplication() {
		// Assumes the application class is LIApplication or a subclass of it.
		return (LIApplication) getActivity().getApplication();
	}

	/**
	 * The string resource named by the title, else the title itself.
	 */
	public String getTitle() {
		// Needs an attached activity to resolve the resource name.
		return LIUtils.resolveString(getActivity(), title);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The view this one opens next.
	 */
	public String getViewName() {
		return viewName;
	}

	public void setViewName(String viewName) {
		this.viewName = viewName;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * The domain replacing "{DOMAIN}" in the view's sources.
	 */
	public String getSourceDomain() {
		return sourceDomain;
	}

	public void setSourceDomain(String sourceDomain) {
		this.sourceDomain = sourceDomain;
	}

	public boolean isShowNavigationBarTitle() {
		return showNavigationBarTitle;
	}

	public void setShowNavigationBarTitle(boolean showNavigationBarTitle) {
		this.showNavigationBarTitle = showNavigationBarTitle;
	}

	public void setShowTitleView(boolean showTitleView) {
		this.showTitleView = showTitleView;
	}

	/**
	 * The tag of the target fragment that opened this one, or null when the view was opened as a
	 * screen.
	 */
	public String getViewFragmentTargetTag() {
		// getTargetFragment is set only when another fragment targeted this one.
		return getTargetFragment() != null ? getTargetFragment().getTag() : null;
	}

	/**
	 * The on-screen position of the title label, or null without one.
	 */
	public int[] getYTitleBar() {
		if (titleViewLabel == null) {
			return null;
		}
		// location[0] is x and location[1] is y, both in screen pixels; the values are meaningful
		// only after the label has been laid out.
		int[] location = new int[2];
		titleViewLabel.getLocationOnScreen(location);
		return location;
	}

	/*
	 * The thumbnail looks LIAdapter reads from list and grid views are not configurable: each
	 * gives the value it reads as unset.
	 */

	public ImageView.ScaleType getThumbnailContentMode() {
		return null;
	}

	public Drawable getDefaultThumbnail() {
		return null;
	}

	public int getThumbnailSizeWidth() {
		return 0;
	}

	public int getThumbnailSizeHeight() {
		return 0;
	}

	/**
	 * The platform action bar, showing a custom view when one is set.
	 */
	public static class LIActionBarHelper {

		private final ActionBar actionBar;

		/**
		 * Package-private, so helpers come from getActionBarHelper, which returns null rather than
		 * wrapping a missing bar.
		 */
		LIActionBarHelper(ActionBar actionBar) {
			this.actionBar = actionBar;
		}

		public void setDisplayHomeAsUpEnabled(boolean enabled) {
			actionBar.setDisplayHomeAsUpEnabled(enabled);
		}

		public void setDisplayShowTitleEnabled(boolean enabled) {
			actionBar.setDisplayShowTitleEnabled(enabled);
		}

		public void setTitle(CharSequence title) {
			actionBar.setTitle(title);
		}

		public void setCustomView(View view) {
			actionBar.setCustomView(view);
			// The custom view appears only once display-show-custom is enabled, so both calls go
			// together.
			actionBar.setDisplayShowCustomEnabled(true);
		}
	}
}
