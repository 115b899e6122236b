/*
 * Static helpers with no instances: getAssets and getImage look up bundled files and drawables
 * through the given Context, and the cache keeps objects under string keys for the life of the
 * process until removeCache drops them.
 */
package com.dormedor.aam.services.manager;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.quavilio.commons.manager.ResourceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the application's bundled resources and keeps values handed from one screen to the next.
 */
public class LIResourceManager {

	/** How getAssets returns an asset. */
	public enum LIResourceType {
		/** The whole file as a UTF-8 String. */
		FILE
	}

	/**
	 * Shared by every caller of putCache, getCache and removeCache; a put under an existing key
	 * replaces its value.
	 */
	private static final Map<String, Object> CACHE = new HashMap<String, Object>();

	/**
	 * The asset read as the type asks, or null when it cannot be read.
	 */
	public static Object getAssets(Context context, String name, LIResourceType type) {
		return ResourceManager.getAssets(context, name, ResourceManager.ResourceType.STRING);
	}

	/**
	 * The drawable resource named as the image less its extension ("logo_more.png" gives
	 * R.drawable.logo_more), or null when there is none.
	 */
	public static Drawable getImage(Context context, String name) {
		// A dot at index 0 is not taken as an extension, so ".png" is looked up whole.
		int dot = name.lastIndexOf('.');
		int id = context.getResources().getIdentifier(dot > 0 ? name.substring(0, dot) : name, "drawable",
				context.getPackageName());
		return id != 0 ? context.getResources().getDrawable(id) : null;
	}

	public static Object getCache(String key) {
		return CACHE.get(key);
	}

	public static void putCache(String key, Object value) {
		CACHE.put(key, value);
	}

	public static void removeCache(String key) {
		CACHE.remove(key);
	}
}
