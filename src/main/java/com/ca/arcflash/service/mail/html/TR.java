/*
 * Table row that holds its cells in the order they are added.
 */
package com.ca.arcflash.service.mail.html;

/**
 * A table row.
 */
public class TR extends Element<TR> {

	public TR() {
		super("tr");
	}

	public TR addElement(TD td) {
		children.add(td);
		return this;
	}
}
