/*
 * Grid looks for LIAdapter: no value is configured, so each getter returns 0, null or false.
 * Subclasses override the getters whose looks they set.
 */
package com.dormedor.aam.activity;

import android.graphics.drawable.Drawable;

/**
 * A view showing its items as a grid. The application configures none, so every look gives the
 * value LIAdapter reads as unset.
 */
public abstract class LIGalleryViewActivity extends LIFragment {

	public int getGridCellOddColor() {
		return 0;
	}

	public int getGridCellEvenColor() {
		return 0;
	}

	public int getGridCellBackgroundImage() {
		return 0;
	}

	public int getGridCellBackgroundColor() {
		return 0;
	}

	public Drawable getGridCellBackgroundSelectedImage() {
		return null;
	}

	public int getGridCellBackgroundSelectedColor() {
		return 0;
	}

	public boolean isGridShowTitle() {
		return false;
	}

	public int getGridTitleColor() {
		return 0;
	}

	public int getGridTitleFontSize() {
		return 0;
	}
}
