/*
 * Pairs one data store's name, display name, status and a flag with the nodes in it that can be
 * restored from. It reuses BackupD2D, so each node carries the same fields as in BackupD2DList.
 */
package com.ca.arcflash.webservice.data.restore;

import java.io.Serializable;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** A data store and the nodes an agent can restore from. */
@XmlAccessorType(XmlAccessType.FIELD)
public class RpsPolicy4D2DRestore implements Serializable {
	private static final long serialVersionUID = 897555695L;
	/**
	 * The name and the display name are kept separately, and nothing here derives one from the
	 * other.
	 */
	private String dataStoreName;
	private String dataStoreDisplayName;
	/**
	 * Kept as the raw long given, with no check.
	 */
	private long dataStoreOverallStatus;
	private boolean enableGDD;
	/**
	 * Stored and returned as the same list object, not a copy, and null until set, so callers must
	 * check before iterating.
	 */
	private List<BackupD2D> d2dList;

	public String getDataStoreName() {
		return dataStoreName;
	}

	public void setDataStoreName(String dataStoreName) {
		this.dataStoreName = dataStoreName;
	}

	public String getDataStoreDisplayName() {
		return dataStoreDisplayName;
	}

	public void setDataStoreDisplayName(String dataStoreDisplayName) {
		this.dataStoreDisplayName = dataStoreDisplayName;
	}

	public long getDataStoreOverallStatus() {
		return dataStoreOverallStatus;
	}

	public void setDataStoreOverallStatus(long dataStoreOverallStatus) {
		this.dataStoreOverallStatus = dataStoreOverallStatus;
	}

	public boolean isEnableGDD() {
		return enableGDD;
	}

	public void setEnableGDD(boolean enableGDD) {
		this.enableGDD = enableGDD;
	}

	public List<BackupD2D> getD2dList() {
		return d2dList;
	}

	public void setD2dList(List<BackupD2D> d2dList) {
		this.d2dList = d2dList;
	}
}
