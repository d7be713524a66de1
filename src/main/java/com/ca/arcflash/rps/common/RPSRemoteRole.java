/*
 * Tracks connections to remote RPS servers by host name and handles replication events sent by a
 * source RPS. Each host's runtime info (protocol, port, credentials, cached web service client,
 * login and client UUIDs) lives in remoteRPSRuntime. ConnectionToRemoteRPS records or refreshes
 * that info, then ConnectionToD2D reuses the cached client while a stored login UUID still
 * validates, and otherwise logs in with username and password. The replication handlers update
 * source RPS and plan on client entries in the inherited rpsMap, register the replicated node
 * under the local server and its plan's data store, and assign the plan. On start they also
 * register the node with the MSP service and unregister nodes dropped from the plan.
 */
package com.ca.arcflash.rps.common;

import com.ca.arcflash.common.CommonUtil;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.jni.RPSNativeFacade;
import com.ca.arcflash.rps.spog.RPSSpogUtil;
import com.ca.arcflash.rps.webservice.RPSWebServiceClientProxy;
import com.ca.arcflash.rps.webservice.RPSWebServiceFactory;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.rps.webservice.endpoint.IRPSService4RPS;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.rps.webservice.replication.RPSReplicationInfo;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.rps.webservice.util.EdgeServiceProxyManager;
import com.ca.arcflash.webservice.BaseWebServiceClientProxy;
import com.ca.arcserve.edge.webservice.msp.IMsp4RpsService;
import com.ca.arcserve.edge.webservice.msp.data.RemoteNodeRegInfo;

import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.xml.ws.WebServiceException;

public class RPSRemoteRole extends BaseRole
{

	public RPSRemoteRole(RPSD2DMap map,String configFile)
	{
		super(map,configFile);
	}
	
	/**mapping: remote RPS d2d (hostname) -> runtime info (such as: Server UUID)*/
	private Map<String, RPSD2DServerRuntimeInfo> remoteRPSRuntime = new HashMap<String, RPSD2DServerRuntimeInfo>();
	
	
	/**
	 * Overwrites only the connection parameters, under the map lock; the cached client and the
	 * UUIDs are left alone. The entry must already exist, so callers create or clear it through
	 * SetD2DConnection first.
	 */
	private void updateRuntimeInfo(RPSD2DServerRuntimeInfo remote, String hostName, String protocol, int port, String userName, String password, boolean isMSPTarget)
	{
		synchronized(remoteRPSRuntime)
		{
			remote.setHostName(hostName);
			remote.setProtocol(protocol);
			remote.setPort(port);
			remote.setUsername(userName);
			remote.setPassword(password);
			remote.setMSPTarget(isMSPTarget);
		}
	}
	
	
	/**
	 * The client UUID is set only after a successful username/password login in ConnectionToD2D,
	 * so this is null for an unknown host and also for a host that has not logged in yet.
	 */
	public String getRemoteServerUUID(String hostName)
	{
		RPSD2DServerRuntimeInfo remote = remoteRPSRuntime.get(hostName);
		
		if(remote==null)
		{
			logger.error("no remote server at remoteRPSRuntime");
			return null;
		}
		
		return remote.getClientUUID();
	}
	
	/**make sure we are able to connect to target remote RPS successfuly, if not, create connection to remote RPS
	 * @param hostName: RPS server host name
	 * @param protocol: http or https
	 * @param port: RPS server port
	 * @return connection to remote RPS server
	 */
	public RPSWebServiceClientProxy ConnectionToRemoteRPS(String hostName, String protocol, int port,
			String userName, String password, boolean isMspTarget){
		
		RPSD2DServerRuntimeInfo remote = remoteRPSRuntime.get(hostName);
		
		// For a first-time host, SetD2DConnection with a null client creates an empty entry, which
		// is then filled with the given parameters.
		if(remote == null){
			//create runtime info for the remote server
			SetD2DConnection(hostName, null);
			remote = remoteRPSRuntime.get(hostName);
			updateRuntimeInfo(remote, hostName, protocol, port, userName, password, isMspTarget);
		}else{
			// The MSP flag is not part of this comparison, so it is only rewritten when one of the
			// other values differs.
			if((remote.getHostName().equalsIgnoreCase(hostName))
					&&(remote.getPort() == port)
					&&(remote.getProtocol().equalsIgnoreCase(protocol))
					&& remote.getUsername().equals(userName)
					&& remote.getPassword().equals(password)){
				//good situation, we don't need to do anything
			}else{
				// Clearing the cached client forces ConnectionToD2D to build a new one for the new
				// endpoint; the stored login UUID is kept and will be validated against it.
				SetD2DConnection(hostName, null);
				updateRuntimeInfo(remote, hostName, protocol, port, userName, password, isMspTarget);
			}
		}
		
		// May return null when connecting or logging in fails.
		return (RPSWebServiceClientProxy)ConnectionToD2D(hostName);
		
	}
	
	/**remove connection and runtime info from remoteRPSRuntime
	 * @param hostName
	 */
	public synchronized void removeHostFromCache(String hostName){
		// Drops the whole entry, including the cached client and both UUIDs, so the next
		// ConnectionToRemoteRPS starts from scratch; a null host is ignored.
		if(hostName == null)
			return;
		
		synchronized(remoteRPSRuntime)
		{
			RPSD2DServerRuntimeInfo runTimeInfo = remoteRPSRuntime.get(hostName);
			if(runTimeInfo != null)
				remoteRPSRuntime.remove(hostName);
		}
	}

	/**get BaseWebServiceClientProxy, if client is null, this is the first time, we need to create it
	* @param nodeName: node host name
	* @return BaseWebServiceClientProxy, or null if connecting or validating the user fails
	*/
	private BaseWebServiceClientProxy ConnectionToD2D(String nodeName)
	{		
        logger.debug("begin: " + nodeName);

		// The host must already have an entry; ConnectionToRemoteRPS creates it before calling
		// here.
		RPSD2DServerRuntimeInfo remote = remoteRPSRuntime.get(nodeName);
		if (remote == null)
		{
			logger.error("The d2d " + nodeName + " is not registered.");
			return null;
		}
		logger.info(String.format("nodeName = %s, protocol = %s, hostName = %s, port = %d",
				nodeName, remote.getProtocol(), remote.getHostName(), remote.getPort()));
		
		// Reuse the cached service client for nodeName, if any.
		Object objClient = GetServerConnection(nodeName);		
		// A new client is built only when none is cached; a WebServiceException while building it
		// gives null and leaves the entry without a client.
		if (objClient == null)
		{
			try
			{
				objClient = RPSWebServiceFactory.getRPSService4RPS(remote.getProtocol(), remote.getHostName(), remote.getPort());
			}
			catch (WebServiceException exception)
			{
				logger.error("Failed to connect to server: " + exception.getMessage());
				return null;// Can't connect source RPS successfully
			}
		}
		
        logger.debug("validate user by UUID");
		String clientUUID, loginUUID=null;
		loginUUID= remote.getLoginUUID();
		clientUUID =remote.getClientUUID();
		
		// Fast path: a login UUID from an earlier login is validated, and on success the client is
		// cached and returned without sending credentials again.
		if(loginUUID != null && !loginUUID.isEmpty())
		{
			try
			{
				//check login info, make sure it is valid
	        	((RPSWebServiceClientProxy)objClient).getServiceForRPS().validateUserByUUID(loginUUID);
	        	
	        	SetD2DConnection(nodeName, (BaseWebServiceClientProxy)objClient);
	        	
	        	return (BaseWebServiceClientProxy)objClient;
	        	
	        }catch(WebServiceException e){
	        	// Network-type causes clear the cached client and return null. Any other
	        	// WebServiceException falls through to the full credential login below.
	        	if((e.getCause()!=null )&&((e.getCause() instanceof ConnectException)
	        			|| e.getCause() instanceof SocketException
	        			|| e.getCause() instanceof UnknownHostException 
	        			|| e.getCause() instanceof SSLException
	        			|| e.getCause() instanceof SocketTimeoutException))
	        	{
        			SetD2DConnection(nodeName,null);
	    			logger.error("Connection to server has problem, reconnect next time, " + e.getMessage(), e);
					return null;
	        	}
	        }
		}
		
        logger.debug("validate user username");
		String username = remote.getUsername();
		String password = remote.getPassword();
		String domain = "";
		
		
		// Parse domain
		int pos = username.indexOf("\\");
		if (pos != -1)
		{
			domain = username.substring(0, pos);
			username = username.substring(pos + 1);
		}

		try
		{
			IRPSService4RPS ws = ((RPSWebServiceClientProxy)objClient).getServiceForRPS();
			RPSNativeFacade facade = RPSCommonService.getInstance().getRPSNativeFacade();
			
			// For MSP targets the domain is not used; loginAsMSPUser is looked up by reflection on
			// the proxy class and passed to RPSSpogUtil.invokeWithRetry with 3 as the first
			// argument.
			if (remote.isMSPTarget()){
				Method method = ws.getClass().getDeclaredMethod("loginAsMSPUser", String.class, String.class);
				clientUUID = (String)RPSSpogUtil.invokeWithRetry(3, ws, method, username, password);
				// The trust call returns an encrypted value, and its decrypted form becomes the
				// login UUID used by the fast path on later calls.
				String encryptUsername = ws.establishTrustWithMSPUser(username, password);
				loginUUID = facade.decryptWithEarlyVersion(encryptUsername);
			}else{
		        clientUUID = ws.validateUser(username, password, domain);
		        String encryptUsername = ws.establishTrust(username, password, domain);
				loginUUID = facade.decryptWithEarlyVersion(encryptUsername);
			}
			
			// The client is cached only after both the login call and the trust call succeed.
			SetD2DConnection(nodeName, (BaseWebServiceClientProxy)objClient);
	        
		}
		catch (WebServiceException e)
		{
        	// Unlike the fast-path check, SSLException is not in this list, so an SSL failure here
        	// keeps the cached client and only logs the error.
        	if((e.getCause()!=null )&&((e.getCause() instanceof ConnectException)
        			|| e.getCause() instanceof SocketException
        			|| e.getCause() instanceof UnknownHostException
        			|| e.getCause() instanceof SocketTimeoutException))
        	{
    			SetD2DConnection(nodeName,null);
    			logger.error("Connection to server (msp) has problem, reconnect next time, " + e.getMessage(), e);
        	}else{
        		logger.error("validateUser failed because of WebServiceException: " + e.getMessage());
        	}
			return null; // Should try to connect to remote server next time
		}
		catch (Exception e)
		{
			logger.error("validateUser failed because of Exception: " + e.getMessage(), e);
			return null;
		}
		
		// UUIDs are stored only when decryption produced a login UUID, but the client is returned
		// either way.
		if(loginUUID != null){
			remote.setLoginUUID(loginUUID);
			remote.setClientUUID(clientUUID);
		}else{
			logger.error("Failed to validate user " + username + ", " + domain);
		}
        logger.info("end");
		
		return (BaseWebServiceClientProxy)objClient;
	}
	
	
	/**
	 * Creates an empty entry when missing. Passing null clears the cached client while keeping the
	 * credentials and UUIDs, which is how callers force a reconnect.
	 */
	private void SetD2DConnection(String d2dName, BaseWebServiceClientProxy connection)
	{
		synchronized(remoteRPSRuntime)
		{
			if (remoteRPSRuntime.get(d2dName)==null)
				remoteRPSRuntime.put(d2dName, new RPSD2DServerRuntimeInfo());
			
			remoteRPSRuntime.get(d2dName).setWsConnection(connection);
		}
	}

    /**get BaseWebServiceClientProxy
     * @param hostName: hostName
     * @return connection to remote RPS server client
     */
	protected BaseWebServiceClientProxy GetServerConnection(String hostName)
	{
		// Null means either that the host is unknown or that its client was cleared.
		synchronized(remoteRPSRuntime)
		{
			if(remoteRPSRuntime.get(hostName)==null)
				return null;
			return remoteRPSRuntime.get(hostName).getWsConnection();
		}
	}
	
	/**get D2D information from remote RPS maps
	 * @param clientuuid: D2D UUID
	 * @param dsuuid: datastore UUID
	 * @param serveruuid: D2D managed by this server
	 * @return D2D information
	 */
	public RPSD2DServerInfo getRemoteD2D(String serveruuid, String dsuuid, String clientuuid)
	{
		// This and the getters below only delegate to the inherited BaseRole lookups, with
		// arguments passed in the order server, data store, client.
		return getClientInfo(serveruuid, dsuuid, clientuuid);
	}
	
	/**get remote D2D list in the RPS server
	 * @param serveruuid: RPS server uuid
	 * @param dsuuid: Data store uuid
	 * @return: D2D list in the specified data store
	 */
	public List<RPSD2DServerInfo> getRemoteD2DList(String serveruuid, String dsuuid)
	{
		return getClientInfo(serveruuid, dsuuid);
	}
	
	/**get remote node list by RPS server UUID
	 * @param serveruuid
	 * @return Node list which is manged by the RPS server
	 */
	public List<RPSD2DServerInfo> getRemoteD2DList(String serveruuid)
	{
		return getClientInfo(serveruuid);
	}
	
	/**get remote data store from RPS server
	 * @param serveruuid: RPS server UUID
	 * @param dsuuid: Data store UUID
	 * @return Data store information
	 */
	public RPSDataStoreInfo getRemoteDataStore(String serveruuid, String dsuuid)
	{
		return getDataStoreInfo(serveruuid, dsuuid);
	}
	
	/**get remote list from RPS server
	 * @param serveruuid: RPS server UUID
	 * @return data store list which is managed by RPS server
	 */
	public List<RPSDataStoreInfo> getRemoteDataStoreList(String serveruuid)
	{
		return getDataStoreInfo(serveruuid);
	}
	
	/**get RPS server information from remote RPS maps
	 * @param serveruuid: RPS server UUID
	 * @return RPS Server information
	 */
	public RPSD2DServerInfo getRemoteServer(String serveruuid){
		return getServerInfo(serveruuid);
	}

    public List<RPSD2DServerInfo> getAllServers()
    {
        // Copies the server keys under the rpsMap lock and skips null keys, so callers can iterate
        // the result without holding the lock.
        List<RPSD2DServerInfo> rpsList = new ArrayList<RPSD2DServerInfo>();

        synchronized(rpsMap)
        {
            for(RPSD2DServerInfo rps: rpsMap.getRpsMap().keySet())
            {
                if (rps != null)
                    rpsList.add(rps);
            }
        }

        return rpsList;
    }

    /**
     * Same steps as sourceReplicationStarted, without MSP registration or unregistering removed
     * nodes. Any exception is logged and not rethrown.
     */
    public void sourceReplicationFinished(RPSReplicationInfo info, long jobStatus)
    {
        try {
            // Existing entries are corrected first, before the node is registered again under the
            // local server.
            updateSourceRPS(info);

            RPSD2DServerInfo serverInfo = getLocalServerInfo();
            RPSDataStoreInfo datastoreInfo = new RPSDataStoreInfo();
            RPSD2DServerInfo clientInfo = new RPSD2DServerInfo();
            getRegistrationInfo(info, datastoreInfo, clientInfo);
            addClientToServer(serverInfo, datastoreInfo, clientInfo);

            // The plan is assigned using the local server's client UUID as the server key and the
            // replicated node's UUID as the client key.
            assignPolicyToD2D(serverInfo.getClientUUID(), clientInfo.getClientUUID(), info.getPolicyuuid());
        } catch (Exception e) {
            logger.error("Failed to accept sourceReplicationFinish event", e);
        }
    }

    public void sourceReplicationStarted(RPSReplicationInfo info)
    {
    	try {
            updateSourceRPS(info);

	    	RPSD2DServerInfo serverInfo = getLocalServerInfo();
		    RPSDataStoreInfo datastoreInfo = new RPSDataStoreInfo();
		    RPSD2DServerInfo clientInfo = new RPSD2DServerInfo();
		    getRegistrationInfo(info, datastoreInfo, clientInfo);
		    addClientToServer(serverInfo, datastoreInfo, clientInfo);
		    assignPolicyToD2D(serverInfo.getClientUUID(), clientInfo.getClientUUID(), info.getPolicyuuid());
		    
		    // Does nothing unless the event carries MSP replication settings.
		    registerReplicationNodesToMsp(info, clientInfo);
		    // Runs after registration, so the node just added is only kept if it appears in the
		    // event's node list.
		    unRegisterRemovedNodes(info);
    	} catch (Exception e) {
            logger.error("Failed to accept sourceReplicationStarted event", e);
        }
    }

    /**
     * With MSP settings, the client is found by D2D UUID; its plan and source are updated where
     * they differ, data is saved only if something changed, and the scan stops at that client
     * either way. Without MSP settings, the first client whose plan matches but whose source RPS
     * differs gets the new source, the data is saved, and the scan stops.
     */
    public void updateSourceRPS(RPSReplicationInfo info)
    {
		String policyuuid = info.getPolicyuuid();
		String currentRPSuuid = info.getRpsuuid();
		String clientuuid = info.getD2duuid();
		// Any empty or null UUID aborts with a log entry and no change.
		if(StringUtil.isEmptyOrNull(policyuuid)
				||StringUtil.isEmptyOrNull(currentRPSuuid)
				||StringUtil.isEmptyOrNull(clientuuid))
		{
			logger.error("invalid parameter. Policyuuid=" + policyuuid 
					+ ", currentRPSuuid=" + currentRPSuuid
					+ ", clientuuid=" + clientuuid);
			return;
		}
		
		synchronized(rpsMap)
		{
			for(Map.Entry<RPSD2DServerInfo,HashMap<RPSDataStoreInfo,List<RPSD2DServerInfo>>> rpsEntry: rpsMap.getRpsMap().entrySet()){
				for(Map.Entry<RPSDataStoreInfo,List<RPSD2DServerInfo>> dsEntry:rpsEntry.getValue().entrySet()){
					for(RPSD2DServerInfo client:dsEntry.getValue()){
						// The MSP check is per event, not per client, so every client in a scan
						// takes the same branch.
						if(info.getMspReplicationSettings() != null){
							if(client.getClientUUID().equalsIgnoreCase(info.getD2duuid())){
								boolean isChange = false;
								if(!client.GetPolicyUUID().equalsIgnoreCase(policyuuid)){
							    	logger.warn("Mapping msp plan has been changed from " + client.GetPolicyUUID()+" to "+policyuuid+", update data for " + client.getClientName());
							    	client.SetPolicyUUID(policyuuid);
							    	client.setFromSpog(info.isFromSpog());
							    	isChange = true;
								}
								if(!client.getSourceServerUUID().equalsIgnoreCase(currentRPSuuid)){
							    	logger.warn("Source RPS has been changed from " + client.getSourceServerName() + " to " + info.getRpsName() + ", update data for " + client.getClientName());
							    	client.setSourceServerName(info.getRpsName());
							    	client.setSourceServerUUID(currentRPSuuid);
							    	client.setFromSpog(info.isFromSpog());
							    	isChange = true;
								}
								
								if(isChange){
				                    updateData();
								}
								return;
							}
						}else{
							if(client.GetPolicyUUID().equalsIgnoreCase(policyuuid)
						        && !client.getSourceServerUUID().equalsIgnoreCase(currentRPSuuid)){
						    	logger.warn("Source RPS has been changed from " + client.getSourceServerName() + " to " + info.getRpsName() + ", update data for " + client.getClientName());
						    	client.setSourceServerName(info.getRpsName());
						    	client.setSourceServerUUID(currentRPSuuid);
			                    updateData();
			                    return;
						    }
						}
					}
				}
			}
		}
    }
	
	/**
	 * Fills the two given objects from the event and from the data store settings of the event's
	 * plan; the plan must resolve to a data store, since a null result throws and is caught by the
	 * event handlers.
	 */
	private void getRegistrationInfo(
        RPSReplicationInfo info,
        RPSDataStoreInfo datastoreInfo,
        RPSD2DServerInfo clientInfo)
	{
		clientInfo.SetD2DName(info.getD2dName());
		clientInfo.setClientName(info.getD2dName());
		// The login UUID is the decrypted D2D UUID, while the client UUID keeps the raw value.
		clientInfo.SetLoginUUID(RPSCommonUtil.decryptStr(info.getD2duuid()));
		clientInfo.setClientUUID(info.getD2duuid());
		clientInfo.SetPolicyUUID(info.getPolicyuuid());
		clientInfo.setVM(info.isVm());
		clientInfo.setVmHostName(info.getVmHostname());
		clientInfo.setVmUUID(info.getVmuuid());
		clientInfo.setSourceServerName(info.getRpsName());
		clientInfo.setSourceServerUUID(info.getRpsuuid());
		DataStoreSettingInfo dsInfo = RPSPolicyManager.getInstance().getDataStore4Policy(info.getPolicyuuid());
		// The destination is rebuilt on this server's share: a share of \\srv\store becomes
		// \\srv\store\ followed by the host folder taken from the source destination path.
		String bkDestination = dsInfo.getDSCommSetting().getStoreSharedName();
		if(!bkDestination.endsWith("\\")){
		    bkDestination = bkDestination + "\\";
		}
		bkDestination = bkDestination + RPSCommonUtil.getHostFolderFromDestinationPath(info.getBackupDestination());
		clientInfo.setBackupDestination(bkDestination);
		clientInfo.setD2dSID(info.getD2dSid());
		clientInfo.setFromSpog(info.isFromSpog());
		
		datastoreInfo.setDataStoreName(dsInfo.getDisplayName());
		// The data store UUID comes from the settings' data store name, and its display name
		// becomes the data store name.
		datastoreInfo.setDataStoreUUID(dsInfo.getDatastore_name());
        datastoreInfo.setCommonPath(dsInfo.getDSCommSetting().getStorePath());
        datastoreInfo.setSharePath(dsInfo.getDSCommSetting().getStoreSharedName());
        
	}
	
    /**
	 * Unregisters nodes of the replicated plan from this source RPS that are
	 * no longer in the node list of the replication info.
	 * @param info
	 */
	private void unRegisterRemovedNodes(RPSReplicationInfo info) {
		synchronized (rpsMap) {
			// Iterates a clone, so the removals below act on rpsMap rather than on the collections
			// being walked.
			RPSD2DMap temp = rpsMap.cloneMap();
			for (Map.Entry<RPSD2DServerInfo, HashMap<RPSDataStoreInfo, List<RPSD2DServerInfo>>> rpsEntry : temp
					.getRpsMap().entrySet()) {
				for (Map.Entry<RPSDataStoreInfo, List<RPSD2DServerInfo>> dsEntry : rpsEntry
						.getValue().entrySet()) {
					for (RPSD2DServerInfo client : dsEntry.getValue()) {
						// Only clients on this plan whose source is this event's RPS are
						// candidates; each is kept if its UUID matches, case-insensitively, any
						// node in the event's list.
						if (info.getPolicyuuid().equalsIgnoreCase(
								client.GetPolicyUUID())
								&& info.getRpsuuid().equalsIgnoreCase(
										client.getSourceServerUUID())) {
							boolean isMatched = false;
							for (RegisterNodeInfo node : info.getNodeList()) {
								if (client.getClientUUID().equalsIgnoreCase(
										node.getClientUUID())) {
									isMatched = true;
									break;
								}
							}

							if (!isMatched) {
								logger.warn("Node \""
										+ client.getClientName()
										+ "\" has been removed, unregister it from data store \""
										+ dsEntry.getKey().getDataStoreName()
										+ "\" of RPS \""
										+ rpsEntry.getKey().getClientName()
										+ "\"");
								// An unmatched client is removed from its server and data store,
								// and its scheduled jobs are removed too.
								removeClientFromServer(rpsEntry.getKey(),
										dsEntry.getKey(), client);
								removeScheduleJobs(rpsEntry.getKey(),
										dsEntry.getKey(), client);
							}
						}
					}
				}
			}
		}
	}
	
	private void registerReplicationNodesToMsp(RPSReplicationInfo info,
			RPSD2DServerInfo clientInfo) {
		if (info.getMspReplicationSettings() == null) {
			return;
		}

		try {
			// The customer credentials from the MSP settings are validated before any node is
			// registered.
			IMsp4RpsService service = EdgeServiceProxyManager.getInstance()
					.getMspServiceClient4RPS();
			service.validateCustomer(info.getMspReplicationSettings()
					.getMspServer().getUsername(), info
					.getMspReplicationSettings().getMspServer().getPassword());
			
			RemoteNodeRegInfo node = new RemoteNodeRegInfo();
			// A VM is registered under its VM host name, and other nodes under the client name;
			// the VM full name always comes from the D2D name.
			node.setNodeName(info.isVm() ? clientInfo.getVmHostName()
					: clientInfo.getClientName());
			node.setInstanceUuid(clientInfo.getClientUUID());
			// The MSP plan UUID is looked up from the policy UUID of the event.
			node.setMspPlanUuid(RPSPolicyManager.getInstance()
					.getPlanUUIDByPolicy(info.getPolicyuuid()));
			node.setAgentOSInfo(info.getOsInfo());
			node.setOrganizationId(info.getOrganizationId());
			node.setSiteId(info.getSiteId());
			node.setVmFullName(clientInfo.GetD2DName());

			if (logger.isDebugEnabled()) {
				logger.debug(node.getNodeName() + " nodeAgentOsInfo: "
						+ CommonUtil.detailString(node.getAgentOSInfo()));
			}
			List<RemoteNodeRegInfo> regNodes = new ArrayList<RemoteNodeRegInfo>();
			regNodes.add(node);
			service.registerRemoteNodes(regNodes);
		} catch (Exception e) {
			// Failures are only logged as warnings, so a failed MSP registration does not stop the
			// start-event handling.
			logger.warn("registerReplicationNodesToMsp failed, error message = " + e.getMessage());
		}
	}
	
}
