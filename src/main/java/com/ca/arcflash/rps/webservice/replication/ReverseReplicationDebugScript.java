/*
 * Maps the debug file's XML onto fields that have getters only. JAXB fills them directly through
 * field access, so no setters are needed and nothing changes them after unmarshalling. A missing
 * element leaves a string null and a number 0.
 */
package com.ca.arcflash.rps.webservice.replication;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Content of the reverse replication debug file in the configuration folder: the cloud RPS and
 * data store to replicate back from, what to bring back and the local receiving data store. Read
 * with JAXB; an element per field, named as the field.
 */
@XmlRootElement(name = "ReverseReplicationDebugScript")
@XmlAccessorType(XmlAccessType.FIELD)
public class ReverseReplicationDebugScript {
	private String cloudRPSName;
	private String cloudRPSID;
	private long cloudPortSharingPort;
	private String cloudDataStoreID;
	private String cloudDataStoreName;
	private String cloudDataStorePath;
	/**
	 * Credentials for the cloud data store path, taken from the file exactly as written.
	 */
	private String cloudDataStorePathUser;
	private String cloudDataStorePathPsw;
	private String cloudDataStoreParams;
	private String cloudDataStorePsw;
	private long cloudFileServerPort;
	/**
	 * Data store attributes held as plain numbers; a missing element gives 0.
	 */
	private long DSEnableGDD;
	private long DSEnableEncrypt;
	private long DSEnableCompress;
	private long DSEncryptAlg;
	private long DSCompressAlg;
	/**
	 * Together with recoveryPointList, retentionType and keepDays these parallel the fields of
	 * ReverseReplicationType.
	 */
	private long reverseRepType;
	private String recoveryPointList;
	private long retentionType;
	private long keepDays;
	private String recoveryAgentName;
	private String recoveryAgentID;
	/**
	 * The receiving data store on this server, by name and ID.
	 */
	private String localDataStoreName;
	private String localDataStoreID;

	public String getCloudRPSName() {
		return cloudRPSName;
	}

	public String getCloudRPSID() {
		return cloudRPSID;
	}

	public long getCloudPortSharingPort() {
		return cloudPortSharingPort;
	}

	public String getCloudDataStoreID() {
		return cloudDataStoreID;
	}

	public String getCloudDataStoreName() {
		return cloudDataStoreName;
	}

	public String getCloudDataStorePath() {
		return cloudDataStorePath;
	}

	public String getCloudDataStorePathUser() {
		return cloudDataStorePathUser;
	}

	public String getCloudDataStorePathPsw() {
		return cloudDataStorePathPsw;
	}

	public String getCloudDataStoreParams() {
		return cloudDataStoreParams;
	}

	public String getCloudDataStorePsw() {
		return cloudDataStorePsw;
	}

	public long getCloudFileServerPort() {
		return cloudFileServerPort;
	}

	public long getDSEnableGDD() {
		return DSEnableGDD;
	}

	public long getDSEnableEncrypt() {
		return DSEnableEncrypt;
	}

	public long getDSEnableCompress() {
		return DSEnableCompress;
	}

	public long getDSEncryptAlg() {
		return DSEncryptAlg;
	}

	public long getDSCompressAlg() {
		return DSCompressAlg;
	}

	public long getReverseRepType() {
		return reverseRepType;
	}

	public String getRecoveryPointList() {
		return recoveryPointList;
	}

	public long getRetentionType() {
		return retentionType;
	}

	public long getKeepDays() {
		return keepDays;
	}

	public String getRecoveryAgentName() {
		return recoveryAgentName;
	}

	public String getRecoveryAgentID() {
		return recoveryAgentID;
	}

	public String getLocalDataStoreName() {
		return localDataStoreName;
	}

	public String getLocalDataStoreID() {
		return localDataStoreID;
	}
}
