/*
 * Holds a data store's UUID, name and two paths; only the UUID takes part in equals and hashCode.
 */
package com.ca.arcflash.rps.common;

/**
 * A data store as the node map keys it. Two infos are equal when their data store UUIDs are,
 * ignoring case, so a lookup by UUID alone finds the stored entry.
 */
public class RPSDataStoreInfo {
	private String dataStoreUUID;
	private String dataStoreName;
	private String commonPath;
	private String sharePath;

	public String getDataStoreUUID() {
		return dataStoreUUID;
	}

	public void setDataStoreUUID(String dataStoreUUID) {
		this.dataStoreUUID = dataStoreUUID;
	}

	public String getDataStoreName() {
		return dataStoreName;
	}

	public void setDataStoreName(String dataStoreName) {
		this.dataStoreName = dataStoreName;
	}

	public String getCommonPath() {
		return commonPath;
	}

	public void setCommonPath(String commonPath) {
		this.commonPath = commonPath;
	}

	public String getSharePath() {
		return sharePath;
	}

	public void setSharePath(String sharePath) {
		this.sharePath = sharePath;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RPSDataStoreInfo))
			return false;
		String other = ((RPSDataStoreInfo) o).dataStoreUUID;
		// Two null UUIDs are equal; a null and a non-null UUID are not.
		return dataStoreUUID == null ? other == null : dataStoreUUID.equalsIgnoreCase(other);
	}

	@Override
	public int hashCode() {
		// Hashing the lower-cased UUID keeps values equal ignoring case together: "AB" and "ab"
		// hash alike. Changing the UUID of an info already in a hash map or set leaves it under
		// its old hash, where lookups no longer find it.
		return dataStoreUUID == null ? 0 : dataStoreUUID.toLowerCase().hashCode();
	}
}
