/*
 * Builds a debug string for any object by reflecting over the fields that its own class declares.
 */
package com.quavilio.commons.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ObjectUtils {

	/**
	 * The class's simple name and each of its own instance fields, as in
	 * "Disease{id=2, name=sleep_item_title, cron=null}". Field values print through their toString.
	 */
	public static String dump(Object object) {
		if (object == null)
			return "null";
		StringBuilder sb = new StringBuilder(object.getClass().getSimpleName()).append('{');
		String separator = "";
		for (Field field : object.getClass().getDeclaredFields()) {
			// Static and synthetic fields are skipped, and inherited fields are never read, since
			// getDeclaredFields lists only this class's own.
			if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic())
				continue;
			// Needed to read private fields.
			field.setAccessible(true);
			sb.append(separator).append(field.getName()).append('=');
			try {
				sb.append(field.get(object));
			} catch (IllegalAccessException e) {
				// A field that still cannot be read shows as '?', and the dump goes on.
				sb.append('?');
			}
			separator = ", ";
		}
		return sb.append('}').toString();
	}
}
