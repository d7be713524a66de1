/*
 * Adds and removes virtual standby proxy entries in the base role's map, keyed by the protected
 * node's UUID and a data store. A fixed placeholder name or UUID is used whenever the caller
 * passes an empty one. Both mutations run under the rpsMap lock.
 */
package com.ca.arcflash.rps.common;

import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcserve.linuximaging.util.StringUtil;

import java.util.List;

public class RPSVirtualStandbyProxyRole extends BaseRole {

	public RPSVirtualStandbyProxyRole(RPSD2DMap map, String configFile) {
		super(map, configFile);
	}

	private static final String DATASTORE_NAME = "VirtualStandbyDS Name";
	private static final String DATASTORE_UUID = "VirtualStandbyDS Uuid";
	
	/**
	 * The outer node carries only d2dNodeUUID as its client UUID. The proxy entry carries the
	 * scheduler flag and task UUID, and the base call's result is returned.
	 */
	public long addVirtualStandbyProxy(RegisterNodeInfo proxy, String d2dNodeUUID, String dataStoreUUID, boolean hasScheduler, String taskUuid, String dataStoreName) {
		RPSD2DServerInfo proxyInfo = convert2ServerInfo(proxy);
		proxyInfo.setHasAdvancedScheduler(hasScheduler);
		proxyInfo.setTaskUUID(taskUuid);
		
		RPSDataStoreInfo datastoreInfo = new RPSDataStoreInfo();
		datastoreInfo.setDataStoreName(StringUtil.isEmptyOrNull(dataStoreName) ? DATASTORE_NAME : dataStoreName);
		datastoreInfo.setDataStoreUUID(StringUtil.isEmptyOrNull(dataStoreUUID) ? DATASTORE_UUID : dataStoreUUID);
		
		RPSD2DServerInfo nodeInfo = new RPSD2DServerInfo();
		nodeInfo.setClientUUID(d2dNodeUUID);
		
		synchronized (rpsMap) {
			return addClientWithTaskUUID(nodeInfo, datastoreInfo, proxyInfo);
		}
	}
	
	/**
	 * Builds the same three keys as the add method so that removal targets the same entry.
	 */
	public long removeVirtualStandbyProxy(RegisterNodeInfo proxy, String d2dNodeUUID, String dataStoreUUID, boolean hasSchedular, String taskUuid, String dataStoreName) {
		RPSD2DServerInfo proxyInfo = convert2ServerInfo(proxy);
		proxyInfo.setHasAdvancedScheduler(hasSchedular);
		proxyInfo.setTaskUUID(taskUuid);
		
		RPSDataStoreInfo datastoreInfo = new RPSDataStoreInfo();
		datastoreInfo.setDataStoreName(StringUtil.isEmptyOrNull(dataStoreName) ? DATASTORE_NAME : dataStoreName);
		datastoreInfo.setDataStoreUUID(StringUtil.isEmptyOrNull(dataStoreUUID) ? DATASTORE_UUID : dataStoreUUID);
		
		RPSD2DServerInfo nodeInfo = new RPSD2DServerInfo();
		nodeInfo.setClientUUID(d2dNodeUUID);
		
		synchronized (rpsMap) {
			return removeClientWithTaskUUID(nodeInfo, datastoreInfo, proxyInfo);
		}
	}
	
	/**
	 * Unlike RPSRole, the node UUID here is the top-level key instead of the server node ID.
	 */
	public List<RPSD2DServerInfo> getVirtualStandbyProxy(String client_UUID, String dataStore_UUID) {
		return getClientInfo(client_UUID,dataStore_UUID);
	}
}
