/*
 * Reads views.json into one static JSONObject and answers every later question from it, so
 * loadConfiguration must run before any other method here. getView and getMainActivityView build
 * explicit Intents from the configured class names. getViewDefinition wraps one entry of "views",
 * so a host can read its fragment class, build its rows with getItems and push its remaining keys
 * into the fragment with applyProperties.
 */
package com.dormedor.aam.services.manager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.dormedor.aam.model.list.LIListItem;
import com.dormedor.aam.util.Log;
import com.quavilio.commons.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Knows the application's views from the view configuration (the asset views.json, read once by
 * LIApplication): the activity hosting a view, the main activity and its tabs, the analytics
 * handler, and per view name its fragment class, list items and properties.
 */
public class LIViewManager {

	private static final String CLASSTAG = LIViewManager.class.getSimpleName();

	/** The Intent extra and fragment argument holding the view's name. */
	public static final String VIEW_NAME = "li_view_name";

	private static final String CONFIGURATION = "views.json";

	private static JSONObject configuration;

	public static void loadConfiguration(Context context) {
		try {
			// Text that does not parse as a JSON object becomes an IllegalStateException, so
			// startup stops instead of running with no configuration.
			configuration = new JSONObject((String) LIResourceManager.getAssets(context, CONFIGURATION,
					LIResourceManager.LIResourceType.FILE));
		} catch (JSONException e) {
			throw new IllegalStateException(CONFIGURATION + " is not valid", e);
		}
	}

	/**
	 * An Intent for the activity hosting the named view.
	 */
	public static Intent getView(Context context, String name) {
		Intent intent = new Intent();
		intent.setClassName(context, configuration.optString("viewActivity"));
		intent.putExtra(VIEW_NAME, name);
		return intent;
	}

	/**
	 * An Intent for the main activity.
	 */
	public static Intent getMainActivityView(Context context) {
		Intent intent = new Intent();
		intent.setClassName(context, configuration.optString("mainActivity"));
		return intent;
	}

	/**
	 * The class name of the analytics handler, or null when none is configured.
	 */
	public static String getAnalyticsHandler() {
		// The null fallback makes a missing key return null instead of the empty string that
		// optString gives by default.
		return configuration.optString("analytics", null);
	}

	/**
	 * The main activity's tabs, each with "view" (a view name), "title" (a string resource name)
	 * and "icon" (a drawable resource name).
	 */
	public static JSONArray getTabs() {
		return configuration.optJSONArray("tabs");
	}

	public static LIViewDefinition getViewDefinition(String name) {
		// The name must be configured under "views"; otherwise the definition holds null, and its
		// getters and applyProperties throw a NullPointerException.
		return new LIViewDefinition(name, configuration.optJSONObject("views").optJSONObject(name));
	}

	/**
	 * A configured view: "class" (its fragment), "items" (rows of a table view) and properties,
	 * every other key, each handed to the fragment's setter of that name.
	 */
	public static class LIViewDefinition {

		private static final String CLASS = "class";
		private static final String ITEMS = "items";

		private final String name;
		private final JSONObject definition;

		LIViewDefinition(String name, JSONObject definition) {
			this.name = name;
			this.definition = definition;
		}

		public String getName() {
			return name;
		}

		public String getFragmentClass() {
			return definition.optString(CLASS);
		}

		/**
		 * The configured rows: "title", "viewName" and "thumbnail" (empty when not given); any
		 * other key becomes an attribute of the item.
		 */
		public List<LIListItem> getItems() {
			List<LIListItem> items = new ArrayList<LIListItem>();
			JSONArray array = definition.optJSONArray(ITEMS);
			// A view without "items" leaves array null and gives an empty list.
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject json = array.optJSONObject(i);
				LIListItem item = new LIListItem();
				// Set first so an item whose JSON has no "thumbnail" key reads "" rather than
				// null.
				item.setThumbnail("");
				for (Iterator<String> keys = json.keys(); keys.hasNext();) {
					String key = keys.next();
					if (key.equals("title")) {
						item.setTitle(json.optString(key));
					} else if (key.equals("viewName")) {
						item.setViewName(json.optString(key));
					} else if (key.equals("thumbnail")) {
						item.setThumbnail(json.optString(key));
					} else {
						// optString stores non-string values as their text, so "tag": 3 is kept as
						// "3".
						item.getAttributes().put(key, json.optString(key));
					}
				}
				items.add(item);
			}
			return items;
		}

		/**
		 * Calls target's public one-argument setter for each property. A boolean or float setter
		 * takes the JSON value; an int setter a number or a colour such as "#333333"; any other a
		 * String.
		 */
		public void applyProperties(Object target) {
			Method[] methods = target.getClass().getMethods();
			for (Iterator<String> keys = definition.keys(); keys.hasNext();) {
				String key = keys.next();
				// These two keys are read by getFragmentClass and getItems, not set on the target.
				if (key.equals(CLASS) || key.equals(ITEMS)) {
					continue;
				}
				// Matches by name alone, so key "backgroundColor" looks for setBackgroundColor; a
				// missing setter is logged and the key skipped.
				Method setter = findSetter(methods, "set" + StringUtils.capitalize(key));
				if (setter == null) {
					Log.e(CLASSTAG, name + ": no setter for " + key);
					continue;
				}
				Object value = definition.opt(key);
				Class<?> type = setter.getParameterTypes()[0];
				try {
					if (type == boolean.class) {
						// Only a JSON true or false fits; a quoted "true" fails the cast and is
						// logged by the catch.
						setter.invoke(target, (Boolean) value);
					} else if (type == int.class) {
						// Strings go through Color.parseColor, so "#333333" becomes opaque
						// 0xFF333333 (-13421773); numbers are truncated, so 12.7 gives 12.
						setter.invoke(target, value instanceof String ? Color.parseColor((String) value) : ((Number) value).intValue());
					} else if (type == float.class) {
						setter.invoke(target, ((Number) value).floatValue());
					} else {
						setter.invoke(target, value.toString());
					}
				} catch (Exception e) {
					// Catching each key separately lets one bad property be logged while the rest
					// are still applied.
					Log.e(CLASSTAG, name + ": property " + key + ": " + e.getMessage(), e);
				}
			}
		}

		private static Method findSetter(Method[] methods, String setterName) {
			for (Method method : methods) {
				// The first public one-parameter method with that name wins, so with overloaded
				// setters the order that getMethods returns decides which one is called.
				if (method.getName().equals(setterName) && method.getParameterTypes().length == 1) {
					return method;
				}
			}
			return null;
		}
	}
}
