/*
 * Shows a URL's image in an ImageView. A cache hit is shown at once on the calling thread;
 * otherwise the default image is shown, an AsyncTask downloads and decodes the bitmap, and
 * onPostExecute caches it and calls showImage. The url field ties these together, so a view reused
 * for another URL keeps only the newest image.
 */
package com.dormedor.aam.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.LruCache;
import android.widget.ImageView;

import com.dormedor.aam.services.provider.ILIImageProvider;
import com.dormedor.aam.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * An ImageView that loads its image from a URL in the background, showing the default image
 * meanwhile and when loading fails. Loaded images are kept by URL for later loads that allow it.
 */
public class LIImageView extends ImageView {

	private static final String CLASSTAG = LIImageView.class.getSimpleName();

	/**
	 * Holds at most 32 bitmaps, counted by entry since no size function is given, shared by every
	 * LIImageView and evicted least recently used first.
	 */
	private static final LruCache<String, Bitmap> IMAGES = new LruCache<String, Bitmap>(32);

	private Drawable defaultImage;
	// The last URL asked for: an earlier load finishing later does not replace its image.
	private String url;

	public LIImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDefaultImage(Drawable defaultImage) {
		this.defaultImage = defaultImage;
	}

	public void loadImageFromURL(URL url, boolean reload) {
		loadImageFromURL(url, reload, null);
	}

	/**
	 * reload downloads the image even when it was loaded before. provider, if any, is called on
	 * the main thread once the image is shown (or could not be loaded).
	 */
	public void loadImageFromURL(final URL url, boolean reload, final ILIImageProvider provider) {
		this.url = url.toString();
		// With reload the cache is bypassed, but the fresh download still replaces the cached
		// bitmap.
		Bitmap image = reload ? null : IMAGES.get(this.url);
		if (image != null) {
			showImage(url, image, provider);
			return;
		}
		setImageDrawable(defaultImage);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					InputStream in = url.openStream();
					try {
						// decodeStream gives null for data that is not an image, which is handled
						// like a failed download.
						return BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					Log.e(CLASSTAG, e.getMessage(), e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap image) {
				if (image != null) {
					IMAGES.put(url.toString(), image);
				}
				showImage(url, image, provider);
			}
		}.execute();
	}

	private void showImage(URL url, Bitmap image, ILIImageProvider provider) {
		BitmapDrawable drawable = image != null ? new BitmapDrawable(getResources(), image) : null;
		// A stale load or a failure leaves the current drawable, which is the default image when a
		// download was started.
		if (drawable != null && url.toString().equals(this.url)) {
			setImageDrawable(drawable);
		}
		// The provider is called even when the image was stale and not shown.
		if (provider != null) {
			provider.imageDataReady(drawable, url);
		}
	}
}
