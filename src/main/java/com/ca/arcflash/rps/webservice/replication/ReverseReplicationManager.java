/*
 * Keeps per-recovery-agent reverse replication state in memory: eight maps, each keyed by the
 * recovery machine agent ID, hold the cloud RPS name, ID and port sharing port, the cloud data
 * store file server settings, the full/incremental type, the agent name and the local receiving
 * data store ID and name. Callers reach the single instance through getInstance, store values with
 * the set methods and read them back with the get methods, which return an empty string, 0 or null
 * when nothing was stored for that agent. clearRepInfo drops one agent's entries from all eight
 * maps at once. getLocalFileServerInfo reads no map; it asks the native facade for a local data
 * store and builds a DataStoreFileServer from its settings. Exceptions in the set methods and
 * clearRepInfo are rethrown as whatever RPSCommonUtil.processServerException returns.
 */
package com.ca.arcflash.rps.webservice.replication;

import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreFileServer;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Manages the global variables used during reverse replication.
 */
public class ReverseReplicationManager
{
	private static final Logger	logger	        				    = Logger.getLogger(ReverseReplicationManager.class);

	/**
	 * The maps are created empty in the constructor, so none is ever null when a method runs; a
	 * null agent ID is a valid HashMap key and is stored like any other.
	 */
	private HashMap<String, String>   cloudRPSNameMap               = null;			//maps between cloud rps name and recovery machine agent id
	private HashMap<String, String>   cloudRPSIDMap     		    = null;			//maps between cloud rps id and recovery machine agent id
	private HashMap<String, Long>     cloudPortSharingPortMap       = null;         //maps between cloud rps port sharing port and recovery machine agent id
	private HashMap<String, DataStoreFileServer> dsFileServerInfoMap = null;		//maps between cloud rps ds file serve info and recovery machine agent id
	private HashMap<String, ReverseReplicationType> revRepTypeInfoMap = null;		//maps between full/incremental and recovery machine agent id
	private HashMap<String, String>   recoveryAgentNameMap          = null;			//maps between recovery machine agent name and recovery machine agent id
	private HashMap<String, String>   localReceiveDSIDMap           = null;         //maps between local ds id and recovery machine agent id which receive all the revRep data 
	private HashMap<String, String>   localReceiveDSNameMap         = null;         //maps between local ds name and recovery machine agent id which receive all the revRep data 

	/**
	 * Private, so the only instance is the one the holder class creates.
	 */
	private ReverseReplicationManager()
	{	
		cloudRPSNameMap               = new HashMap<String, String>();
		cloudRPSIDMap                 = new HashMap<String, String>();
		cloudPortSharingPortMap       = new HashMap<String, Long>();
		dsFileServerInfoMap           = new HashMap<String, DataStoreFileServer>();
		revRepTypeInfoMap             = new HashMap<String, ReverseReplicationType>();
		recoveryAgentNameMap          = new HashMap<String, String>();
		localReceiveDSIDMap           = new HashMap<String, String>();
		localReceiveDSNameMap         = new HashMap<String, String>();
	}

   /**
    * Holder class: the JVM creates INSTANCE when getInstance first touches this class, so the maps
    * exist only after the first getInstance call and the same object is returned on every later
    * call.
    */
   private static class SingletonInstance {
        public static ReverseReplicationManager INSTANCE = new ReverseReplicationManager();
    }

    public static ReverseReplicationManager getInstance() {
        return SingletonInstance.INSTANCE;
    }
	
	/**
	 * Stores rpsName for the agent, replacing any earlier value; the old name is read first only
	 * so the log line can show old and new, with an empty old name when the agent had none. A null
	 * rpsName is stored as is, so getCloudRPSName then returns null rather than the empty default.
	 */
	public void setCloudRPSName(String recoveryAgentID, String rpsName)
	{
		try
		{
			String oldRPSName = "";
			if(cloudRPSNameMap.containsKey(recoveryAgentID))
			{
				oldRPSName = cloudRPSNameMap.get(recoveryAgentID);
				cloudRPSNameMap.remove(recoveryAgentID);		
			}
			
			cloudRPSNameMap.put(recoveryAgentID, rpsName);	
			logger.info("Update new cloud RPS name into map. AgentID: " + recoveryAgentID + ", RPS name:" + cloudRPSNameMap.get(recoveryAgentID) + ", old RPS: " + oldRPSName);
		}
		catch (Exception e)
		{
			throw(RPSCommonUtil.processServerException(e));		
		}
	}
	
	/**
	 * Returns the stored name, or a new empty string when the agent has no entry, so callers
	 * cannot tell an unknown agent from one whose name was set to an empty string.
	 */
	public String getCloudRPSName(String recoveryAgentID)
	{
		if(cloudRPSNameMap.containsKey(recoveryAgentID))
		{
			logger.info("Cloud RPS name exist in map. AgentID: " + recoveryAgentID + ", RPS name:" + cloudRPSNameMap.get(recoveryAgentID));
			return cloudRPSNameMap.get(recoveryAgentID);
		}
		else
		{
			logger.info("Cloud RPS name NOT exist in map. AgentID: " + recoveryAgentID);
			return new String("");
		}
	}
	
	/**
	 * Same replace-and-log steps as setCloudRPSName, applied to the cloud RPS ID map.
	 */
	public void setCloudRPSID(String recoveryAgentID, String rpsID)
	{
		try
		{
			String oldRPSID = "";
			if(cloudRPSIDMap.containsKey(recoveryAgentID))
			{
				oldRPSID = cloudRPSIDMap.get(recoveryAgentID);
				cloudRPSIDMap.remove(recoveryAgentID);
			}
			
			cloudRPSIDMap.put(recoveryAgentID, rpsID);	
			logger.info("Update new cloud RPS ID into map. AgentID: " + recoveryAgentID + ", RPS ID:" + cloudRPSIDMap.get(recoveryAgentID) + ", old RPS ID" + oldRPSID);
									
		}
		catch (Exception e)
		{
			throw(RPSCommonUtil.processServerException(e));		
		}
	}
	
	/**
	 * Empty string when the agent has no RPS ID entry.
	 */
	public String getCloudRPSID(String recoveryAgentID)
	{
		if(cloudRPSIDMap.containsKey(recoveryAgentID))
		{
			logger.info("Cloud RPS ID exist in map. AgentID: " + recoveryAgentID + ", RPS ID:" + cloudRPSIDMap.get(recoveryAgentID));
			return cloudRPSIDMap.get(recoveryAgentID);
		}
		else
		{
			logger.info("Cloud RPS ID NOT exist in map. AgentID: " + recoveryAgentID);
			return new String("");
		}
	}
	
	/**
	 * Replaces the agent's port. The old value is unboxed into a long, so if a null port was
	 * stored earlier, reading it throws NullPointerException, which the catch passes through
	 * processServerException, and the new port is not stored. With no earlier entry the log shows
	 * old port 0.
	 */
	public void setCloudPortSharingPort(String recoveryAgentID, Long port)
	{
		try
		{
			long oldPort = 0;
			if(cloudPortSharingPortMap.containsKey(recoveryAgentID))
			{
				oldPort = cloudPortSharingPortMap.get(recoveryAgentID);
				cloudPortSharingPortMap.remove(recoveryAgentID);
			}
			
			cloudPortSharingPortMap.put(recoveryAgentID, port);	
			logger.info("Update new RPS port sharing port into map. AgentID: " + recoveryAgentID + ", port:" + cloudPortSharingPortMap.get(recoveryAgentID) + ", old port: " + oldPort);
		}
		catch (Exception e)
		{
			throw(RPSCommonUtil.processServerException(e));		
		}
	}
	
	/**
	 * Returns 0 when the agent has no entry, so 0 also means not set. The stored Long is unboxed
	 * on return, so a null stored by setCloudPortSharingPort throws NullPointerException here;
	 * this getter has no catch.
	 */
	public long getCloudPortSharingPort(String recoveryAgentID)
	{
		if(cloudPortSharingPortMap.containsKey(recoveryAgentID))
		{
			logger.info("RPS port sharing port exist in map. AgentID: " + recoveryAgentID + ", port:" + cloudPortSharingPortMap.get(recoveryAgentID));
			return cloudPortSharingPortMap.get(recoveryAgentID);
		}
		else
		{
			logger.info("RPS port sharing port NOT exist in map. AgentID: " + recoveryAgentID);
			return 0;
		}
	}
	
	/**
	 * Stores the type object and then logs four of its fields by reading them back from the map. A
	 * null revRepTypeInfo is put first and the logging then throws NullPointerException, so the
	 * null entry stays in the map while the caller gets the processed exception.
	 */
	public void setReverseReplicationTypeInfo(String recoveryAgentID, ReverseReplicationType revRepTypeInfo)
	{
		try
		{
			if(revRepTypeInfoMap.containsKey(recoveryAgentID))
			{
				revRepTypeInfoMap.remove(recoveryAgentID);
			}
			
			revRepTypeInfoMap.put(recoveryAgentID, revRepTypeInfo);	
			logger.info("Update new reverse replication type info into map. AgentID: " + recoveryAgentID 
					     + ", Type: " + revRepTypeInfoMap.get(recoveryAgentID).getSessionType()
					     + ", Session: " + revRepTypeInfoMap.get(recoveryAgentID).getRecoveryPointIDStr()
					     + ", RetentionType: " + revRepTypeInfoMap.get(recoveryAgentID).getRetentionType()
					     + ", KeepDays: " + revRepTypeInfoMap.get(recoveryAgentID).getKeepDays());
		}
		catch (Exception e)
		{
			throw(RPSCommonUtil.processServerException(e));						
		}	
	}
	
	/**
	 * Returns null when the agent has no entry, unlike the string getters, so callers have to
	 * check for null before using the result.
	 */
	public ReverseReplicationType getReverseReplicationTypeInfo(String recoveryAgentID)
	{
		if(revRepTypeInfoMap.containsKey(recoveryAgentID))
		{
			logger.info("Reverse replication type exist in map. AgentID: " + recoveryAgentID 
                      + ", Type: " + revRepTypeInfoMap.get(recoveryAgentID).getSessionType()
                      + ", Session: " + revRepTypeInfoMap.get(recoveryAgentID).getRecoveryPointIDStr()
                      + ", RetentionType: " + revRepTypeInfoMap.get(recoveryAgentID).getRetentionType()
                      + ", KeepDays: " + revRepTypeInfoMap.get(recoveryAgentID).getKeepDays());
			return revRepTypeInfoMap.get(recoveryAgentID);
		}
		else
		{
			logger.info("DS reverse replication type doesn't exist in map. AgentID: " + recoveryAgentID);
			return null;
		}
	}
	
	/**
	 * If an entry exists, its old DS name and ID are logged before removal. The new object is put
	 * and then logged field by field, including the path user name but not the password; a null
	 * dsFileServerInfo is stored and then fails the logging with NullPointerException, as in
	 * setReverseReplicationTypeInfo.
	 */
	public void setCloudDSFileServerInfo(String recoveryAgentID, DataStoreFileServer dsFileServerInfo)
	{
		try
		{					
			if(dsFileServerInfoMap.containsKey(recoveryAgentID))
			{
				logger.info("Cloud DS file server item exist in map, remove it. AgentID: " + recoveryAgentID 
						     + ", Old cloud DS name: " + dsFileServerInfoMap.get(recoveryAgentID).getDSName()
						     + ", old cloud DS ID: " + dsFileServerInfoMap.get(recoveryAgentID).getDSID());
				
				dsFileServerInfoMap.remove(recoveryAgentID);
			}
			
			dsFileServerInfoMap.put(recoveryAgentID, dsFileServerInfo);	
			logger.info("Update new DS file server item into map. AgentID: " + recoveryAgentID 
					     + ", Cloud DS name: " + dsFileServerInfoMap.get(recoveryAgentID).getDSName()
					     + ", ID: " + dsFileServerInfoMap.get(recoveryAgentID).getDSID()
					     + ", Path: " + dsFileServerInfoMap.get(recoveryAgentID).getCommonPath()
					     + ", Path Username: " + dsFileServerInfoMap.get(recoveryAgentID).getPathUsername()
					     + ", Enable GDD: " + dsFileServerInfoMap.get(recoveryAgentID).getEnableGDD()
					     + ", Enable Encrypt: " + dsFileServerInfoMap.get(recoveryAgentID).getEnableEncrypt()
					     + ", Enable Compress: " + dsFileServerInfoMap.get(recoveryAgentID).getEnableCmprs()
					     + ", Encrypt alg: " + dsFileServerInfoMap.get(recoveryAgentID).getEncryptAlg()
					     + ", Compress alg: " + dsFileServerInfoMap.get(recoveryAgentID).getCmprsAlg()
					     + ", File server port: " + dsFileServerInfoMap.get(recoveryAgentID).getFileServerPort());				
		}
		catch (Exception e)
		{
			throw(RPSCommonUtil.processServerException(e));		
		}	
	}
	
	/**
	 * Returns the stored object itself, not a copy, so changes a caller makes to it are seen by
	 * later readers; null when the agent has no entry.
	 */
	public DataStoreFileServer getCloudFileServerInfo(String recoveryAgentID)
	{
		if(dsFileServerInfoMap.containsKey(recoveryAgentID))
		{
			logger.info("Cloud DS file server item exist in map. AgentID: " + recoveryAgentID);
			logger.info("Cloud DS name: " + dsFileServerInfoMap.get(recoveryAgentID).getDSName());
			logger.info("Cloud DS ID: " + dsFileServerInfoMap.get(recoveryAgentID).getDSID());
			logger.info("Cloud file server port: " + dsFileServerInfoMap.get(recoveryAgentID).getFileServerPort());
			return dsFileServerInfoMap.get(recoveryAgentID);
		}
		else
		{
			logger.info("Cloud DS file server item NOT exist in map. AgentID: " + recoveryAgentID);
			return null;
		}
	}
	
	/**
	 * Same replace-and-log steps as setCloudRPSName, for the recovery agent's display name.
	 */
	public void setRecoveryAgentName(String recoveryAgentID, String agentName)
	{
		try
		{
			String oldAgentName = "";
			if(recoveryAgentNameMap.containsKey(recoveryAgentID))
			{
				oldAgentName = recoveryAgentNameMap.get(recoveryAgentID);
				recoveryAgentNameMap.remove(recoveryAgentID);
			}
			
			recoveryAgentNameMap.put(recoveryAgentID, agentName);	
			logger.info("Update new recovery agent name into map. AgentID: " + recoveryAgentID + ", agent:" + recoveryAgentNameMap.get(recoveryAgentID) + ", old agent:" + oldAgentName);
		}
		catch (Exception e)
		{
			throw(RPSCommonUtil.processServerException(e));		
		}
	}
	
	public String getRecoveryAgentName(String recoveryAgentID)
	{
		if(recoveryAgentNameMap.containsKey(recoveryAgentID))
		{
			logger.info("Recovery agent name exist in map. AgentID: " + recoveryAgentID + ", agent:" + recoveryAgentNameMap.get(recoveryAgentID));
			return recoveryAgentNameMap.get(recoveryAgentID);
		}
		else
		{
			logger.info("Recovery agent name NOT exist in map. AgentID: " + recoveryAgentID);
			return new String("");
		}
	}
	
	/**
	 * Records which local data store receives the agent's reverse replication data, replacing any
	 * earlier ID.
	 */
	public void setRepReceiveDSID(String recoveryAgentID, String dsID)
	{
		try
		{
			String oldDSID = "";
			if(localReceiveDSIDMap.containsKey(recoveryAgentID))
			{
				oldDSID = localReceiveDSIDMap.get(recoveryAgentID);
				localReceiveDSIDMap.remove(recoveryAgentID);
			}
			
			localReceiveDSIDMap.put(recoveryAgentID, dsID);	
			logger.info("Update new local rep receive DS ID into map. AgentID: " + recoveryAgentID + ", DS ID:" + localReceiveDSIDMap.get(recoveryAgentID) + ", Old DS ID:" + oldDSID);
		}
		catch (Exception e)
		{
			throw(RPSCommonUtil.processServerException(e));		
		}
	}
	
	/**
	 * Empty string when no receiving data store ID was recorded for the agent.
	 */
	public String getRepReceiveDSID(String recoveryAgentID)
	{
		if(localReceiveDSIDMap.containsKey(recoveryAgentID))
		{
			logger.info("Local rep receive DS ID exist in map. AgentID: " + recoveryAgentID + ", DS ID:" + localReceiveDSIDMap.get(recoveryAgentID));
			return localReceiveDSIDMap.get(recoveryAgentID);
		}
		else
		{
			logger.info("Local rep receive DS ID NOT exist in map. AgentID: " + recoveryAgentID);
			return new String("");
		}
	}
	
	/**
	 * Same replace-and-log steps as setRepReceiveDSID, for the receiving data store's name.
	 */
	public void setRepReceiveDSName(String recoveryAgentID, String dsName)
	{
		try
		{
			String oldDSName = "";
			if(localReceiveDSNameMap.containsKey(recoveryAgentID))
			{
				oldDSName = localReceiveDSNameMap.get(recoveryAgentID);
				localReceiveDSNameMap.remove(recoveryAgentID);
			}
			
			localReceiveDSNameMap.put(recoveryAgentID, dsName);	
			logger.info("Update new local rep receive DS name into map. AgentID: " + recoveryAgentID + ", DS name:" + localReceiveDSNameMap.get(recoveryAgentID) + ", Old DS name:" + oldDSName);
		}
		catch (Exception e)
		{
			throw(RPSCommonUtil.processServerException(e));		
		}
	}
	
	public String getRepReceiveDSName(String recoveryAgentID)
	{
		if(localReceiveDSNameMap.containsKey(recoveryAgentID))
		{
			logger.info("Local rep receive DS name exist in map. AgentID: " + recoveryAgentID + ", DS name:" + localReceiveDSNameMap.get(recoveryAgentID));
			return localReceiveDSNameMap.get(recoveryAgentID);
		}
		else
		{
			logger.info("Local rep receive DS name NOT exist in map. AgentID: " + recoveryAgentID);
			return new String("");
		}
	}
	
	/**
	 * Removes the agent's entry from each of the eight maps; maps without an entry are skipped, so
	 * calling it for an unknown agent or twice in a row changes nothing. Afterwards every getter
	 * returns its empty default (empty string, 0 or null) for that agent.
	 */
	public void clearRepInfo(String recoveryAgentID)
	{
		try
		{
			if(cloudRPSNameMap.containsKey(recoveryAgentID))
			{
				cloudRPSNameMap.remove(recoveryAgentID);
			}
			
			if(cloudRPSIDMap.containsKey(recoveryAgentID))
			{
				cloudRPSIDMap.remove(recoveryAgentID);
			}
			
			if(cloudPortSharingPortMap.containsKey(recoveryAgentID))
			{
				cloudPortSharingPortMap.remove(recoveryAgentID);
			}
			
			if(dsFileServerInfoMap.containsKey(recoveryAgentID))
			{
				dsFileServerInfoMap.remove(recoveryAgentID);
			}
			
			if(revRepTypeInfoMap.containsKey(recoveryAgentID))
			{
				revRepTypeInfoMap.remove(recoveryAgentID);
			}
			
			if(recoveryAgentNameMap.containsKey(recoveryAgentID))
			{
				recoveryAgentNameMap.remove(recoveryAgentID);
			}
			
			if(localReceiveDSIDMap.containsKey(recoveryAgentID))
			{
				localReceiveDSIDMap.remove(recoveryAgentID);
			}
			
			if(localReceiveDSNameMap.containsKey(recoveryAgentID))
			{
				localReceiveDSNameMap.remove(recoveryAgentID);
			}
		}
		catch (Exception e)
		{
			throw(RPSCommonUtil.processServerException(e));		
		}
	}
	
	//get local file server info which replace cloudDS file server info
	public DataStoreFileServer getLocalFileServerInfo(String cloudDSID)
	{
		// The DS ID is set before the lookup, so even when no data store matches, the returned
		// object carries cloudDSID with every other field left at its default.
		DataStoreFileServer dsFileServer = new DataStoreFileServer();
		dsFileServer.setDSID(cloudDSID);
		
		try
		{
			// Asks the native facade for the data store by cloudDSID; only the first element of
			// the returned array is used.
			DataStoreSettingInfo[] dsInfo = RPSCommonService.getInstance().getRPSNativeFacade().DataStoreGetInstance(cloudDSID);
			if(null != dsInfo && dsInfo.length > 0)
			{
				dsFileServer.setDSName(dsInfo[0].getDisplayName());
				// Path, user and password all come from the data store's common settings; a null
				// settings object throws into the catch below and the method returns null.
				dsFileServer.setCommonPath(dsInfo[0].getDSCommSetting().getStorePath());
				dsFileServer.setPathUsername(dsInfo[0].getDSCommSetting().getUser());
				dsFileServer.setPathPsw(dsInfo[0].getDSCommSetting().getPassword());
				logger.info("getFileServerInf -- DS ID: " + cloudDSID);
				logger.info("DS name: " + dsInfo[0].getDisplayName() + ", path: " + dsFileServer.getCommonPath() + ", user: " + dsFileServer.getPathUsername());
				
				logger.info("File Server port: " + dsInfo[0].getFileServer().getFileServerPort());
				// A null file server object here likewise throws into the catch and gives null.
				dsFileServer.setFileServerPort(dsInfo[0].getFileServer().getFileServerPort());		
				
				dsFileServer.setEnableGDD(dsInfo[0].getEnableGDD());
				dsFileServer.setEnableEncrypt(dsInfo[0].getEnableEncryption());
				dsFileServer.setEnableCmprs(dsInfo[0].getEnableCompression());
				dsFileServer.setEncryptAlg(dsInfo[0].getEncryptionMethod());
				dsFileServer.setCmprsAlg(dsInfo[0].getCompressionMethod());
			}	
			else
			{
				logger.info("getFileServerInf -- Not find matching DS: " + cloudDSID);
			}
			// Reached both when a match was found and when none was; only an exception gives null.
			return dsFileServer;
		}
		catch(Exception ex)
		{
			// Any exception from the lookup or the copying is dropped without logging and reported
			// as null, so callers tell failure (null) apart from no match (an object holding only
			// the ID).
			return null;
		}
	}
}
