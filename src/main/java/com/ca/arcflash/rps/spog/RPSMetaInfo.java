/*
 * Holds a server id plus total and free sizes for a disk pool, a system volume and a hash volume,
 * bound to snake_case JSON keys through Jackson 1.x annotations; it is a plain serializable bean
 * with one getter and setter per field and no logic of its own.
 */
package com.ca.arcflash.rps.spog;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Unknown JSON keys are skipped on read instead of failing, so a payload with extra fields still
 * maps onto this bean.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RPSMetaInfo implements Serializable {
	private static final long serialVersionUID = -1674140313036958272L;

	@JsonProperty("server_id")
	String serverId;

	/**
	 * Sizes are plain longs with no unit fixed here; a key missing from the JSON leaves its field
	 * at the Java default of 0.
	 */
	@JsonProperty("disk_pool_size")
	long diskPoolSize;
	@JsonProperty("disk_pool_freesize")
	long diskPoolFreeSize;

	@JsonProperty("system_volume_size")
	long systemVolumeSize;
	@JsonProperty("system_volume_freesize")
	long systemVolumeFreeSize;

	@JsonProperty("hash_volume_size")
	long hashVolumeSize;
	@JsonProperty("hash_volume_freesize")
	long hashVolumeFreeSize;

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public long getDiskPoolSize() {
		return diskPoolSize;
	}

	public void setDiskPoolSize(long diskPoolSize) {
		this.diskPoolSize = diskPoolSize;
	}

	public long getDiskPoolFreeSize() {
		return diskPoolFreeSize;
	}

	public void setDiskPoolFreeSize(long diskPoolFreeSize) {
		this.diskPoolFreeSize = diskPoolFreeSize;
	}

	public long getSystemVolumeSize() {
		return systemVolumeSize;
	}

	public void setSystemVolumeSize(long systemVolumeSize) {
		this.systemVolumeSize = systemVolumeSize;
	}

	public long getSystemVolumeFreeSize() {
		return systemVolumeFreeSize;
	}

	public void setSystemVolumeFreeSize(long systemVolumeFreeSize) {
		this.systemVolumeFreeSize = systemVolumeFreeSize;
	}

	public long getHashVolumeSize() {
		return hashVolumeSize;
	}

	public void setHashVolumeSize(long hashVolumeSize) {
		this.hashVolumeSize = hashVolumeSize;
	}

	public long getHashVolumeFreeSize() {
		return hashVolumeFreeSize;
	}

	public void setHashVolumeFreeSize(long hashVolumeFreeSize) {
		this.hashVolumeFreeSize = hashVolumeFreeSize;
	}	
}
