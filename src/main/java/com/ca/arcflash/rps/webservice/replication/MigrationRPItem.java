/*
 * Pairs a session GUID with its password; MigrationJobLauncher copies each pair into a
 * JDataMigrationRPInfo on the job script. Serializable and bound to XML by field.
 */
package com.ca.arcflash.rps.webservice.replication;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A recovery point in a share folder to migrate into a data store, with its session password
 * (empty when the session is not encrypted).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MigrationRPItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String sessionGuid;
	private String sessionPwd;

	public String getSessionGuid() {
		return sessionGuid;
	}

	public void setSessionGuid(String sessionGuid) {
		this.sessionGuid = sessionGuid;
	}

	public String getSessionPwd() {
		return sessionPwd;
	}

	public void setSessionPwd(String sessionPwd) {
		this.sessionPwd = sessionPwd;
	}
}
