/*
 * One data store's status and usage, filled through setters and then serialized to JSON. The
 * Jackson annotation writes the private fields directly. That is why the class has no getters, and
 * why each field name is a JSON key: renaming a field changes what the cloud console receives.
 */
package com.ca.arcflash.webservice.cloudconsole.data;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/** The status and usage of one data store, as sent to the cloud console. */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class DataStoreUsageDTO implements Serializable {
	/**
	 * Fixed so that Java serialization of this class stays compatible as long as the fields keep
	 * their names and types.
	 */
	private static final long serialVersionUID = 1L;
	private String datastoreId;
	private long timestamp;
	private String status;
	private long sourceDataSize;
	private long dedupeSavings;
	/**
	 * The two percentages are longs, so they carry whole numbers only.
	 */
	private long deduplicationPercentage;
	private long compressionPercentage;
	/**
	 * Each size and saving is stored exactly as the setter receives it. Nothing here computes one
	 * value from the others.
	 */
	private long overallDataReduction;
	private long storageSpace;
	/**
	 * The four destination usages and memoryAllocation all reuse UsageDTO. Any of them left unset
	 * stays null.
	 */
	private UsageDTO backupDestinationUsage;
	private UsageDTO dataDestinationUsage;
	private UsageDTO indexDestinationUsage;
	private UsageDTO hashDestinationUsage;
	private UsageDTO memoryAllocation;

	public void setDatastoreId(String datastoreId) {
		this.datastoreId = datastoreId;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setSourceDataSize(long sourceDataSize) {
		this.sourceDataSize = sourceDataSize;
	}

	public void setDedupeSavings(long dedupeSavings) {
		this.dedupeSavings = dedupeSavings;
	}

	public void setDeduplicationPercentage(long deduplicationPercentage) {
		this.deduplicationPercentage = deduplicationPercentage;
	}

	public void setCompressionPercentage(long compressionPercentage) {
		this.compressionPercentage = compressionPercentage;
	}

	public void setOverallDataReduction(long overallDataReduction) {
		this.overallDataReduction = overallDataReduction;
	}

	public void setStorageSpace(long storageSpace) {
		this.storageSpace = storageSpace;
	}

	public void setBackupDestinationUsage(UsageDTO backupDestinationUsage) {
		this.backupDestinationUsage = backupDestinationUsage;
	}

	public void setDataDestinationUsage(UsageDTO dataDestinationUsage) {
		this.dataDestinationUsage = dataDestinationUsage;
	}

	public void setIndexDestinationUsage(UsageDTO indexDestinationUsage) {
		this.indexDestinationUsage = indexDestinationUsage;
	}

	public void setHashDestinationUsage(UsageDTO hashDestinationUsage) {
		this.hashDestinationUsage = hashDestinationUsage;
	}

	public void setMemoryAllocation(UsageDTO memoryAllocation) {
		this.memoryAllocation = memoryAllocation;
	}
}
