/*
 * Extends the common job fields with what a catalog job needs to find one backup session: the
 * server identity, the session number, the destination, and the user name and password to open it.
 */
package com.ca.arcflash.webservice.data.job.rps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** Argument of a catalog job: the backup session it catalogs and where that session is. */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CatalogJobArg extends BaseJobArg {
	private static final long serialVersionUID = 2641442409L;
	private String serverIdentity;
	/**
	 * A long that is 0 until set; nothing here checks that it names an existing session.
	 */
	private long sessNum;
	private String destination;
	private String userName;
	private String password;

	public String getServerIdentity() {
		return serverIdentity;
	}

	public void setServerIdentity(String serverIdentity) {
		this.serverIdentity = serverIdentity;
	}

	public long getSessNum() {
		return sessNum;
	}

	public void setSessNum(long sessNum) {
		this.sessNum = sessNum;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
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
