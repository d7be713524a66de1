/*
 * Base of a small HTML builder in which each element keeps its attributes and children and renders
 * itself recursively, escaping all text and attribute values.
 */
package com.ca.arcflash.service.mail.html;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An HTML element of the alert mails; toString() gives its markup, text escaped.
 */
abstract class Element<T extends Element<T>> {
	private final String tag;
	/**
	 * Insertion order is kept, so attributes render in the order they were added; adding a name
	 * again replaces its value in place.
	 */
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	/**
	 * Holds nested elements or plain text, and each subclass decides what may be added.
	 */
	protected final List<Object> children = new ArrayList<Object>();

	Element(String tag) {
		this.tag = tag;
	}

	/**
	 * Returns this typed as the subclass so calls can be chained; for example, new
	 * TD("x").addAttribute("align", "right") still gives a TD.
	 */
	@SuppressWarnings("unchecked")
	public T addAttribute(String name, String value) {
		attributes.put(name, value);
		return (T) this;
	}

	static String escape(String s) {
		if (s == null)
			return "";
		// The "&" is replaced first so the entities added after it are not escaped a second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<").append(tag);
		for (Map.Entry<String, String> a : attributes.entrySet())
			sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
		sb.append('>');
		for (Object c : children)
			sb.append(c instanceof Element ? c.toString() : escape(String.valueOf(c)));
		// Every closing tag is followed by a newline.
		return sb.append("</").append(tag).append(">\n").toString();
	}
}
