package com.dormedor.aam.services.provider;

import android.graphics.drawable.BitmapDrawable;

import java.net.URL;

/**
 * Told by LIImageView when an image it loads from a URL has arrived.
 */
public interface ILIImageProvider {

	/**
	 * Called on the main thread; bitmap is null when the image could not be loaded.
	 */
	void imageDataReady(BitmapDrawable bitmap, URL url);
}
