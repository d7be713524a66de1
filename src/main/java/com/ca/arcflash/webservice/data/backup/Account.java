/*
 * Serializable JAXB bean holding only a password string, null until set; JAXB binds the field
 * directly, so XML does not depend on the getter.
 */
package com.ca.arcflash.webservice.data.backup;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** A user name and password. */
@XmlAccessorType(XmlAccessType.FIELD)
public class Account implements Serializable {
	private static final long serialVersionUID = 580045874L;
	private String password;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
