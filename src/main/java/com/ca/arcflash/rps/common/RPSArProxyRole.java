/*
 * Adds and removes the registration of a proxy node under a client node and data store in the
 * inherited rpsMap, and reads those registrations back. Each change builds three objects: a client
 * entry from the node info, scheduler flag and task UUID, plus two lookup keys holding only the
 * client UUID and the data store UUID. It then calls the base add or remove method while holding
 * the lock on rpsMap.
 */
package com.ca.arcflash.rps.common;

import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;

import java.util.List;

public class RPSArProxyRole extends BaseRole {

	public RPSArProxyRole(RPSD2DMap map, String configFile) {
		super(map, configFile);
	}

	public long addArProxy(RegisterNodeInfo arProxy, String d2dNodeUUID,
			String dataStoreUUID, boolean hasAdvancedScheduler, String taskUUID,List<String> ipList) {
		

		// The proxy's own entry carries the node details, flag, task UUID and IP list. The two
		// keys built below carry just one UUID each.
		RPSD2DServerInfo clientInfo = convert2ServerInfo(arProxy);
		clientInfo.setHasAdvancedScheduler(hasAdvancedScheduler);
		clientInfo.setTaskUUID(taskUUID);
		clientInfo.setD2dIPList(ipList);
		
		RPSDataStoreInfo datastoreInfo = new RPSDataStoreInfo();
		datastoreInfo.setDataStoreUUID(dataStoreUUID);

		RPSD2DServerInfo serverInfo = new RPSD2DServerInfo();
		serverInfo.setClientUUID(d2dNodeUUID);

		long ret = 0;
		// For Linux nodes, the check, the removal and the add all happen under one lock, so no
		// other change made under this lock can land between them.
		synchronized (rpsMap) {
			// for linux, an existing entry for the data store is replaced by the new one.
			if (arProxy.isLinuxNode() && rpsMap.getRpsMap().containsKey(serverInfo)
			        && rpsMap.getRpsMap().get(serverInfo).containsKey(datastoreInfo)){
			    rpsMap.getRpsMap().get(serverInfo).remove(datastoreInfo);
			}
			
			ret = addClientWithTaskUUID(serverInfo, datastoreInfo, clientInfo);
		}

		return ret;
	}

	public long removeArProxy(RegisterNodeInfo arProxy, String d2dNodeUUID,
			String dataStoreUUID, boolean hasAdvancedScheduler, String taskUUID) {

		// Unlike addArProxy, no IP list is set here, and no data store entry is cleared first.
		RPSD2DServerInfo clientInfo = convert2ServerInfo(arProxy);
		clientInfo.setHasAdvancedScheduler(hasAdvancedScheduler);
		clientInfo.setTaskUUID(taskUUID);
		RPSDataStoreInfo datastoreInfo = new RPSDataStoreInfo();
		datastoreInfo.setDataStoreUUID(dataStoreUUID);

		RPSD2DServerInfo serverInfo = new RPSD2DServerInfo();
		serverInfo.setClientUUID(d2dNodeUUID);

		long ret = 0;
		synchronized (rpsMap) {
			ret = removeClientWithTaskUUID(serverInfo, datastoreInfo, clientInfo);
		}

		return ret;
	}

	public List<RPSD2DServerInfo> getArProxy(String clientUUID, String dataStoreUUID) {
		return getClientInfo(clientUUID, dataStoreUUID);
	}
	
	/**
	 * This is the same lookup as getArProxy, and both return getClientInfo's list as is.
	 */
	public List<RPSD2DServerInfo> getArProxyForClient(String clientUUID, String dataStoreUUID) {
		return getClientInfo(clientUUID, dataStoreUUID);
	}
}
