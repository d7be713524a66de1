/*
 * Fixed once its constructor has run, since it has no setters; XML binding fills the fields
 * directly through field access and needs the no-argument constructor.
 */
package com.ca.arcflash.rps.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The backup sessions of one node in a data store: the node's session folder and the credentials
 * that open it. Kept with a queued job's context, so it binds to XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RPSSessionGroup {
	private String sessionRootPath;
	private String userName;
	private String password;
	private String d2dServerName;
	private boolean dedupe;

	/**
	 * Only for XML binding, which sets every field itself afterwards.
	 */
	public RPSSessionGroup() {
	}

	public RPSSessionGroup(String sessionRootPath, String userName, String password,
			String d2dServerName, boolean dedupe) {
		this.sessionRootPath = sessionRootPath;
		this.userName = userName;
		this.password = password;
		this.d2dServerName = d2dServerName;
		this.dedupe = dedupe;
	}

	public String getSessionRootPath() {
		return sessionRootPath;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getD2dServerName() {
		return d2dServerName;
	}

	public boolean isDedupe() {
		return dedupe;
	}
}
