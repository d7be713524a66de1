/*
 * Table cell whose only child is its text, with null taken as empty text.
 */
package com.ca.arcflash.service.mail.html;

/**
 * A table cell holding text.
 */
public class TD extends Element<TD> {

	public TD(String text) {
		super("td");
		children.add(text == null ? "" : text);
	}
}
