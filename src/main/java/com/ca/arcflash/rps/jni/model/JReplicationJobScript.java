/*
 * Holds the full parameter set of a replication job. It covers job identity and type, the node and
 * policy, local destination and credentials, a session range, the remote server, transport and
 * destination, stream and bandwidth values, and encryption/compression attributes for both ends.
 * It also holds proxies, plan IDs, account data, and optional data-migration, reverse-replication
 * and cloud details. Apart from toString, every method gets or sets one field, with no checks and
 * no links between fields. Object and list fields start as null and stay so until set, and
 * toString builds a multi-line dump of a subset of the fields.
 */
package com.ca.arcflash.rps.jni.model;

import com.ca.arcflash.rps.webservice.data.policy.ReplicationArcserveCloudInfo;

import java.util.Iterator;
import java.util.List;

public class JReplicationJobScript
{
	/**
	 * Long fields start at 0, booleans at false and Strings at null, so a newly built script
	 * reports JobID 0 until setJobID runs.
	 */
	private long				Version;
	private long				JobID;
	private long				JobType;
	/**
	 * targetJobType is stored and printed next to JobType; nothing here derives one from the
	 * other.
	 */
	private long                targetJobType;
	/**
	 * Kept separately from the numeric JobType and never compared with it.
	 */
	private String	 			JobTypeString;
	
	private String	 			JobName;
	private String	 			D2DNodeName;
	private String	 			RPSNodeName;
	private String              rpsNodeID;
	private String	 			D2DNodeGUID;
	private String	 			PolicyGUID;  //PolicyUUID
	private String	 			PolicyName;
	
	private String	 			DestinationRootPath;
	private String	 			DestinationUserName;
	private String	 			DestinationPassword;
	/**
	 * BeginSession and EndSession are independent longs; nothing here enforces BeginSession <=
	 * EndSession.
	 */
	private long				BeginSession;
	private long				EndSession;
	private long				JobEndFlag;
	/**
	 * Stored as given, with no lower or upper bound applied.
	 */
	private long                MaxMackupRetryTimes;
	
	private String				RemotePolicyGUID;
	private String				RemoteTransportMode;
	private String				RemoteServer;
	private long				RemotePort;
	private String				RemotePolicyName;
	private String				remoteRPSID;
	
	private long				StreamNumber;
	/**
	 * Stored as given; this class applies no unit or limit, and 0 is only the default.
	 */
	private long				BandWidthThrotting;
	private String	 			RemoteDestinationRootPath;
	private String	 			RemoteDestinationUserName;
	private  String	 			RemoteDestinationPassword;
	private RPSRepEncCmpAttribute sourceEncCmpAttribute;
	private RPSRepEncCmpAttribute destEncCmpAttribute;

	/**
	 * Unlike nodeList in JDeleteNodesJobScript, this list has no initial value, so getProxyList()
	 * returns null until setProxyList is called.
	 */
	private List<RPSRepProxy> 	proxyList;
	private String				srcPlanUUID;
	private String				targetPlanUUID;
	private String              targetPlanName;
	private boolean				isMspUser;
	private String				userName;
	private String 				password;
	private String 				domain;
	private String				jsonExtendsInfo;

	
	/**
	 * May be null. toString checks for that before counting the entries.
	 */
	private List<JDataMigrationRPInfo> dataMigrationRPInfo;
	
	private boolean             isMigrateFromShare;

	
	/**
	 * Reached only through getReverseReplicationInfo and setReverseReplicationInfo, whose names
	 * differ from the field.
	 */
	private JReverseReplicationInfo rRepInfo;
	
	private ReplicationArcserveCloudInfo arcserveCloudInfo;
	
	public long getVersion()
	{
		return Version;
	}

	public void setVersion(long version)
	{
		Version = version;
	}

	public long getJobID()
	{
		return JobID;
	}

	public void setJobID(long jobID)
	{
		JobID = jobID;
	}

	public long getJobType()
	{
		return JobType;
	}

	public void setJobType(long jobType)
	{
		JobType = jobType;
	}

	public String getJobTypeString()
	{
		return JobTypeString;
	}

	public void setJobTypeString(String jobTypeString)
	{
		JobTypeString = jobTypeString;
	}

	public String getJobName()
	{
		return JobName;
	}

	public void setJobName(String jobName)
	{
		JobName = jobName;
	}

	public String getD2DNodeName()
	{
		return D2DNodeName;
	}

	public void setD2DNodeName(String d2dNodeName)
	{
		D2DNodeName = d2dNodeName;
	}

	
	public String getD2DNodeGUID()
	{
		return D2DNodeGUID;
	}

	public void setD2DNodeGUID(String d2dNodeGUID)
	{
		D2DNodeGUID = d2dNodeGUID;
	}

	public String getPolicyGUID()
	{
		return PolicyGUID;
	}

	public void setPolicyGUID(String policyGUID)
	{
		PolicyGUID = policyGUID;
	}

	public String getDestinationRootPath()
	{
		return DestinationRootPath;
	}

	public void setDestinationRootPath(String destinationRootPath)
	{
		DestinationRootPath = destinationRootPath;
	}

	public String getDestinationUserName()
	{
		return DestinationUserName;
	}

	public void setDestinationUserName(String destinationUserName)
	{
		DestinationUserName = destinationUserName;
	}

	public String getDestinationPassword()
	{
		return DestinationPassword;
	}

	public void setDestinationPassword(String destinationPassword)
	{
		DestinationPassword = destinationPassword;
	}

	public long getBeginSession()
	{
		return BeginSession;
	}

	public void setBeginSession(long beginSession)
	{
		BeginSession = beginSession;
	}

	public long getEndSession()
	{
		return EndSession;
	}

	public void setEndSession(long endSession)
	{
		EndSession = endSession;
	}

	public long getJobEndFlag()
	{
		return JobEndFlag;
	}

	public void setJobEndFlag(long jobEndFlag)
	{
		JobEndFlag = jobEndFlag;
	}

	
	public long getMaxMackupRetryTimes()
	{
		return MaxMackupRetryTimes;
	}

	public void setMaxMackupRetryTimes(long maxMackupRetryTimes)
	{
		MaxMackupRetryTimes = maxMackupRetryTimes;
	}

	public String getRemotePolicyGUID()
	{
		return RemotePolicyGUID;
	}

	public void setRemotePolicyGUID(String remotePolicyGUID)
	{
		RemotePolicyGUID = remotePolicyGUID;
	}

	public String getRemoteServer()
	{
		return RemoteServer;
	}

	public void setRemoteServer(String remoteServer)
	{
		RemoteServer = remoteServer;
	}

	public long getRemotePort()
	{
		return RemotePort;
	}

	public void setRemotePort(long remotePort)
	{
		RemotePort = remotePort;
	}

	public String getRemoteDestinationRootPath()
	{
		return RemoteDestinationRootPath;
	}

	public void setRemoteDestinationRootPath(String remoteDestinationRootPath)
	{
		RemoteDestinationRootPath = remoteDestinationRootPath;
	}

	public String getRemoteDestinationUserName()
	{
		return RemoteDestinationUserName;
	}

	public void setRemoteDestinationUserName(String remoteDestinationUserName)
	{
		RemoteDestinationUserName = remoteDestinationUserName;
	}

	public String getRemoteDestinationPassword()
	{
		return RemoteDestinationPassword;
	}

	public void setRemoteDestinationPassword(String remoteDestinationPassword)
	{
		RemoteDestinationPassword = remoteDestinationPassword;
	}

	/**
	 * Printed under the label RemoteProtocol in toString, so searching a dump for
	 * RemoteTransportMode finds nothing.
	 */
	public String getRemoteTransportMode()
	{
		return RemoteTransportMode;
	}

	public void setRemoteTransportMode(String remoteTransportMode)
	{
		RemoteTransportMode = remoteTransportMode;
	}

	public long getStreamNumber()
	{
		return StreamNumber;
	}

	public void setStreamNumber(long streamNumber)
	{
		StreamNumber = streamNumber;
	}

	public long getBandWidthThrotting()
	{
		return BandWidthThrotting;
	}

	public void setBandWidthThrotting(long bandWidthThrotting)
	{
		BandWidthThrotting = bandWidthThrotting;
	}

	public RPSRepEncCmpAttribute getSourceEncCmpAttribute()
	{
		return sourceEncCmpAttribute;
	}

	public void setSourceEncCmpAttribute(RPSRepEncCmpAttribute sourceEncCmpAttribute)
	{
		this.sourceEncCmpAttribute = sourceEncCmpAttribute;
	}

	public RPSRepEncCmpAttribute getDestEncCmpAttribute()
	{
		return destEncCmpAttribute;
	}

	public void setDestEncCmpAttribute(RPSRepEncCmpAttribute destEncCmpAttribute)
	{
		this.destEncCmpAttribute = destEncCmpAttribute;
	}


	public String getRPSNodeName()
	{
		return RPSNodeName;
	}

	public void setRPSNodeName(String rPSNodeName)
	{
		RPSNodeName = rPSNodeName;
	}

	/**
	 * Returns the stored list itself, so changes made through it affect this script.
	 */
	public List<RPSRepProxy> getProxyList()
	{
		return proxyList;
	}

	/**
	 * Keeps the caller's list object rather than copying it.
	 */
	public void setProxyList(List<RPSRepProxy> proxyList)
	{
		this.proxyList = proxyList;
	}
	
	public void setPolicyName(String policyName)
	{
		this.PolicyName = policyName;
	}
	
	public String getPolicyName()
	{
		return this.PolicyName;
	}
	
	public void setRemotePolicyName(String remotePolicyName)
	{
		this.RemotePolicyName = remotePolicyName;
	}
	
	public String getRemotePolicyName()
	{
		return this.RemotePolicyName;
	}

	public String getRpsNodeID()
	{
		return rpsNodeID;
	}

	public void setRpsNodeID(String rpsNodeID)
	{
		this.rpsNodeID = rpsNodeID;
	}

	public String getRemoteRPSID()
	{
		return remoteRPSID;
	}

	public void setRemoteRPSID(String remoteRPSID)
	{
		this.remoteRPSID = remoteRPSID;
	}

	public String getSrcPlanUUID()
	{
		return srcPlanUUID;
	}

	public void setSrcPlanUUID(String srcPlanUUID)
	{
		this.srcPlanUUID = srcPlanUUID;
	}

	public String getTargetPlanUUID()
	{
		return targetPlanUUID;
	}
    
	public void setTargetPlanUUID(String targetPlanUUID)
	{
		this.targetPlanUUID = targetPlanUUID;
	}
	
	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	/**
	 * Reads the isMspUser field; the matching setter is setMspUser.
	 */
	public boolean isMspUser()
	{
		return isMspUser;
	}

	public void setMspUser(boolean isMspUser)
	{
		this.isMspUser = isMspUser;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public String getJsonExtendsInfo()
	{
		return jsonExtendsInfo;
	}

	public void setJsonExtendsInfo(String jsonExtendsInfo)
	{
		this.jsonExtendsInfo = jsonExtendsInfo;
	}

	public long getTargetJobType()
	{
		return targetJobType;
	}

	public void setTargetJobType(long targetJobType)
	{
		this.targetJobType = targetJobType;
	}

	public String getTargetPlanName()
	{
		return targetPlanName;
	}

	public void setTargetPlanName(String targetPlanName)
	{
		this.targetPlanName = targetPlanName;
	}
	
	
	/**
	 * Returns the live list or null. Nothing in this class creates one.
	 */
	public List<JDataMigrationRPInfo> getDataMigrationRPInfo ()
	{
		return dataMigrationRPInfo;
	}

	public void setDataMigrationRPInfo(List<JDataMigrationRPInfo> dataMigrationRPInfo)
	{
		this.dataMigrationRPInfo = dataMigrationRPInfo;
	}

	/**
	 * Returns null until set, because no JReverseReplicationInfo is created here. That class's own
	 * constructor fills its nested objects, so a set value has non-null parts by default.
	 */
	public JReverseReplicationInfo getReverseReplicationInfo()
	{
		return rRepInfo;
	}

	public void setReverseReplicationInfo(JReverseReplicationInfo val)
	{
		this.rRepInfo = val;
	}
	
	/**
	 * Returns null until setArcserveCloudInfo is called, since no default object is created.
	 */
	public ReplicationArcserveCloudInfo getArcserveCloudInfo()
	{
		return arcserveCloudInfo;
	}

	public void setArcserveCloudInfo(ReplicationArcserveCloudInfo val)
	{
		this.arcserveCloudInfo = val;
	}



	/**
	 * Writes one field per line, each line started with a carriage return and line feed. Null
	 * strings print as "null" through string concatenation. It leaves out JobName, PolicyName,
	 * RemotePolicyName, the password fields, domain, proxyList, both encryption attributes, the
	 * plan UUIDs, and the reverse-replication and cloud info. A new field appears in the dump only
	 * if a line is added here.
	 */
	@Override
	public String toString()
	{

		// Starts empty, and each append below adds one labelled line.
		StringBuffer    buffer = new StringBuffer("");
		
		buffer.append("\r\n Version = " + Version);
		buffer.append("\r\n JobID = " + JobID);
		buffer.append("\r\n JobType = " + JobType);
		buffer.append("\r\n targetJobType = " + targetJobType);
		buffer.append("\r\n JobTypeString = " + JobTypeString);
		
		buffer.append("\r\n RPSNodeName = " + RPSNodeName);
		
		buffer.append("\r\n D2DNodeName = " + D2DNodeName);
		buffer.append("\r\n D2DNodeGUID = " + D2DNodeGUID);
		buffer.append("\r\n PolicyGUID = " + PolicyGUID);
		
		buffer.append("\r\n DestinationRootPath = " + DestinationRootPath);
		buffer.append("\r\n DestinationUserName = " + DestinationUserName);
		buffer.append("\r\n BeginSession = " + BeginSession);
		buffer.append("\r\n EndSession = " + EndSession);
		
		buffer.append("\r\n JobEndFlag = " + JobEndFlag);
		buffer.append("\r\n MaxMackupRetryTimes = " + MaxMackupRetryTimes);	
		
		buffer.append("\r\n RemotePolicyGUID = " + RemotePolicyGUID);
		buffer.append("\r\n RemoteProtocol = " + RemoteTransportMode);
		buffer.append("\r\n RemoteServer = " + RemoteServer);
		buffer.append("\r\n RemotePort = " + RemotePort);
		
		buffer.append("\r\n StreamNumber = " + StreamNumber);
		buffer.append("\r\n BandWidthThrotting = " + BandWidthThrotting);
		buffer.append("\r\n RemoteDestinationRootPath = " + RemoteDestinationRootPath);
		buffer.append("\r\n RemoteDestinationUserName = " + RemoteDestinationUserName);	
		// The remoteRPSID, isMspUser and MspUser lines put a tab after the line break where the
		// others put a space.
		buffer.append("\r\n\tremoteRPSID = " + remoteRPSID);
		buffer.append("\r\n rpsNodeID = " + rpsNodeID);
		buffer.append("\r\n\tisMspUser = " + isMspUser);
		// userName is printed under the label MspUser.
		buffer.append("\r\n\tMspUser = " + userName);
		buffer.append("\r\n targetPlanName = " + targetPlanName);
		// jsonExtendsInfo is printed under the label jsonExtendInfo.
		buffer.append("\r\n jsonExtendInfo = " + jsonExtendsInfo);
		buffer.append("\r\n isMigrateFromShare = " +isMigrateFromShare);
		
		// Skipped when the list is null, so a script without migration data prints no rpInfoCount
		// line. An empty list prints rpInfoCount = 0 and no session lines.
		if(dataMigrationRPInfo != null)
		{
		    buffer.append("\r\n rpInfoCount = " +dataMigrationRPInfo.size());
			// Each entry adds only its session GUID. With two entries the dump gains rpInfoCount =
			// 2 followed by two sessionguid lines.
			Iterator<JDataMigrationRPInfo> it = dataMigrationRPInfo.iterator();
			while(it.hasNext())
			{
				JDataMigrationRPInfo temp = it.next();
				buffer.append("\n\r sessionguid = " +temp.getSessionGuid());
			}
		}
		
		return buffer.toString();
	 }

	public boolean isMigrateFromShare() 
	{
		return isMigrateFromShare;
	}

	public void setMigrateFromShare(boolean isMigrateFromShare)
	{
		this.isMigrateFromShare = isMigrateFromShare;
	}
}
