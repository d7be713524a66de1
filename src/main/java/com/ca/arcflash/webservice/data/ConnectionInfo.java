/*
 * A destination path together with the domain, user name and password that reach it. Every field
 * is stored and returned exactly as given, and JAXB marshals the fields directly.
 */
package com.ca.arcflash.webservice.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** A destination path with the account that reaches it. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ConnectionInfo implements Serializable {
	private static final long serialVersionUID = 3991890702L;
	private String destination;
	/**
	 * No default is applied: a null domain or user name stays null.
	 */
	private String domain;
	private String userName;
	private String password;

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
