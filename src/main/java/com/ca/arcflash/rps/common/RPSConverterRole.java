/*
 * Adds, removes and looks up converter nodes for a data store through the shared map handled by
 * BaseRole. When no data store UUID is given, a fixed fallback UUID is used.
 */
package com.ca.arcflash.rps.common;

import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcserve.linuximaging.util.StringUtil;

public class RPSConverterRole extends BaseRole {
	
	
	/**
	 * The name and the fallback UUID are used by all three methods, so add, remove and lookup
	 * without a data store UUID all address the same entry.
	 */
	private static final String DS_NAME = "ConversionDS Name";
	private static final String DS_UUID = "ConversionDS UUID";
	
	public RPSConverterRole(RPSD2DMap map, String configFile) {
		super(map, configFile);
	}
	
	/**
	 * Turns the registered node into server info, wraps d2dNodeUUID as a client record and adds
	 * both under the data store. Returns the result of addProxyToServer.
	 */
	public long addConverter(RegisterNodeInfo converter, 
							String d2dNodeUUID, String dataStoreUUID) {
		RPSD2DServerInfo serverInfo = convert2ServerInfo(converter);
		
		RPSDataStoreInfo datastoreInfo = new RPSDataStoreInfo();
		datastoreInfo.setDataStoreName(DS_NAME);
		if (StringUtil.isEmptyOrNull(dataStoreUUID)){
			dataStoreUUID = DS_UUID;
		}
		datastoreInfo.setDataStoreUUID(dataStoreUUID);
		
		RPSD2DServerInfo clientInfo = new RPSD2DServerInfo();
		clientInfo.setClientUUID(d2dNodeUUID);
		
		long ret;
		
		// Locking rpsMap serializes this update with every other block that locks the same map.
		synchronized (rpsMap) {
			ret = addProxyToServer(serverInfo, datastoreInfo, clientInfo);
		}
		
		return ret;
	}
	
	/**
	 * Builds the same server, data store and client records as addConverter and removes the client
	 * under the same lock.
	 */
	public long removeConverter(RegisterNodeInfo converter, 
								String d2dNodeUUID, String dataStoreUUID) {
		RPSD2DServerInfo serverInfo = convert2ServerInfo(converter);
		
		RPSDataStoreInfo datastoreInfo = new RPSDataStoreInfo();
		datastoreInfo.setDataStoreName(DS_NAME);
		if(StringUtil.isEmptyOrNull(dataStoreUUID)){
			dataStoreUUID = DS_UUID;
		}
		datastoreInfo.setDataStoreUUID(dataStoreUUID);
		
		RPSD2DServerInfo clientInfo = new RPSD2DServerInfo();
		clientInfo.setClientUUID(d2dNodeUUID);
		
		long ret ;
		synchronized (rpsMap) {
			 ret = removeClientFromServer(serverInfo, datastoreInfo, clientInfo);
		}
		
		return ret;
	}
	
	/**
	 * Looks up the server info for a client within a data store. It takes no lock on rpsMap,
	 * unlike add and remove.
	 */
	public RPSD2DServerInfo getConverter(String clientuuid, String dataStoreUUID) {
		
		if(StringUtil.isEmptyOrNull(dataStoreUUID)){
			dataStoreUUID=DS_UUID;
		}
		
		return super.getServerInfo(clientuuid, dataStoreUUID);
	}
	
}
