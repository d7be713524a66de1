package com.ca.arcflash.common;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers shared by the services.
 */
public class StringUtil {
	private static final String UUID_REGEX = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";
	private static final Pattern UUID_PATTERN = Pattern.compile("^" + UUID_REGEX + "$");
	private static final Pattern UUID_IN_PATH = Pattern.compile("(?:^|[\\\\/])[^\\\\/]*\\[(" + UUID_REGEX + ")\\][^\\\\/]*$|(?:^|[\\\\/])(" + UUID_REGEX + ")[\\\\/]*$");

	public static boolean isEmptyOrNull(String str) {
		return str == null || str.trim().isEmpty();
	}

	public static boolean isNotEmpty(String str) {
		return !isEmptyOrNull(str);
	}

	/** Null-safe equality: two nulls are equal. */
	public static boolean equals(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equals(s2);
	}

	public static boolean isUUID(String str) {
		return str != null && UUID_PATTERN.matcher(str).matches();
	}

	/**
	 * Takes the node UUID from the last folder of a full backup destination, either the folder
	 * name itself or a "name[uuid]" form. Returns "" when the last folder holds no UUID.
	 */
	public static String getD2DUUIDFromFullDestination(String destination) {
		if (isEmptyOrNull(destination))
			return "";
		Matcher m = UUID_IN_PATH.matcher(destination.trim());
		if (!m.find())
			return "";
		return m.group(1) != null ? m.group(1) : m.group(2);
	}

	public static String convertArray2String(Object[] array) {
		if (array == null)
			return "null";
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < array.length; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(convertObject2String(array[i]));
		}
		return sb.append("]").toString();
	}

	/** Lists the bean properties (public getters) of an object, for logs. */
	public static String convertObject2String(Object obj) {
		if (obj == null)
			return "null";
		Class<?> c = obj.getClass();
		if (c.isPrimitive() || obj instanceof String || obj instanceof Number
				|| obj instanceof Boolean || obj instanceof Enum || c.getName().startsWith("java."))
			return String.valueOf(obj);
		StringBuilder sb = new StringBuilder(c.getSimpleName()).append("{");
		boolean first = true;
		for (Method m : c.getMethods()) {
			String n = m.getName();
			if (m.getParameterTypes().length != 0 || Modifier.isStatic(m.getModifiers())
					|| m.getDeclaringClass() == Object.class)
				continue;
			String prop;
			if (n.startsWith("get") && n.length() > 3)
				prop = n.substring(3);
			else if (n.startsWith("is") && n.length() > 2)
				prop = n.substring(2);
			else
				continue;
			if (prop.toLowerCase().contains("password"))
				continue;
			Object v;
			try {
				v = m.invoke(obj);
			} catch (Exception e) {
				continue;
			}
			if (!first)
				sb.append(", ");
			first = false;
			sb.append(prop).append("=").append(v instanceof Object[] ? convertArray2String((Object[]) v) : String.valueOf(v));
		}
		return sb.append("}").toString();
	}
}
