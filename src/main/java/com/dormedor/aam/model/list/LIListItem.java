/*
 * Holds one list row as plain fields that LIViewDefinition.getItems fills from the view
 * configuration. The Context getters resolve a stored title or view name through
 * LIUtils.resolveString when read, so the stored value stays the raw text or resource name.
 */
package com.dormedor.aam.model.list;

import android.content.Context;

import com.dormedor.aam.util.LIUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * A row of a list: title, subtitle, the view it opens, a thumbnail (URL or image name) and free
 * attributes such as "tag". A title or view name may be the name of a string resource.
 */
public class LIListItem {

	private String title;
	private String subtitle;
	private String viewName;
	private String thumbnail;
	/**
	 * Created empty with the item and returned live by getAttributes, so callers add to it
	 * directly; getAttribute gives null for a name never put.
	 */
	private Map<String, String> attributes = new HashMap<String, String>();

	public String getTitle() {
		return title;
	}

	/**
	 * The string resource named by the title, else the title itself.
	 */
	public String getTitle(Context context) {
		return LIUtils.resolveString(context, title);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	/**
	 * The string resource named by the view name, else the view name itself (may be null).
	 */
	public String getViewName(Context context) {
		return LIUtils.resolveString(context, viewName);
	}

	public void setViewName(String viewName) {
		this.viewName = viewName;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}
}
