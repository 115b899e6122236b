/*
 * Immutable type and subtype pair; for example, ("text", "plain") prints as "text/plain".
 */
package com.quavilio.commons.util;

/**
 * A media type such as "application/json", written into Accept and Content-type headers by its
 * toString().
 */
public class MediaType {
	private final String type;
	private final String subtype;

	/**
	 * Neither part is checked, so a null part prints as "null".
	 */
	public MediaType(String type, String subtype) {
		this.type = type;
		this.subtype = subtype;
	}

	@Override
	public String toString() {
		return type + "/" + subtype;
	}
}
