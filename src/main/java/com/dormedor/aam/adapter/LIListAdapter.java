/*
 * Draws each row of a list of LIListItem. A row is inflated once and its views are found once and
 * kept in a ListCellView tag. Every later getView for a row only redraws it. Each part is drawn in
 * full every time, setting visibility both ways, because a recycled row still shows the last item
 * it held. Looks come from the LIAdapter getters, where 0, null or false means unset.
 */
package com.dormedor.aam.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dormedor.aam.model.list.LIListItem;
import com.dormedor.aam.util.LIUtils;
import com.dormedor.aam.util.Log;
import com.dormedor.aam.view.LIImageView;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Rows of LIListItems in the look LIAdapter resolves: title, subtitle and thumbnail. The row
 * layout names them android:id/text1, android:id/text2 and android:id/icon (an LIImageView); a
 * row without one of them skips it. Subclasses give their row layout and may redraw a part or
 * hold more views in their own ListCellView.
 */
public class LIListAdapter extends LIAdapter<LIListItem> {

	/**
	 * Log tag for bad thumbnail URLs.
	 */
	private static final String CLASSTAG = LIListAdapter.class.getSimpleName();

	public LIListAdapter(Object fragment, int resource) {
		super(fragment, resource);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListCellView viewHolder;
		// A new row is inflated and its views are looked up once; a recycled row takes them back
		// from its tag.
		if (convertView == null) {
			convertView = getInflater().inflate(getResource(), parent, false);
			viewHolder = loadViewHolder(convertView);
			fillViewHolder(viewHolder, convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ListCellView) convertView.getTag();
		}

		// Redrawn on every call, whether the row is new or recycled.
		LIListItem item = getItem(position);
		drawBackground(convertView, position);
		drawTitle(viewHolder, item);
		drawSubtitle(viewHolder, item);
		drawThumbnail(viewHolder, item);

		// When endOfPage reports this position against the current count, the next page is loaded
		// while the row is still being drawn.
		if (endOfPage(getCount(), position)) {
			loadNextPage();
		}
		return convertView;
	}

	/**
	 * Makes the holder of a new row; fillViewHolder then finds its views.
	 */
	protected ListCellView loadViewHolder(View rowView) {
		return new ListCellView();
	}

	protected void fillViewHolder(ListCellView viewHolder, View rowView) {
		// findViewById gives null for an id the layout lacks, and every draw method then skips
		// that part.
		viewHolder.title = (TextView) rowView.findViewById(android.R.id.text1);
		viewHolder.subtitle = (TextView) rowView.findViewById(android.R.id.text2);
		viewHolder.thumbnail = (LIImageView) rowView.findViewById(android.R.id.icon);
	}

	/**
	 * The title, or its string resource when it names one; hidden when empty.
	 */
	protected void drawTitle(ListCellView viewHolder, LIListItem item) {
		if (viewHolder.title != null) {
			if (LIUtils.hasValue(item.getTitle())) {
				viewHolder.title.setVisibility(View.VISIBLE);
				// hasValue checks the raw title, but the text shown is the title resolved against
				// the context.
				viewHolder.title.setText(item.getTitle(getContext()));
				// A color of 0 means unset, so the layout's color is kept; this also means fully
				// transparent black cannot be chosen.
				if (getCellTitleColor() != 0) {
					viewHolder.title.setTextColor(getCellTitleColor());
				}
				// setTextSize with a float uses scaled pixels (sp), so 14 is 14sp.
				if (getCellTitleFontSize() > 0) {
					viewHolder.title.setTextSize(getCellTitleFontSize());
				}
			} else {
				viewHolder.title.setVisibility(View.GONE);
			}
		}
	}

	protected void drawSubtitle(ListCellView viewHolder, LIListItem item) {
		if (viewHolder.subtitle != null) {
			// Hidden when the look hides subtitles or the item has none.
			if (!isCellHideSubtitle() && LIUtils.hasValue(item.getSubtitle())) {
				viewHolder.subtitle.setVisibility(View.VISIBLE);
				viewHolder.subtitle.setText(item.getSubtitle());
				if (getCellSubtitleColor() != 0) {
					viewHolder.subtitle.setTextColor(getCellSubtitleColor());
				}
				if (getCellSubtitleFontSize() > 0) {
					viewHolder.subtitle.setTextSize(getCellSubtitleFontSize());
				}
			} else {
				viewHolder.subtitle.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Loads the thumbnail from its URL, showing the default thumbnail meanwhile; an item without
	 * one shows the default thumbnail. A thumbnail that is no URL is not shown.
	 */
	protected void drawThumbnail(ListCellView viewHolder, LIListItem item) {
		if (viewHolder.thumbnail != null) {
			if (isShowThumbnail()) {
				// Set again for each row, so a recycled row never keeps another item's
				// placeholder.
				viewHolder.thumbnail.setDefaultImage(getDefaultThumbnail());
				if (getThumbnailContentMode() != null) {
					viewHolder.thumbnail.setScaleType(getThumbnailContentMode());
				}
				if (LIUtils.hasValue(item.getThumbnail())) {
					try {
						viewHolder.thumbnail.loadImageFromURL(new URL(item.getThumbnail()), false);
					} catch (MalformedURLException e) {
						// Only logged; the row's other parts still draw.
						Log.e(CLASSTAG, e.getMessage(), e);
					}
				} else {
					viewHolder.thumbnail.setImageDrawable(getDefaultThumbnail());
				}
				viewHolder.thumbnail.setVisibility(View.VISIBLE);
			} else {
				viewHolder.thumbnail.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public LIListItem[] getItemArray() {
		// The array is sized by the count at the moment of the call, in row order.
		LIListItem[] items = new LIListItem[getCount()];
		for (int i = 0; i < items.length; i++) {
			items[i] = getItem(i);
		}
		return items;
	}

	/**
	 * The views of a row, kept as the row's tag.
	 */
	protected static class ListCellView {
		/**
		 * Null when the row layout has no view with that id.
		 */
		public TextView title;
		public TextView subtitle;
		public LIImageView thumbnail;
	}
}
