/*
 * Holds the adapter that gives a section's rows.
 */
package com.dormedor.aam.adapter;

import android.widget.ListAdapter;

/**
 * A section of an LISectionedAdapter: the adapter giving its rows.
 */
public class LISection {

	private final ListAdapter adapter;

	public LISection(ListAdapter adapter) {
		this.adapter = adapter;
	}

	public ListAdapter getAdapter() {
		return adapter;
	}
}
