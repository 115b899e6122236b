/*
 * Joins the adapters of its sections into one list in the order they were added. Its methods map a
 * list position to a section and a position inside it. The walk is over the section counts:
 * getSection finds the section, and getFirstPosition gives how many rows come before it. View
 * types are shifted in the same way so that rows are recycled only within their own adapter.
 */
package com.dormedor.aam.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the rows of its sections one after another, with no rows of its own: with one section a
 * position is the section adapter's own position. A change in a section's adapter is passed on.
 * Add the sections before the adapter is set on a list (the list reads the view type count once).
 */
public class LISectionedAdapter extends BaseAdapter {

	private final List<LISection> sections = new ArrayList<LISection>();

	/**
	 * Relays a section's change or invalidation as this adapter's own, so the list redraws when
	 * any section changes.
	 */
	private final DataSetObserver sectionObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public void addSection(LISection section) {
		sections.add(section);
		// Registered once per addSection; adding the same section twice would also count its rows
		// twice.
		section.getAdapter().registerDataSetObserver(sectionObserver);
		notifyDataSetChanged();
	}

	public List<LISection> getLISections() {
		return sections;
	}

	@Override
	public int getCount() {
		// The sum of the section counts, so an empty or sectionless adapter has 0 rows.
		int count = 0;
		for (LISection section : sections) {
			count += section.getAdapter().getCount();
		}
		return count;
	}

	/**
	 * The row's item in its section, or null for a position outside every section.
	 */
	@Override
	public Object getItem(int position) {
		// Guards negative positions, such as header rows, which getSection would otherwise place
		// in the first section.
		LISection section = position >= 0 ? getSection(position) : null;
		return section != null ? section.getAdapter().getItem(position - getFirstPosition(section)) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids are not stable across changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Expects a position below getCount; getSection gives null past the end.
		LISection section = getSection(position);
		return section.getAdapter().getView(position - getFirstPosition(section), convertView, parent);
	}

	/**
	 * Each section's view types follow those of the sections before it, so rows are recycled only
	 * within their own adapter.
	 */
	@Override
	public int getViewTypeCount() {
		int count = 0;
		for (LISection section : sections) {
			count += section.getAdapter().getViewTypeCount();
		}
		// At least 1, because a list rejects an adapter that reports 0 view types, as it does with
		// no sections.
		return Math.max(count, 1);
	}

	@Override
	public int getItemViewType(int position) {
		LISection section = getSection(position);
		int type = section.getAdapter().getItemViewType(position - getFirstPosition(section));
		// IGNORE_ITEM_VIEW_TYPE is passed on unshifted so the list still does not recycle that
		// row.
		if (type == IGNORE_ITEM_VIEW_TYPE) {
			return type;
		}
		// Example: with a first section of 2 view types, type 0 of the second section becomes 2.
		for (LISection before : sections) {
			if (before == section) {
				break;
			}
			type += before.getAdapter().getViewTypeCount();
		}
		return type;
	}

	/**
	 * Subtracts each count until the position falls inside a section. With counts 3 and 5,
	 * position 4 leaves 1 after the first section and -4 after the second, so it is in the second.
	 */
	private LISection getSection(int position) {
		for (LISection section : sections) {
			position -= section.getAdapter().getCount();
			if (position < 0) {
				return section;
			}
		}
		return null;
	}

	/**
	 * Continuing that example: the second section's first position is 3, so list position 4 is its
	 * row 1.
	 */
	private int getFirstPosition(LISection section) {
		int first = 0;
		for (LISection before : sections) {
			if (before == section) {
				break;
			}
			first += before.getAdapter().getCount();
		}
		return first;
	}
}
