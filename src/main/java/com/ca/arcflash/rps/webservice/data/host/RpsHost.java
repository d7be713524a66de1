/*
 * Describes a remote host by name, port and a flag for http, plus the account used to reach it and
 * the host's uuid. The fields are bound by JAXB directly, and each has a getter and setter.
 */
package com.ca.arcflash.rps.webservice.data.host;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * An RPS or console host with the account to reach it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RpsHost {
	private String rhostname;
	/**
	 * When JAXB finds no element, port reads 0 and httpProtocol reads false. The setters store any
	 * value without a range check.
	 */
	private int port;
	private boolean httpProtocol;
	private String username;
	private String password;
	private String uuid;

	public String getRhostname() {
		return rhostname;
	}

	public void setRhostname(String rhostname) {
		this.rhostname = rhostname;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isHttpProtocol() {
		return httpProtocol;
	}

	public void setHttpProtocol(boolean httpProtocol) {
		this.httpProtocol = httpProtocol;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
