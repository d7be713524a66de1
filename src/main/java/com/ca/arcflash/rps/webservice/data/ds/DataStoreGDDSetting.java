/*
 * Carries the GDD layout of one data store: three store paths, the hash role mode, and a warn and
 * an error threshold for each store and for memory. With field access, JAXB fills every field
 * straight from XML. Fields with only a getter, such as hashStorePath and all the thresholds, are
 * still read and written. When an element is missing, a path stays null and a threshold reads 0.0.
 */
package com.ca.arcflash.rps.webservice.data.ds;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Paths, hash role mode and free-space thresholds (fractions) of a deduplication data store.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataStoreGDDSetting {
	private String indexStorePath;
	private String dataStorePath;
	private String hashStorePath;
	private long hashRoleMode;
	/**
	 * Each warn and error pair is stored as two independent doubles. Nothing here keeps the warn
	 * value on either side of the error value.
	 */
	private double indexStoreWarnThreshold;
	private double indexStoreErrorThreshold;
	private double dataStoreWarnThreshold;
	private double dataStoreErrorThreshold;
	private double hashStoreWarnThreshold;
	private double hashStoreErrorThreshold;
	private double memoryWarnThreshold;
	private double memoryErrorThreshold;

	public String getIndexStorePath() {
		return indexStorePath;
	}

	public void setIndexStorePath(String indexStorePath) {
		this.indexStorePath = indexStorePath;
	}

	public String getDataStorePath() {
		return dataStorePath;
	}

	public void setDataStorePath(String dataStorePath) {
		this.dataStorePath = dataStorePath;
	}

	public String getHashStorePath() {
		return hashStorePath;
	}

	public long getHashRoleMode() {
		return hashRoleMode;
	}

	public double getIndexStoreWarnThreshold() {
		return indexStoreWarnThreshold;
	}

	public double getIndexStoreErrorThreshold() {
		return indexStoreErrorThreshold;
	}

	public double getDataStoreWarnThreshold() {
		return dataStoreWarnThreshold;
	}

	public double getDataStoreErrorThreshold() {
		return dataStoreErrorThreshold;
	}

	public double getHashStoreWarnThreshold() {
		return hashStoreWarnThreshold;
	}

	public double getHashStoreErrorThreshold() {
		return hashStoreErrorThreshold;
	}

	public double getMemoryWarnThreshold() {
		return memoryWarnThreshold;
	}

	public double getMemoryErrorThreshold() {
		return memoryErrorThreshold;
	}
}
