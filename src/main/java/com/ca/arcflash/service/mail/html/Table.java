/*
 * Table that holds its rows in the order they are added; toString gives its full markup.
 */
package com.ca.arcflash.service.mail.html;

/**
 * A table of the alert mails.
 */
public class Table extends Element<Table> {

	public Table() {
		super("table");
	}

	public Table addElement(TR tr) {
		children.add(tr);
		return this;
	}
}
