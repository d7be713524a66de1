/*
 * Groups the details of a reverse replication. These are a cloud RPS (name, ID, port), its data
 * store held as a DataStoreFileServer, and a ReverseReplicationType with session, retention and
 * recovery-point choices. It also holds a local destination data store and an agent. The
 * getCloudDS getters and the replication-type getters read through to those two nested objects on
 * each call rather than keeping copies. The constructor creates both nested objects so these
 * read-through getters work on a new instance. Passing null to either object setter makes those
 * getters throw NullPointerException.
 */
package com.ca.arcflash.rps.jni.model;

import com.ca.arcflash.rps.webservice.data.ds.DataStoreFileServer;
import com.ca.arcflash.rps.webservice.replication.ReverseReplicationType;

public class JReverseReplicationInfo
{
	private String cloudRPSName;
	private String cloudRPSID;	
	private long cloudRPSPort;
	
	private DataStoreFileServer cloudDSInfo;
	private ReverseReplicationType rRepTypeInfo;	
	
	private String localRepDestDSName;
	private String localRepDestDSID;

	private String repAgentName;
	private String repAgentID;
	
	/**
	 * Default nested objects are made here, so getCloudDSName(), getKeepDays() and the other
	 * read-through getters return those objects' defaults instead of failing on null.
	 */
	public JReverseReplicationInfo()
	{
		this.cloudDSInfo = new DataStoreFileServer();
		this.rRepTypeInfo = new ReverseReplicationType();
	}
	
	public String getCloudRPSName()
	{
		return cloudRPSName;
	}

	public void setCloudRPSName(String val)
	{
		this.cloudRPSName = val;
	}
	
	public String getCloudRPSID()
	{
		return cloudRPSID;
	}

	public void setCloudRPSID(String val)
	{
		this.cloudRPSID = val;
	}
	
	/**
	 * getCloudPortSharingPort and setCloudPortSharingPort are the only accessors of the
	 * cloudRPSPort field.
	 */
	public long getCloudPortSharingPort()
	{
		return cloudRPSPort;
	}
	
	public void setCloudPortSharingPort(long val)
	{
		this.cloudRPSPort = val;
	}
	
	public DataStoreFileServer getDataStoreFileServerInfo()
	{
		return cloudDSInfo;
	}

	/**
	 * Replacing the object changes what every getCloudDS getter returns from then on. Values
	 * already read by callers stay as they were.
	 */
	public void setDataStoreFileServerInfo(DataStoreFileServer val)
	{
		this.cloudDSInfo = val;
	}
	
	public String getCloudDSName()
	{
		return cloudDSInfo.getDSName();
	}
	
	public String getCloudDSID()
	{
		return cloudDSInfo.getDSID();
	}
	
	public String getCloudDSPath()
	{
		return cloudDSInfo.getCommonPath();
	}
	
	public String getCloudDSPathUser()
	{
		return cloudDSInfo.getPathUsername();
	}
	
	public String getCloudDSPathPsw()
	{
		return cloudDSInfo.getPathPsw();
	}
	
	public String getCloudDSParams()
	{
		return cloudDSInfo.getDSParams();
	}
	
	public String getCloudDSPsw()
	{
		return cloudDSInfo.getDSPsw();
	}
	
	public long getCloudDSEnableGDD()
	{
		return cloudDSInfo.getEnableGDD();
	}
	
	public long getCloudDSEnableEncrypt()
	{
		return cloudDSInfo.getEnableEncrypt();
	}
	
	public long getCloudDSEnableCompress()
	{
		return cloudDSInfo.getEnableCmprs();
	}
	
	public long getCloudDSEncryptAlg()
	{
		return cloudDSInfo.getEncryptAlg();
	}
	
	public long getCloudDSCompressAlg()
	{
		return cloudDSInfo.getCmprsAlg();
	}
	
	public long getCloudDSFileServerPort()
	{
		return cloudDSInfo.getFileServerPort();
	}
	
	public ReverseReplicationType getReverseReplicationTypeInfo()
	{
		return rRepTypeInfo;
	}

	/**
	 * Replacing the object changes what getReplicationSessionType, getRecoveryPointIDCount,
	 * getRetentionType, getKeepDays and getRecoveryPointIDList return from then on.
	 */
	public void setReverseReplicationTypeInfo(ReverseReplicationType val)
	{
		this.rRepTypeInfo = val;
	}
	
	public long getReplicationSessionType()
	{
		return rRepTypeInfo.getSessionType();
	}

	/**
	 * The count comes from the nested object separately from the ID string; nothing here checks
	 * that the two agree.
	 */
	public long getRecoveryPointIDCount()
	{
		return rRepTypeInfo.getRecoveryPointIDCount();
	}
	
	public long getRetentionType()
	{
		return rRepTypeInfo.getRetentionType();
	}
	
	public long  getKeepDays() 
	{
		return rRepTypeInfo.getKeepDays();
	}
	
	/**
	 * Returns the string from getRecoveryPointIDStr unchanged; it is not split into a list here.
	 */
	public String getRecoveryPointIDList()
	{
		return rRepTypeInfo.getRecoveryPointIDStr();
	}
	
	public String getLocalRepDestDSName()
	{
		return localRepDestDSName;
	}
	
	public void setLocalRepDestDSName(String val)
	{
		localRepDestDSName = val;
	}
	
	public String getLocalRepDestDSID()
	{
		return localRepDestDSID;
	}
	
	public void setLocalRepDestDSID(String val)
	{
		localRepDestDSID = val;
	}
		
	public String getRepAgentName()
	{
		return repAgentName;
	}
	
	public void setRepAgentName(String val)
	{
		repAgentName = val;
	}
	
	public String getRepAgentID()
	{
		return repAgentID;
	}
	
	public void setRepAgentID(String val)
	{
		repAgentID = val;
	}
}
