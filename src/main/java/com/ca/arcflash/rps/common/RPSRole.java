/*
 * Registers and unregisters backup client nodes on the local recovery point server, placing each
 * node under the data store that its policy resolves to in the client map held by BaseRole. A node
 * that arrives without a policy UUID is parked in registerNodePendingList until assignPolicyToD2D
 * supplies one; at that point it is added to the policy's data store and dropped from the set.
 * Unregistering walks every data store of the local server and clears the node's catalog queue,
 * pending file copy jobs, map entry and scheduled jobs. When the node's policy replicates to
 * another server, the unregistration is also forwarded there. The query methods read the same map,
 * using the configured node ID as the top-level key.
 */
package com.ca.arcflash.rps.common;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.webservice.RPSWebServiceClientProxy;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.rps.webservice.data.jobhistory.RPSJobHistoryFilter;
import com.ca.arcflash.rps.webservice.data.jobhistory.RPSJobHistoryKeyData;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.rps.webservice.service.RPSFileCopyService;
import com.ca.arcflash.rps.webservice.service.RPSFsCatalogService;
import com.ca.arcflash.service.exception.ServiceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class RPSRole extends BaseRole {
	/**
	 * Field initializers run after the BaseRole constructor returns, so this is computed from
	 * state the super constructor has already set up. It serves as the top-level server key for
	 * every add and remove call.
	 */
	private RPSD2DServerInfo localRPSInfo = getLocalServerInfo();
	
	/**
	 * Holds nodes registered with an empty policy UUID. An entry leaves the set only when
	 * assignPolicyToD2D matches its client UUID.
	 */
	private Set<RPSD2DServerInfo> registerNodePendingList = new HashSet<RPSD2DServerInfo> ();
	
	public RPSRole(RPSD2DMap map, String configFile) {
		super(map, configFile);
	}
	
	public RPSJobHistoryKeyData [] getRPSJobHistoryList(RPSJobHistoryFilter filter) {
		return null;
	}
	
	/**
	 * A null list returns true, and the result is true whatever each registration returns. The
	 * client UUID passed to the policy assignment is the VM instance UUID for a VM node and the
	 * login UUID otherwise.
	 */
	public boolean registerD2DList(List<RegisterNodeInfo> nodeList){
		if (nodeList == null){
			return true;
		}
		
		for (RegisterNodeInfo n : nodeList ){
			registerD2D(n);
			
			String clientUUID = null;
			if (StringUtil.isEmptyOrNull(n.getVmInstanceUUID())) {
				clientUUID = n.getLoginUUID();
				
			} else {
				clientUUID = n.getVmInstanceUUID();
			}
			assignPolicyToD2D(clientUUID,n.getPolicyUUID());
		}
		
		return true;
	}
	
	/**
	 * Returns 0 for a null or empty list and on success. It returns -1 at the first invalid node,
	 * before anything is added to the map, although earlier nodes may already sit in the pending
	 * set.
	 */
	public long registerD2DListBatch(List<RegisterNodeInfo> nodeList) {
		if (nodeList == null || nodeList.size() == 0){
			return 0L;
		}
		
		// The first node's policy UUID applies to the whole batch. For example, if nodes A, B and
		// C arrive and A carries policy P, all three are filed under P's data store.
		String policyuuid = nodeList.get(0).getPolicyUUID();
		List<RPSD2DServerInfo> successNodeList = new ArrayList<RPSD2DServerInfo>();
		for (RegisterNodeInfo nodeInfo : nodeList) {
			// For a VM node the key is the VM instance UUID, the name is the VM host name and the
			// proxy is the node name. A physical node uses its client UUID and node name and has
			// no proxy.
			String nodeUUID = (StringUtil.isEmptyOrNull(nodeInfo.getVmInstanceUUID())) ? nodeInfo
					.getClientUUID() : nodeInfo.getVmInstanceUUID();
			String nodeName = (StringUtil.isEmptyOrNull(nodeInfo.getVmInstanceUUID())) ? nodeInfo
					.getNodeName() : nodeInfo.getVmHostName();
			String proxyName = (StringUtil.isEmptyOrNull(nodeInfo.getVmInstanceUUID())) ? "" : nodeInfo.getNodeName();
			logger.info("RegisterD2D " + nodeName + ", " + nodeUUID + ", isLinux: " + nodeInfo.isLinuxNode() 
				+ ", " + ((proxyName.length() == 0) ? "No proxy" : "Proxy node is " + nodeInfo.getNodeName() 
						+ ", " + nodeInfo.getD2dSID()) + ", " + nodeInfo.getProtocol() + ", " + nodeInfo.getPort());
			
			RPSD2DServerInfo clientInfo = convert2ServerInfoByType(nodeInfo);
			if (!validateServerInfo(clientInfo)) {
				logger.error("Failed to register the D2D, it is not validate");
				return -1;
			}
			// Because the policy UUID is shared by the batch, either every node goes to the
			// pending set or every node goes to successNodeList.
			if (StringUtil.isEmptyOrNull(policyuuid)) {
				logger.info("RegisterD2D policyuuid is null:" + nodeName + ", " + nodeInfo.getProtocol() + ", "
						+ nodeInfo.getPort() + ", " + nodeUUID + ", isLinux: " + nodeInfo.isLinuxNode());
				//if policyuuid is empty, cache it, need assignPolicyToD2D call later.
				registerNodePendingList.add(clientInfo);
			}else{
				successNodeList.add(clientInfo);
			}
		}
		// With no policy, dsInfo stays unset and successNodeList is empty, so the batch add below
		// receives an empty list.
		RPSDataStoreInfo dsInfo = new RPSDataStoreInfo();
		if (!StringUtil.isEmptyOrNull(policyuuid)) {
			DataStoreSettingInfo ds = RPSPolicyManager.getInstance()
					.getDataStore4Policy(policyuuid);
			dsInfo.setDataStoreName(ds.getDisplayName());
			dsInfo.setDataStoreUUID(ds.getDatastore_name());
			dsInfo.setCommonPath(ds.getDSCommSetting().getStorePath());
			dsInfo.setSharePath(ds.getDSCommSetting().getStoreSharedName());		
		}
		addClientToServerBatch(localRPSInfo, dsInfo, successNodeList);
		// Runs once for the whole batch, after all clients have been added.
		updateData();
		return 0L;
	}
	
	/**
	 * Returns 0 when the node is added or parked as pending. Returns -1 when validation fails or
	 * any exception is thrown, including a failure of the data store lookup.
	 */
	public long registerD2D(RegisterNodeInfo nodeInfo) {
		try{		
			String nodeUUID = (StringUtil.isEmptyOrNull(nodeInfo.getVmInstanceUUID())) ? nodeInfo.getClientUUID() : nodeInfo.getVmInstanceUUID();
			String nodeName = (StringUtil.isEmptyOrNull(nodeInfo.getVmInstanceUUID())) ? nodeInfo.getNodeName() : nodeInfo.getVmHostName();
			String proxyName = (StringUtil.isEmptyOrNull(nodeInfo.getVmInstanceUUID())) ? "" : nodeInfo.getNodeName();
			logger.info("RegisterD2D " + nodeName + ", " + nodeUUID + ", isLinux: " + nodeInfo.isLinuxNode() 
				+ ", " + ((proxyName.length() == 0) ? "No proxy" : "Proxy node is " + nodeInfo.getNodeName() 
						+ ", " + nodeInfo.getD2dSID()) + ", "+ nodeInfo.getProtocol() + ", " + nodeInfo.getPort());
			
			RPSD2DServerInfo clientInfo = convert2ServerInfoByType(nodeInfo);
			if (!validateServerInfo(clientInfo)) {
				logger.error("Failed to register the D2D, it is not validate");
				return -1;
			}
			// The policy UUID is read from the converted server info, not directly from nodeInfo.
			String policyuuid = clientInfo.GetPolicyUUID();
			
			if (StringUtil.isEmptyOrNull(policyuuid)) {
				//if policyuuid is empty, cache it, need assignPolicyToD2D call later.
				registerNodePendingList.add(clientInfo);
				return 0;
			}
			
			// The policy's data store supplies the display name, the datastore_name used as the
			// UUID, the store path and the shared name.
			DataStoreSettingInfo ds = RPSPolicyManager.getInstance()
					.getDataStore4Policy(policyuuid);
			RPSDataStoreInfo dsInfo = new RPSDataStoreInfo();
			dsInfo.setDataStoreName(ds.getDisplayName());
			dsInfo.setDataStoreUUID(ds.getDatastore_name());
			dsInfo.setCommonPath(ds.getDSCommSetting().getStorePath());
			dsInfo.setSharePath(ds.getDSCommSetting().getStoreSharedName());
			addClientToServer(localRPSInfo, dsInfo, clientInfo);
			return 0;
		}catch(Exception e){
			logger.error("RegisterD2D failed.",e);
			return -1;
		}
	}
	
	/**
	 * A null list returns true, and the result is true regardless of what each unregistration
	 * returns.
	 */
	public boolean unRegisterD2DList(List<RegisterNodeInfo> nodeInfo){
		if( nodeInfo == null ){
			return true;
		}
		
		for( RegisterNodeInfo n: nodeInfo ){
			unRegisterD2D(n);
		}
		return true;
	}

	/**
	 * Returns 0 unless a replication target reports a non-zero code; the last such code is
	 * returned. A store that does not hold the node logs an error and is skipped, so a node held
	 * by one of three stores logs two errors.
	 */
	public long unRegisterD2D(RegisterNodeInfo nodeInfo) {
		String nodeUUID = (StringUtil.isEmptyOrNull(nodeInfo.getVmInstanceUUID())) ? nodeInfo
				.getClientUUID() : nodeInfo.getVmInstanceUUID();
		String nodeName = (StringUtil.isEmptyOrNull(nodeInfo.getVmInstanceUUID())) ? nodeInfo
				.getNodeName() : nodeInfo.getVmHostName();
		logger.warn("It's going to unregister " + nodeName );
		// The cast requires getDataStoreInfo to return a CopyOnWriteArrayList, which also lets the
		// loop run while other threads modify the list.
		CopyOnWriteArrayList<RPSDataStoreInfo> ds = (CopyOnWriteArrayList<RPSDataStoreInfo>) getDataStoreInfo(localRPSInfo
				.getClientUUID());
		long record = 0;
		if ((ds != null) && (ds.size() > 0)) {
			for (RPSDataStoreInfo s : ds) {
				RPSD2DServerInfo find = getClientInfo(
						localRPSInfo.getClientUUID(), s.getDataStoreUUID(),
						nodeUUID);
				if (find == null) {
					logger.error("Unregister node failed: " + nodeName + " is not registered");
					continue;
				} else {
					// Catalog and file copy work for the node are cleared before its map entry and
					// scheduled jobs are removed.
					RPSFsCatalogService.cleanCatalogQueue(find.getClientUUID(),
							s.getDataStoreUUID());
					RPSFileCopyService.getInstance().deleteAllPendingJobs( localRPSInfo, s, find);
					removeClientFromServer(localRPSInfo, s, find);
					removeScheduleJobs(localRPSInfo, s, find);
					
					try{ 
						RPSPolicy policy = RPSPolicyManager.getInstance().getRPSPolicy(find.GetPolicyUUID());
						// The call is forwarded only when replication is enabled and its target is
						// not this server, so a policy that names the local server as its target
						// causes no remote call.
						if (policy != null  
								&& policy.getRpsSettings() != null
								&& policy.getRpsSettings().getRpsReplicationSettings() != null
								&& policy.getRpsSettings().getRpsReplicationSettings().isEnableReplication()
								&& !localRPSInfo.getClientUUID().equals(policy.getRpsSettings().getRpsReplicationSettings().getUuid()))
						{
							// The policy is decrypted before its replication settings are used to
							// connect.
							RPSPolicyManager.decryptPolicy(policy);
							logger.info("Replication is enabled, need to unregister " + nodeName + " from " + policy.getRpsSettings().getRpsReplicationSettings().getHostName());
							RPSWebServiceClientProxy proxy = RPSCommonUtil
									.connectToRemoteRPSBySetting(policy.getRpsSettings().getRpsReplicationSettings());
							
							if (proxy != null) {
								// The original nodeInfo is sent so the target resolves the node by
								// the same VM or client UUID.
								long ret = proxy.getServiceForRPS().unRegisterD2DFromRPS(nodeInfo);
								
								if (ret != 0) {
									logger.error("Unregister node failed: " + nodeName + " is not registered on target rps" + policy.getRpsSettings().getRpsReplicationSettings().getHostName());
									record = ret;
								}
							}
						}
					} catch (ServiceException e) {
						logger.error("Failed to get rps policy[" + find.GetPolicyUUID() + "]", e);
					}	
				}
			}
		}
		return record;
	}

	/**
	 * Returns false for an empty client or policy UUID. Otherwise a matching pending client,
	 * compared case-insensitively, is filed under the policy's data store. The result is that of
	 * the base overload keyed by the configured node ID.
	 */
	public boolean assignPolicyToD2D(String clientuuid, String policyuuid) {
		if (StringUtil.isEmptyOrNull(clientuuid)) {
			logger.error("Invalid arguments d2dUUID");
			return false;
		}
		if (StringUtil.isEmptyOrNull(policyuuid)) {
			logger.error("Invalid arguments policyUUID");
			return false;
		}

		for (RPSD2DServerInfo client : registerNodePendingList) {
			if (client.getClientUUID().equalsIgnoreCase(clientuuid)) {
				client.SetPolicyUUID(policyuuid);

				DataStoreSettingInfo ds = RPSPolicyManager.getInstance()
						.getDataStore4Policy(policyuuid);
				RPSDataStoreInfo dsInfo = new RPSDataStoreInfo();
				dsInfo.setDataStoreName(ds.getDisplayName());
				dsInfo.setDataStoreUUID(ds.getDatastore_name());
				dsInfo.setCommonPath(ds.getDSCommSetting().getStorePath());
				dsInfo.setSharePath(ds.getDSCommSetting().getStoreSharedName());
				addClientToServer(localRPSInfo, dsInfo, client);

				registerNodePendingList.remove(client);
				// Leaving the loop right after remove avoids continuing to iterate the HashSet
				// after it has been modified.
				break;
			}
		}
		return assignPolicyToD2D(RPSConfiguration.getRPSNodeID(), clientuuid,
				policyuuid);
	}
	
	/**
	 * d2dUUID must be non-null because equalsIgnoreCase is called on it. Every matching entry gets
	 * the same ipList, then the data is updated once.
	 */
	public void updateD2DIPList(String d2dUUID,List<String> ipList){
		CopyOnWriteArrayList<RPSD2DServerInfo> d2dList = (CopyOnWriteArrayList<RPSD2DServerInfo>) getD2DList();
		if(d2dList == null){
			logger.error("Failed to get D2D list, return");
			return ;
		}
		
		for(RPSD2DServerInfo d2d: d2dList){
			logger.info("Update D2D IP list for " + d2d.getClientName());
			if(d2dUUID.equalsIgnoreCase(d2d.getClientUUID())){
				d2d.setD2dIPList(ipList);
			}
		}
		updateData();
	}
	
	/**
	 * Returns null when no list exists. A node counts as a proxy entry if it has a VM UUID or a VM
	 * host name, and only the first node per login UUID is kept; for example, two VMs behind one
	 * proxy login L yield a single entry. HashMap gives no ordering.
	 */
	public RPSD2DServerInfo[] getHBBUProxyNodeList(){
		List<RPSD2DServerInfo> nodeLists = getD2DList();
		//used to maintain the list of proxy
		Map<String, RPSD2DServerInfo> proxyMap = new HashMap<String, RPSD2DServerInfo>(); 
		if (nodeLists == null) {
			return null;
		}
		
		for(RPSD2DServerInfo node: nodeLists){
			if((StringUtil.isEmptyOrNull(node.getVmUUID()) && StringUtil.isEmptyOrNull(node.getVmHostName()))||proxyMap.containsKey(node.GetLoginUUID()))
				continue;
			else
				proxyMap.put(node.GetLoginUUID(), node);
		}
		return proxyMap.values().toArray(new RPSD2DServerInfo[0]);
	}
	
	public RPSD2DServerInfo getD2D(String dsuuid, String clientuuid) {
		return getClientInfo(RPSConfiguration.getRPSNodeID(), dsuuid, clientuuid);
	}

	public List<RPSD2DServerInfo> getD2DList() {
		return getClientInfo(RPSConfiguration.getRPSNodeID());
	}

	public List<RPSD2DServerInfo> getD2DList(String dsuuid) {
		return getClientInfo(RPSConfiguration.getRPSNodeID(), dsuuid);
	}
	
	public List<RPSDataStoreInfo> getDataStoreInfoList() {
		return getDataStoreInfo(RPSConfiguration.getRPSNodeID());
	}
	
	public RPSDataStoreInfo getDataStoreInfoByUUID(String dsuuid) {
		return getDataStoreInfo(RPSConfiguration.getRPSNodeID(), dsuuid);
	}

	/**
	 * A null list gives an empty result, and a policy listed twice contributes its clients twice.
	 */
	public List<RPSD2DServerInfo> getD2DListByPolicyList(List<RPSPolicy> policies) {
		List<RPSD2DServerInfo> results = new ArrayList<RPSD2DServerInfo>();
		if (policies == null) {
			return results;
		}
		
		for (RPSPolicy p : policies) {
			List<RPSD2DServerInfo> clients = getD2DListByPolicy(p.getId());
			if (clients != null && clients.size() > 0) {
				results.addAll(clients);
			}
		}	
		return results;
	}

	/**
	 * Scans every client in the map regardless of server or data store and matches the policy UUID
	 * case-insensitively; an empty UUID gives an empty list.
	 */
	public List<RPSD2DServerInfo> getD2DListByPolicy(String policyuuid) {
		List<RPSD2DServerInfo> results = new ArrayList<RPSD2DServerInfo>();
		if (StringUtil.isEmptyOrNull(policyuuid)) {
			return results;
		}

		for (RPSD2DServerInfo client : getClientInfo()) {
			if (policyuuid.equalsIgnoreCase(client.GetPolicyUUID())) {
				results.add(client);
			}
		}

		return results;
	}
	
	public void removeClientByPolicy(String policyuuid) {
		removeClientFromServer(localRPSInfo, policyuuid);
	}
}
