/*
 * Lists the configured items of a view and opens a view for the tapped row. The ListView comes
 * from onCreateView, and loadContent runs in onActivityCreated, which always comes later, so the
 * list exists when it is filled. Each load builds a new row adapter by reflection and wraps it as
 * the single section of a new LISectionedAdapter. A tap passes the position and all items to the
 * opened view through LIResourceManager.
 */
package com.dormedor.aam.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dormedor.aam.R;
import com.dormedor.aam.adapter.LIAdapter;
import com.dormedor.aam.adapter.LISection;
import com.dormedor.aam.adapter.LISectionedAdapter;
import com.dormedor.aam.model.list.LIListItem;
import com.dormedor.aam.services.manager.LIResourceManager;
import com.dormedor.aam.util.LIUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A view listing LIListItems: loadContent() (by default the configured items) fills one section
 * whose rows come from the configured row adapter (cellViewClass, made with this fragment as its
 * argument). A tapped row opens its item's view, else getViewName().
 */
public class LIVerticalTableViewActivity extends LIFragment {

	private ListView listView;
	private LISectionedAdapter adapter;
	private LIAdapter<LIListItem> cellAdapter;
	/**
	 * The row last tapped, kept so postLoadContent can scroll back to it; it starts at 0.
	 */
	private int currentIndex;

	/**
	 * Set from the configuration; fillAdapter fails when it names no loadable class.
	 */
	private String cellViewClass;
	private boolean showThumbnail;
	private int cellTitleColor;
	private float cellTitleFontSize;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The table layout must hold a ListView with id android:id/list, or this cast and the
		// listener setup fail.
		listView = (ListView) view.findViewById(android.R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemClick((ListView) parent, view, position, id);
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadContent();
	}

	@Override
	protected int getViewLayout() {
		return R.layout.li_table_view;
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
		// The ListView counts header rows in its positions but the adapter does not. With one
		// header, a tap at position 3 is item 2; a header tap gives -1, which getItem answers with
		// null, so nothing opens.
		int index = position - l.getHeaderViewsCount();
		setCurrentIndex(index);
		LIListItem item = (LIListItem) adapter.getItem(index);
		if (item != null) {
			String viewToOpen = item.getViewName(getActivity());
			// A row without its own view name opens the view this list is configured to open.
			openViewActivity(LIUtils.hasValue(viewToOpen) ? viewToOpen : getViewName(), index);
		}
	}

	/**
	 * Opens the view, leaving it in LIResourceManager's cache under "view_" + its name the
	 * "position" tapped and the list's "items" (an LIListItem[]).
	 */
	protected void openViewActivity(String viewName, int index) {
		Map<String, Object> values = new HashMap<String, Object>();
		// The position is stored boxed as an Integer.
		values.put("position", index);
		// A copy of the rows at the time of the tap, so later reloads do not change what the
		// opened view received.
		values.put("items", cellAdapter.getItemArray());
		LIResourceManager.putCache("view_" + viewName, values);
		openViewActivity(viewName);
	}

	/**
	 * Loads the list: by default the configured items.
	 */
	protected void loadContent() {
		preLoadContent();
		// Subclasses may replace loadContent but should keep this order, so the list is cleared
		// before it is filled and scrolled after.
		fillAdapter(getViewDefinition().getItems());
		postLoadContent();
	}

	/**
	 * Empties the list before a load.
	 */
	protected void preLoadContent() {
		// Null on the first load, since fillAdapter has not run yet.
		if (cellAdapter != null) {
			cellAdapter.clear();
		}
	}

	/**
	 * Shows the row last tapped once loaded.
	 */
	protected void postLoadContent() {
		// Skipped when the remembered row no longer exists, for example when the list is empty and
		// its count is 0.
		if (currentIndex < listView.getCount()) {
			listView.setSelection(currentIndex);
		}
	}

	/**
	 * Shows the items in a new row adapter, the one section of the list's adapter.
	 */
	@SuppressWarnings("unchecked")
	protected void fillAdapter(List<LIListItem> items) {
		try {
			// The class needs a public constructor taking a single Object, which receives this
			// fragment; LIListAdapter itself only has the two-argument one.
			cellAdapter = (LIAdapter<LIListItem>) Class.forName(cellViewClass).getConstructor(Object.class)
					.newInstance(this);
		} catch (Exception e) {
			throw new IllegalStateException("row adapter " + cellViewClass, e);
		}
		cellAdapter.addAll(items);
		// A new sectioned adapter each time, because a list reads the view type count only when an
		// adapter is set.
		adapter = new LISectionedAdapter();
		adapter.addSection(new LISection(cellAdapter));
		listView.setAdapter(adapter);
	}

	/**
	 * Loads the list again.
	 */
	protected void refresh() {
		loadContent();
	}

	public LISectionedAdapter getAdapter() {
		return adapter;
	}

	public ListView getListView() {
		return listView;
	}

	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	/**
	 * The class name of the row adapter.
	 */
	public String getCellViewClass() {
		return cellViewClass;
	}

	public void setCellViewClass(String cellViewClass) {
		this.cellViewClass = cellViewClass;
	}

	public boolean isShowThumbnail() {
		return showThumbnail;
	}

	public void setShowThumbnail(boolean showThumbnail) {
		this.showThumbnail = showThumbnail;
	}

	public int getCellTitleColor() {
		return cellTitleColor;
	}

	public void setCellTitleColor(int cellTitleColor) {
		this.cellTitleColor = cellTitleColor;
	}

	public float getCellTitleFontSize() {
		return cellTitleFontSize;
	}

	public void setCellTitleFontSize(float cellTitleFontSize) {
		this.cellTitleFontSize = cellTitleFontSize;
	}

	/*
	 * The looks below are not configurable: each gives the value LIAdapter reads as unset.
	 */

	public int getCellOddColor() {
		return 0;
	}

	public int getCellEvenColor() {
		return 0;
	}

	public String getHeaderViewClass() {
		return null;
	}

	public View getHeaderView() {
		return null;
	}

	public int getCellHeight() {
		return 0;
	}

	public boolean isCellHideSubtitle() {
		return false;
	}

	public int getCellSubtitleColor() {
		return 0;
	}

	public float getCellSubtitleFontSize() {
		return 0;
	}

	public int getCellBackgroundImage() {
		return 0;
	}

	public int getCellBackgroundColor() {
		return 0;
	}

	public Drawable getCellBackgroundSelectedImage() {
		return null;
	}

	public int getCellBackgroundSelectedColor() {
		return 0;
	}

	public Drawable getCellAccessoryImage() {
		return null;
	}
}
