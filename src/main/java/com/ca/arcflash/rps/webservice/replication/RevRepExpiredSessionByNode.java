/*
 * Groups one node's expired reverse replicated sessions in one data store. The list gives each
 * session's number and GUID, while sessionBucket carries them in the single-string form a merge
 * job takes. Serializable and bound to XML by field.
 */
package com.ca.arcflash.rps.webservice.replication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The reverse replicated sessions of one node in one data store. The native layer fills the node,
 * destination, session bucket and list; the data store GUID and name are stamped on afterwards.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RevRepExpiredSessionByNode implements Serializable {
	private static final long serialVersionUID = 1L;

	private String nodeName;
	private String nodeGUID;
	private String backupDest;
	// The sessions in the form the merge job script takes them.
	private String sessionBucket;
	/**
	 * Binding is by field, so these capitalised names become the XML element names; renaming them
	 * changes the stored form.
	 */
	private String DSGUID;
	private String DSName;
	/**
	 * Starts empty and is not null unless the setter is given null; the setter keeps the caller's
	 * list without copying it.
	 */
	private List<RevRepExpiredSession> revRepExpiredSessionList = new ArrayList<RevRepExpiredSession>();

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getNodeGUID() {
		return nodeGUID;
	}

	public void setNodeGUID(String nodeGUID) {
		this.nodeGUID = nodeGUID;
	}

	public String getBackupDest() {
		return backupDest;
	}

	public void setBackupDest(String backupDest) {
		this.backupDest = backupDest;
	}

	public String getSessionBucket() {
		return sessionBucket;
	}

	public void setSessionBucket(String sessionBucket) {
		this.sessionBucket = sessionBucket;
	}

	public String getDSGUID() {
		return DSGUID;
	}

	public void setDSGUID(String dSGUID) {
		DSGUID = dSGUID;
	}

	public String getDSName() {
		return DSName;
	}

	public void setDSName(String dSName) {
		DSName = dSName;
	}

	public List<RevRepExpiredSession> getRevRepExpiredSessionList() {
		return revRepExpiredSessionList;
	}

	public void setRevRepExpiredSessionList(List<RevRepExpiredSession> revRepExpiredSessionList) {
		this.revRepExpiredSessionList = revRepExpiredSessionList;
	}
}
