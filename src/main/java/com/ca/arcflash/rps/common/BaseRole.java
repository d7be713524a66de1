/*
 * Keeps an in-memory, three-level cache of which server holds which datastores and which clients,
 * stored in the shared RPSD2DMap, and saves it to a file under the install path. Lookups lock on
 * that map and mostly return new CopyOnWriteArrayList copies; only the server-plus-datastore
 * client lookup returns the stored list itself, so removals through it change the cache directly.
 * Every change follows the same order: drop matching entries, add through addClientToCache, prune
 * datastores and servers left empty, then call updateData to write an encrypted copy. initialize
 * must run first; it reloads and decrypts the file into the same map. The policy methods find the
 * policy's datastore and schedule work in five job services.
 */
package com.ca.arcflash.rps.common;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.rps.webservice.service.RPSFileArchiveService;
import com.ca.arcflash.rps.webservice.service.RPSFileCopyPurgeService;
import com.ca.arcflash.rps.webservice.service.RPSFileCopyService;
import com.ca.arcflash.rps.webservice.service.RPSMergeService;
import com.ca.arcflash.rps.webservice.service.RPSReplicationService;
import com.ca.arcflash.rps.webservice.util.WebServiceMessages;
import com.ca.arcflash.service.ServiceContext;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.service.jni.CommonNativeInstance;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public abstract class BaseRole
{
	/**
	 * One logger shared by every subclass, because the field is static.
	 */
	static Logger logger = Logger.getLogger(BaseRole.class);
	/**
	 * Shared cache, keyed server, then datastore, then client list; the lookup methods synchronize
	 * on this object, so it also serves as the lock.
	 */
	protected RPSD2DMap rpsMap;
	/**
	 * Bare file name only; getConfigurationFile adds the install directory and Configuration
	 * folder.
	 */
	protected String configFile;
	public BaseRole(RPSD2DMap map,String configFile)
	{
		this.rpsMap = map;
		this.configFile = configFile;
	}
	/**
	 * Scans the server keys in turn and returns the first whose client UUID matches ignoring case,
	 * or null when none does.
	 */
	protected RPSD2DServerInfo getServerInfo(String serveruuid)
	{
		synchronized(rpsMap)
		{
			for(RPSD2DServerInfo rpsInfo : rpsMap.getRpsMap().keySet())
			{
				if(rpsInfo.getClientUUID().equalsIgnoreCase(serveruuid))
				{
					return rpsInfo;
				}
			}
		}
		return null;
	}
	  
	
	/**
	 * Writes the copy made by cloneMap, not the live map, with login UUID, user name and password
	 * encrypted on every server and client; failures are only logged, so the caller cannot tell
	 * whether the file was written.
	 */
	protected void updateData() {
	        try{
	        	logger.info("Update remote rps list.");
	        	RPSContext rpsContext = RPSContext.newInstance(rpsMap.getClass()) ; 
	        	RPSD2DMap temp = rpsMap.cloneMap();
	        	for(Entry<RPSD2DServerInfo, HashMap<RPSDataStoreInfo, List<RPSD2DServerInfo>>> rpsEntry : temp.getRpsMap().entrySet())
	        	{
	        		RPSD2DServerInfo rpsInfo = rpsEntry.getKey();
	        		rpsInfo.SetLoginUUID(encrypt(rpsInfo.GetLoginUUID()));
	        		rpsInfo.SetD2DUsername(encrypt(rpsInfo.GetD2DUsername()));
	        		rpsInfo.SetD2DPassword(encrypt(rpsInfo.GetD2DPassword()));
	        		rpsInfo.setClientUUID(rpsInfo.getClientUUID());
	        		rpsInfo.setProxyClientUUID(rpsInfo.getProxyClientUUID());
	        		for(Map.Entry<RPSDataStoreInfo, List<RPSD2DServerInfo>> dsEntry : rpsEntry.getValue().entrySet())
	        		{
	        			for(RPSD2DServerInfo d2dInfo :dsEntry.getValue())
	        			{
	        				d2dInfo.SetLoginUUID(encrypt(d2dInfo.GetLoginUUID()));
	        				d2dInfo.SetD2DPassword(encrypt(d2dInfo.GetD2DPassword()));
	        				d2dInfo.SetD2DUsername(encrypt(d2dInfo.GetD2DUsername()));
	        				d2dInfo.setClientUUID(d2dInfo.getClientUUID());
	        			}
	        		}
	        	}
	            rpsContext.serializedToDisk(temp, getConfigurationFile());
	        }catch(Exception e){
	        	logger.error("UpdateData failed, " + e.toString());
	        }
	}
	/**
	 * Both helpers hand the string to the native common instance; initialize uses decrypt to undo
	 * what updateData stores with encrypt.
	 */
	private static String encrypt(String str)
	{
		return CommonNativeInstance.getICommonNative().encrypt(str);
	}
	private static String decrypt(String str)
	{
		 return CommonNativeInstance.getICommonNative().decrypt(str);
	}
	/**
	 * Gathers the per-server copies into one new list; a client that sits under two datastores or
	 * two servers appears once for each.
	 */
	protected List<RPSD2DServerInfo> getClientInfo()
	{
		 synchronized(rpsMap)
		 {
			 CopyOnWriteArrayList<RPSD2DServerInfo> allClients = new CopyOnWriteArrayList<RPSD2DServerInfo>();
			 for(RPSD2DServerInfo rpsInfo : rpsMap.getRpsMap().keySet())
			 {
				 // The cast holds because the single-argument overload always builds a
				 // CopyOnWriteArrayList.
				 CopyOnWriteArrayList<RPSD2DServerInfo> clients = (CopyOnWriteArrayList<RPSD2DServerInfo>)getClientInfo(rpsInfo.getClientUUID());
				 if(clients!=null&&clients.size()>0)
				 {
					 allClients.addAll(clients);
				 }
			 }
			 return allClients;
		 }
	}
	/**
	 * Flattens all datastore lists of one server into a new list; returns null when the server has
	 * no datastore map, and an empty list when all its datastores are empty.
	 */
	protected List<RPSD2DServerInfo> getClientInfo(String serveruuid)
	{
		synchronized(rpsMap)
		{
			HashMap<RPSDataStoreInfo,List<RPSD2DServerInfo>> dsMap = rpsMap.getRpsMap().get(getServerInfo(serveruuid));
			if(dsMap==null)
			{
				return null;
			}

			CopyOnWriteArrayList<RPSD2DServerInfo> clients = new CopyOnWriteArrayList<RPSD2DServerInfo>();
			for(Map.Entry<RPSDataStoreInfo,List<RPSD2DServerInfo>> dsEntry : dsMap.entrySet())
			{
				if(dsEntry.getValue()!=null && dsEntry.getValue().size()>0)
				{
					clients.addAll(dsEntry.getValue());
				}
			}
			return clients;
		}
	}
	/**
	 * Unlike the other overloads this returns the stored list, not a copy, so callers that remove
	 * from it edit the cache; the datastore UUID is matched ignoring case.
	 */
	protected List<RPSD2DServerInfo> getClientInfo(String serveruuid,String dsuuid)
	{
		synchronized(rpsMap)
		{
			HashMap<RPSDataStoreInfo,List<RPSD2DServerInfo>> dsMap = rpsMap.getRpsMap().get(getServerInfo(serveruuid));
			if(dsMap==null)
			{
				return null;
			}

			for(RPSDataStoreInfo key : dsMap.keySet())
			{
				if(key.getDataStoreUUID().equalsIgnoreCase(dsuuid))
				{
					return dsMap.get(key);
				}
			}
			return null;
		}
	}
	/**
	 * clientuuid must not be null because it is the receiver of equalsIgnoreCase; a null server or
	 * datastore match gives null.
	 */
	protected RPSD2DServerInfo getClientInfo(String serveruuid,String dsuuid,String clientuuid)
	{
		synchronized(rpsMap)
		{
			CopyOnWriteArrayList<RPSD2DServerInfo> clients = (CopyOnWriteArrayList<RPSD2DServerInfo>)getClientInfo(serveruuid,dsuuid);
			if(clients==null)
			{
				return null;
			}

			for(RPSD2DServerInfo client : clients)
			{
				if(clientuuid.equalsIgnoreCase(client.getClientUUID()))
				{
					return client;
				}
			}
			return null;
		}
	}
	/**
	 * Checks fields one by one and stops at the first failure. Example: name "node1", protocol
	 * "https:", port 8014, user name empty, login UUID set, password "" passes; protocol "https"
	 * without the colon, or a null password, fails.
	 */
	protected boolean validateServerInfo(RPSD2DServerInfo info)
	{
		if(StringUtil.isEmptyOrNull(info.GetD2DName()))
		{
			return false;
		}
		if(StringUtil.isEmptyOrNull(info.GetD2DProtocol()))
		{
			return false;
		}
		if(info.GetD2DPort()<=0)
		{
			return false;
		}
		if(!(info.GetD2DProtocol().equalsIgnoreCase("http:")||info.GetD2DProtocol().equalsIgnoreCase("https:")))
		{
			return false;
		}
		if(StringUtil.isEmptyOrNull(info.GetD2DUsername())&&StringUtil.isEmptyOrNull(info.GetLoginUUID()))
		{
			return false;
		}
		if(info.GetD2DPassword()==null)
		{
			return false;
		}
		return true;

	}
	/**
	 * Sends types 3, 4, 5 and 6 to the extended converter and every other type to the plain one; a
	 * null argument is logged and gives null.
	 */
	protected RPSD2DServerInfo convert2ServerInfoByType(RegisterNodeInfo info){
		if(info==null){
			logger.error("Invalid parameter. RegisterNodeInfo is null");
			return null;
		}
		// node types 3-6 are registered as extended (host-based) nodes
		if( info.getType()==3 ||
			info.getType()==4 ||
			info.getType()==5 ||
			info.getType()==6	
				){
			return convert2ExtendServerInfo(info);
		}
		return convert2ServerInfo(info);
	} 
	/**
	 * Leaves the user name and password blank and decrypts the login UUID with
	 * decryptWithEarlyVersion; the proxy client UUID is the node SID, the client name is the VM
	 * name, and the entry is never marked as a VM.
	 */
	protected RPSD2DServerInfo convert2ExtendServerInfo(RegisterNodeInfo info){
		RPSD2DServerInfo entry = new RPSD2DServerInfo();
		entry.SetD2DName(info.getNodeName());
		entry.setD2dIPList(info.getIpList());
		entry.SetD2DPort(info.getPort());
		entry.SetD2DProtocol(info.getProtocol());
		entry.SetD2DUsername("");
		entry.SetD2DPassword("");
		entry.SetLoginUUID(RPSCommonService.getInstance().getRPSNativeFacade().decryptWithEarlyVersion(info.getLoginUUID()));
		entry.setD2dSID(info.getD2dSID());
		entry.SetPolicyUUID(info.getPolicyUUID());
		entry.setBackupDestination(info.getBackupDestination());
		entry.setVM(false);
		entry.setProxyClientUUID(info.getD2dSID()); // proxy=d2dsid
		entry.setClientName(info.getVmName()); // vmname
		entry.setClientUUID(info.getClientUUID()); //D2DUUID
		entry.setProtectType(info.getType());
		return entry;
	}
	/**
	 * Maps one registered node to a cache entry, blanking user name and password. Whether it is a
	 * VM depends only on the VM instance UUID: if that is set, the instance UUID becomes the
	 * client UUID and the node's own client UUID becomes the proxy.
	 */
	protected RPSD2DServerInfo convert2ServerInfo(RegisterNodeInfo info)
	{
		// contains D2D
		// linux & windows
		// virtual
		RPSD2DServerInfo entry = new RPSD2DServerInfo();
		entry.SetD2DName(info.getNodeName());
		entry.SetD2DPort(info.getPort());
		entry.SetD2DProtocol(info.getProtocol());
		entry.SetD2DUsername("");
		entry.SetD2DPassword("");
		entry.setProtectType(info.getType());
		entry.SetPolicyUUID(info.getPolicyUUID());
		entry.setLinuxNode(info.isLinuxNode());
		// Linux nodes keep the login UUID as sent; all other nodes have it decrypted with
		// decryptWithEarlyVersion.
		if(info.isLinuxNode()){
			entry.SetLoginUUID(info.getLoginUUID());
		}else{
			entry.SetLoginUUID(RPSCommonService.getInstance().getRPSNativeFacade().decryptWithEarlyVersion(info.getLoginUUID()));
		}
		entry.setBackupDestination(info.getBackupDestination());
		if(StringUtil.isEmptyOrNull(info.getVmInstanceUUID()))
		{
			// non-Virtual
			entry.setClientName(info.getNodeName());
			entry.setClientUUID(info.getClientUUID());
		}else{
			// virtual
			entry.setProxyClientUUID(info.getClientUUID());
			entry.setClientName(info.getVmName());
			entry.setClientUUID(info.getVmInstanceUUID());
			entry.setVM(true);
			// With no VM host name, the VM name up to the first "@" goes into the "unknown_vm"
			// resource. Example: "web01@esx2" gives "web01"; a name that starts with "@" has index
			// 0 and is used whole.
			if(StringUtil.isEmptyOrNull(info.getVmHostName())){
				String vmHostName = info.getVmName();
				int index = vmHostName.indexOf("@");
				if(index>0){
					vmHostName = vmHostName.substring(0, index);
				}
				vmHostName = WebServiceMessages.getResource("unknown_vm", vmHostName);
				entry.setVmHostName(vmHostName);
			}else{
				entry.setVmHostName(info.getVmHostName());
			}
		}
		entry.setD2dIPList(info.getIpList());
		entry.setD2dSID(info.getD2dSID());
		entry.setVmUUID(info.getVmUUID());
		return entry;
	}
	/**
	 * Moves a client to a new proxy server for one datastore: it takes the client out of whichever
	 * server holds it now, copies the new connection details onto the cached server key, then adds
	 * the client and saves. Returns 0 on success and -1 when the add or save throws.
	 */
	protected long addProxyToServer(RPSD2DServerInfo serverInfo,RPSDataStoreInfo dsInfo,RPSD2DServerInfo clientInfo)
	{
		// update proxy cases.
			
		try {
			// remove current node from the server that already holds it in this datastore
			RPSD2DServerInfo obsoleteProxy = getServerInfo(clientInfo.getClientUUID(),dsInfo.getDataStoreUUID());
			// The object-based removeClientFromServer saves by itself, so the file may be written
			// twice in this method; a failed removal is only logged and the add still goes on.
			if(obsoleteProxy!=null)
			{
					// remove
					removeClientFromServer(obsoleteProxy,dsInfo,clientInfo);
			}
		} catch (Exception e) {
			logger.warn("Failed to remove obsolete proxy information.",e);
		}
		
		// update the matching server's connection info.
		if(serverInfo!=null)
		{
			// Updates the cached key in place, field by field, so the other entries stored under
			// that server keep pointing at the same key object.
			for(RPSD2DServerInfo rpsInfo : rpsMap.getRpsMap().keySet())
			{
				if(serverInfo.equals(rpsInfo))
				{
					{
						// update protocol/port/name/login uuid
						String protocol = serverInfo.GetD2DProtocol();
						if(!StringUtil.equals(protocol, rpsInfo.GetD2DProtocol()))
						{
							rpsInfo.SetD2DProtocol(protocol);
						}
						long port = serverInfo.GetD2DPort();
						if(port!=rpsInfo.GetD2DPort())
						{
							rpsInfo.SetD2DPort(port);
						}
						String name = serverInfo.GetD2DName();
						if(!StringUtil.equals(name, rpsInfo.GetD2DName()))
						{
							rpsInfo.SetD2DName(name);
						}
						String loginUUID= serverInfo.GetLoginUUID();
						if(!StringUtil.equals(loginUUID,rpsInfo.GetLoginUUID()))
						{
							rpsInfo.SetLoginUUID(loginUUID);
						}
					}
					break;
				}
			}
		
		}
		
		try
		{
			addClientToCache(serverInfo,dsInfo,clientInfo);
			updateData();
		}catch(Exception e)
		{
			logger.error("Add client to server failed - [client: "+clientInfo.getClientName()+", datastore: "+dsInfo.getDataStoreName()+", server:"+serverInfo.getClientName()+"]",e);
			return -1;
		}
		return 0;
	}
	/**
	 * Before adding, drops any entry on this server with the same client UUID and policy UUID in
	 * any datastore, so the client does not end up under two datastores; returns -1 only if the
	 * add or save throws.
	 */
	protected long addClientToServer(RPSD2DServerInfo serverInfo,RPSDataStoreInfo dsInfo,RPSD2DServerInfo clientInfo)
	{
		try
		{
			removeClientFromServer(serverInfo, clientInfo.getClientUUID(), clientInfo.GetPolicyUUID());
			addClientToCache(serverInfo,dsInfo,clientInfo);
			updateData();
		}catch(Exception e)
		{
			logger.error("Add client to server failed - [client: "+clientInfo.getClientName()+", datastore: "+dsInfo.getDataStoreName()+", server:"+serverInfo.getClientName()+"]",e);
			return -1;
		}
		return 0;
	}
	/**
	 * Same remove-then-add as addClientToServer for each client, but it never calls updateData, so
	 * the changes stay in memory until a later call saves. It always returns 0, and an empty or
	 * null list does nothing.
	 */
	protected long addClientToServerBatch(RPSD2DServerInfo serverInfo,RPSDataStoreInfo dsInfo,List<RPSD2DServerInfo> clientInfos)
	{
		if(clientInfos==null||clientInfos.size()==0)
		{
			return 0;
		}
		for(RPSD2DServerInfo info : clientInfos)
		{
			removeClientFromServer(serverInfo, info.getClientUUID(), info.GetPolicyUUID());
			addClientToCache(serverInfo,dsInfo,info);
		}
		return 0;
	}
	/**
	 * Creates the datastore map and client list when they are missing. If an equal client is
	 * already listed, the new object takes over that client's policy UUID and replaces it at the
	 * end of the list.
	 */
	private void addClientToCache(RPSD2DServerInfo serverInfo,RPSDataStoreInfo dsInfo,RPSD2DServerInfo clientInfo)
	{
		HashMap<RPSDataStoreInfo,List<RPSD2DServerInfo>> dsMap = rpsMap.getRpsMap().get(serverInfo);
		if(dsMap==null)
		{
			dsMap = new HashMap<RPSDataStoreInfo,List<RPSD2DServerInfo>>();
			CopyOnWriteArrayList<RPSD2DServerInfo> cList = new CopyOnWriteArrayList<RPSD2DServerInfo>();
			cList.add(clientInfo);
			dsMap.put(dsInfo,cList);
			rpsMap.getRpsMap().put(serverInfo, dsMap);
			
		}else{
			CopyOnWriteArrayList<RPSD2DServerInfo> clients = (CopyOnWriteArrayList<RPSD2DServerInfo>)dsMap.get(dsInfo);
			if(clients!=null)
			{
				for(RPSD2DServerInfo client : clients)
				{
					if(client.equals(clientInfo))
					{
						clientInfo.SetPolicyUUID(client.GetPolicyUUID());
						clients.remove(client);
						break;
					}
				}
				clients.add(clientInfo);
				
			}else
			{
				CopyOnWriteArrayList<RPSD2DServerInfo> cList = new CopyOnWriteArrayList<RPSD2DServerInfo>();
				cList.add(clientInfo);
				dsMap.put(dsInfo, cList);
				rpsMap.getRpsMap().put(serverInfo, dsMap);
			}
		}
	}
	/**
	 * Removes every client on this server that carries the given policy, in all its datastores,
	 * then saves.
	 */
	protected long removeClientFromServer(RPSD2DServerInfo serverInfo,String policyuuid)
	{
		long ret = removeClientFromServer(serverInfo, null, policyuuid);
		updateData();
		return ret;
	}
	/**
	 * How entries match depends on which arguments are set: with both, client UUID and policy UUID
	 * must match; with policy only, any client of that policy; with client only, any entry of that
	 * client. With neither set, nothing matches, but empty datastores are still pruned.
	 */
	private long removeClientFromServer(RPSD2DServerInfo serverInfo,String clientuuid,String policyuuid)
	{
			try
			{
				// Iterates a copy of the datastore keys, so datastores can be deleted from the
				// real map after the loop.
				CopyOnWriteArrayList<RPSDataStoreInfo> datastoreList = (CopyOnWriteArrayList<RPSDataStoreInfo>)getDataStoreInfo(serverInfo.getClientUUID());
				if(datastoreList!=null)
				{
					List<RPSDataStoreInfo> deleteDatastoreList = new ArrayList<RPSDataStoreInfo>();
					for(RPSDataStoreInfo datastore : datastoreList)
					{
						CopyOnWriteArrayList<RPSD2DServerInfo> clients = (CopyOnWriteArrayList<RPSD2DServerInfo>)getClientInfo(serverInfo.getClientUUID(),datastore.getDataStoreUUID());
						if(clients!=null&&!clients.isEmpty())
						{
							// Removing during the loop is allowed because a CopyOnWriteArrayList
							// iterator walks a fixed snapshot; the removal goes to the stored
							// list, since the two-argument getClientInfo returns it directly.
							for(RPSD2DServerInfo client : clients)
							{
								if(!StringUtil.isEmptyOrNull(clientuuid)&&!StringUtil.isEmptyOrNull(policyuuid)&&clientuuid.equalsIgnoreCase(client.getClientUUID())&&policyuuid.equalsIgnoreCase(client.GetPolicyUUID()))
								{
									clients.remove(client);
									
								}else if(StringUtil.isEmptyOrNull(clientuuid)&&!StringUtil.isEmptyOrNull(policyuuid)&&policyuuid.equalsIgnoreCase(client.GetPolicyUUID()))
								{
									clients.remove(client);
									
								}else if(!StringUtil.isEmptyOrNull(clientuuid)&&StringUtil.isEmptyOrNull(policyuuid)&&clientuuid.equalsIgnoreCase(client.getClientUUID()))
								{
									clients.remove(client);
								}
							}
							if(clients.isEmpty())
							{
								deleteDatastoreList.add(datastore);
							}
						}else{
							deleteDatastoreList.add(datastore);
						}
					}
					// Deletion waits until after the scan; a datastore is dropped when it became
					// empty here or was already empty, and the server key goes when no datastore
					// is left.
					for(RPSDataStoreInfo datastore : deleteDatastoreList)
					{
						rpsMap.getRpsMap().get(serverInfo).remove(datastore);
					}
					if(rpsMap.getRpsMap().get(serverInfo).isEmpty())
					{
						rpsMap.getRpsMap().remove(serverInfo);
					}

				}
			}catch(Exception e)
			{
				logger.error("remove client from server failed - [policy: "+policyuuid+", client: "+clientuuid+", server:"+serverInfo.getClientUUID()+"]",e);
				return -1;
			}
			return 0;
	}
	/**
	 * Replaces by task UUID: if removal fails, its error code is returned and nothing is added.
	 */
	protected long addClientWithTaskUUID(RPSD2DServerInfo serverInfo,RPSDataStoreInfo dsInfo,RPSD2DServerInfo clientInfo)
	{
		long ret = removeClientWithTaskUUID(serverInfo, dsInfo, clientInfo);
		if(ret!=0)
		{
			return ret;
		}
		try
		{
			addClientToCache(serverInfo,dsInfo,clientInfo);
			updateData();
		}catch(Exception e)
		{
			logger.error("Add client to server failed - [client: "+clientInfo.getClientName()+", datastore: "+dsInfo.getDataStoreName()+", server:"+serverInfo.getClientName()+"]",e);
			return -1;
		}
		return 0;
	}
	/**
	 * For a Linux client, the first entry with the same client UUID (compared with case) is
	 * removed and the scan stops. Otherwise every entry whose task UUID equals the client's is
	 * removed. The datastore and then the server are pruned if empty, and the result is saved.
	 */
	protected long removeClientWithTaskUUID(RPSD2DServerInfo serverInfo,RPSDataStoreInfo dsInfo,RPSD2DServerInfo clientInfo)
	{
		try
		{
			CopyOnWriteArrayList<RPSD2DServerInfo> clients= (CopyOnWriteArrayList<RPSD2DServerInfo>)getClientInfo(serverInfo.getClientUUID(),dsInfo.getDataStoreUUID());
			if(clients!=null&&!clients.isEmpty())
			{
				for(RPSD2DServerInfo client : clients)
				{
					if(clientInfo.isLinuxNode() && clientInfo.getClientUUID().equals(client.getClientUUID())){
						clients.remove(client);
						break;
					}
					if(StringUtil.equals(client.getTaskUUID(), clientInfo.getTaskUUID()))
					{
						clients.remove(client);
					}
				}
			}
			HashMap<RPSDataStoreInfo,List<RPSD2DServerInfo>> dsMap = rpsMap.getRpsMap().get(serverInfo);
			// A missing list also drops the datastore key, so a datastore mapped to nothing does
			// not stay in the cache.
			if((clients==null||clients.isEmpty())&&dsMap!=null)
			{
					dsMap.remove(dsInfo);
			}
			if(dsMap!=null&&dsMap.isEmpty())
			{
				rpsMap.getRpsMap().remove(serverInfo);
			}
			updateData();
		}catch(Exception e)
		{
			logger.error("remove client from server failed - [client: "+clientInfo.getClientName()+", datastore: "+dsInfo.getDataStoreName()+", server:"+serverInfo.getClientName()+"]",e);
			return -1;
		}
		return 0;
	}
	/**
	 * Removes by equals in one datastore, then prunes and saves. If the server has no entry, the
	 * lookup of its map gives null, the dereference throws inside the try, and the method returns
	 * -1.
	 */
	protected long removeClientFromServer(RPSD2DServerInfo serverInfo,RPSDataStoreInfo dsInfo,RPSD2DServerInfo clientInfo)
	{
		
		try
		{
			CopyOnWriteArrayList<RPSD2DServerInfo> clients = (CopyOnWriteArrayList<RPSD2DServerInfo>)getClientInfo(serverInfo.getClientUUID(),dsInfo.getDataStoreUUID());
			if(clients!=null&&!clients.isEmpty())
			{
				clients.remove(clientInfo);
			}
			if(clients==null||clients.isEmpty())
			{
				rpsMap.getRpsMap().get(serverInfo).remove(dsInfo);
			}
			if(rpsMap.getRpsMap().get(serverInfo).isEmpty())
			{
				rpsMap.getRpsMap().remove(serverInfo);
			}
			updateData();
		}catch(Exception e)
		{
			logger.error("remove client from server failed - [client: "+clientInfo.getClientName()+", datastore: "+dsInfo.getDataStoreName()+", server:"+serverInfo.getClientName()+"]",e);
			return -1;
		}
		return 0;
		
	}
    /**
     * Adds a backslash only if one is missing. Example: install path "D:\RPS" and file
     * "servers.xml" give "D:\RPS\Configuration\servers.xml", and "D:\RPS\" gives the same result.
     */
    protected String getConfigurationFile() {
        String configPath = RPSConfiguration.getRPSInstallPath();
        if (!configPath.endsWith("\\")) {
        	configPath = configPath + "\\";
        }
        configPath = configPath + "Configuration\\"+this.configFile;
        return configPath;
    }
    
    /**
     * The cache is cleared before the file is read, so a missing or unreadable file leaves it
     * empty, not stale. Loaded datastore maps go into the cache as they are, after their
     * credentials are decrypted.
     */
    public void initialize() {
        try {
        	logger.info("Initialize rps list");
        	RPSContext rpsContext = RPSContext.newInstance(rpsMap.getClass()) ; 
        	rpsMap.getRpsMap().clear();
        	
        	RPSD2DMap temp = (RPSD2DMap) rpsContext.deserializedFromDisk(getConfigurationFile());
        	if(temp!=null)
        	{
        		boolean changed = false;
	        	for(Entry<RPSD2DServerInfo, HashMap<RPSDataStoreInfo, List<RPSD2DServerInfo>>> rpsEntry : temp.getRpsMap().entrySet())
	        	{
	        		RPSD2DServerInfo rpsInfo = rpsEntry.getKey();
	        		rpsInfo.SetLoginUUID(decrypt(rpsInfo.GetLoginUUID()));
	        		rpsInfo.SetD2DUsername(decrypt(rpsInfo.GetD2DUsername()));
	        		rpsInfo.SetD2DPassword(decrypt(rpsInfo.GetD2DPassword()));
	        		// Entries saved without a client UUID take their login UUID instead, and this
	        		// marks the file for rewriting.
	        		if(StringUtil.isEmptyOrNull(rpsInfo.getClientUUID()))
	        		{
	        			rpsInfo.setClientUUID(rpsInfo.GetLoginUUID());
	        			changed = true;
	        		}else{
	        			rpsInfo.setClientUUID(rpsInfo.getClientUUID());
	        		}
	        		HashMap<RPSDataStoreInfo, List<RPSD2DServerInfo>> dsMap = rpsEntry.getValue();
	        		
	        		for(Map.Entry<RPSDataStoreInfo, List<RPSD2DServerInfo>> dsEntry : dsMap.entrySet())
	        		{
	        			for(RPSD2DServerInfo d2dInfo :dsEntry.getValue())
	        			{
	        				d2dInfo.SetLoginUUID(decrypt(d2dInfo.GetLoginUUID()));
	        				d2dInfo.SetD2DPassword(decrypt(d2dInfo.GetD2DPassword()));
	        				d2dInfo.SetD2DUsername(decrypt(d2dInfo.GetD2DUsername()));
	        				if(StringUtil.isEmptyOrNull(d2dInfo.getClientUUID()))
	        				{
	        					d2dInfo.setClientUUID(d2dInfo.GetLoginUUID());
	        					changed = true;
	        				}else{
	        					d2dInfo.setClientUUID(d2dInfo.getClientUUID());
	        				}
	        			}
	        		}
	        		rpsMap.getRpsMap().put(rpsInfo, dsMap);
	        	}
	        	
        	// Rewrites the file only when a client UUID was filled in; updateData encrypts a copy,
        	// so the live cache keeps plain values.
        	if(changed)
        	{
        		updateData();
        	}
        }
        }
        catch(FileNotFoundException fe)
        {
        	// server/datastore/client file not exist.
        	logger.warn(fe.getMessage()+" - No need to initialize.");
        }
        catch(Exception e)
        {
        	logger.error("BaseRole initialize failed.",e);
        }
    }
	
    /**
     * Uses the datastore name setting of the policy as the datastore UUID for the lookups.
     * Schedules the five job types for the client found, without changing its stored policy UUID
     * or saving; returns false if the policy cannot be read or any lookup fails.
     */
    public boolean assignPolicyToD2DNotUpdateData(String serveruuid,String clientuuid,String policyuuid)
	{
    	String dsuuid = null;
    	try {
    		RPSPolicy policy = RPSPolicyManager.getInstance().getRPSPolicy(policyuuid);
    		dsuuid = policy.getRpsSettings().getRpsDataStoreSettings().getDataStoreName();
    		logger.info("Data store uuid from deserialized RPS policy file: "+dsuuid);
        } catch (ServiceException e) {
            logger.error("Failed to get rps policy "+policyuuid,e);
            return false;
        }
		RPSD2DServerInfo serverInfo = this.getServerInfo(serveruuid);
		RPSDataStoreInfo datastoreInfo = this.getDataStoreInfo(serveruuid,dsuuid);
		RPSD2DServerInfo clientInfo = this.getClientInfo(serveruuid,dsuuid,clientuuid);
		if(serverInfo==null||datastoreInfo==null||clientInfo==null)
		{
			logger.error("Failed to schedule jobs because server/datastore/client is null: "+serverInfo+", "+datastoreInfo+", "+clientInfo);
			return false;
		}else
		{
	        RPSReplicationService.getInstance().scheduleJob(datastoreInfo, clientInfo, false);
	        RPSFileCopyService.getInstance().scheduleJob(datastoreInfo, clientInfo, false);
	        RPSFileArchiveService.getInstance().scheduleJob(datastoreInfo, clientInfo, false);
	        RPSFileCopyPurgeService.getInstance().scheduleJob(datastoreInfo, clientInfo, false);
	        RPSMergeService.getInstance().scheduleJob(datastoreInfo, clientInfo, false);
		}
		return true;
	}
	/**
	 * Same as assignPolicyToD2DNotUpdateData, but it first stores the policy UUID on the cached
	 * client object and saves, so the file already shows the assignment when scheduling starts.
	 */
	protected boolean assignPolicyToD2D(String serveruuid,String clientuuid,String policyuuid)
	{
		String dsuuid = null;
    	try {
    		RPSPolicy policy = RPSPolicyManager.getInstance().getRPSPolicy(policyuuid);
    		dsuuid = policy.getRpsSettings().getRpsDataStoreSettings().getDataStoreName();
        } catch (ServiceException e) {
            logger.error("Failed to get rps policy "+policyuuid,e);
            return false;
        }
		
		RPSD2DServerInfo serverInfo = this.getServerInfo(serveruuid);
		RPSDataStoreInfo datastoreInfo = this.getDataStoreInfo(serveruuid,dsuuid);
		RPSD2DServerInfo clientInfo = this.getClientInfo(serveruuid,dsuuid,clientuuid);

		if(serverInfo==null||datastoreInfo==null||clientInfo==null)
		{
			logger.error("Failed to schedule jobs because server/datastore/client is null: "+serverInfo+", "+datastoreInfo+", "+clientInfo);
			return false;
		}else
		{
			clientInfo.SetPolicyUUID(policyuuid);
			updateData();
	        RPSReplicationService.getInstance().scheduleJob(datastoreInfo, clientInfo, false);
	        RPSFileCopyService.getInstance().scheduleJob(datastoreInfo, clientInfo, false);
	        RPSFileArchiveService.getInstance().scheduleJob(datastoreInfo, clientInfo, false);
	        RPSFileCopyPurgeService.getInstance().scheduleJob(datastoreInfo, clientInfo, false);
	        RPSMergeService.getInstance().scheduleJob(datastoreInfo, clientInfo, false);
		}
        
		return true;
	}
	
	/**
	 * Builds a new object from the local machine name and the configured login UUID, node ID and
	 * SID, with blank credentials; the cache is neither read nor changed.
	 */
	public RPSD2DServerInfo getLocalServerInfo()
	{
    	RPSD2DServerInfo serverInfo = new RPSD2DServerInfo();
    	serverInfo.SetD2DName(ServiceContext.getInstance().getLocalMachineName());
    	serverInfo.setClientName(serverInfo.GetD2DName());
        serverInfo.SetLoginUUID(RPSConfiguration.getRPSLoginUUID());
        serverInfo.setClientUUID(RPSConfiguration.getRPSNodeID());
        serverInfo.SetD2DUsername("");
        serverInfo.SetD2DPassword("");
        serverInfo.setD2dSID(RPSConfiguration.getRPSSid());
        return serverInfo;
	}

	/**
	 * Takes out the schedules for the same five job services that the policy methods schedule.
	 */
	protected void removeScheduleJobs(RPSD2DServerInfo serverInfo,RPSDataStoreInfo dsInfo,RPSD2DServerInfo clientInfo)
	{
		RPSReplicationService.getInstance().removeJobSchedule(serverInfo,dsInfo,clientInfo);
		RPSMergeService.getInstance().removeJobSchedule(serverInfo,dsInfo,clientInfo);
		RPSFileCopyService.getInstance().removeJobSchedule(serverInfo,dsInfo,clientInfo);
		RPSFileArchiveService.getInstance().removeJobSchedule(serverInfo,dsInfo,clientInfo);
        RPSFileCopyPurgeService.getInstance().removeJobSchedule(serverInfo,dsInfo,clientInfo);
	}
	
	/**
	 * Returns a new list of the server's datastore keys, or null when the server is not cached;
	 * other methods cast it to CopyOnWriteArrayList.
	 */
	protected List<RPSDataStoreInfo> getDataStoreInfo(String serveruuid)
	{
		synchronized(rpsMap)
		{
			HashMap<RPSDataStoreInfo,List<RPSD2DServerInfo>> dsMap = rpsMap.getRpsMap().get(getServerInfo(serveruuid));
			if(dsMap==null)
			{
				return null;
			}
			List<RPSDataStoreInfo> dsList = new CopyOnWriteArrayList<RPSDataStoreInfo>();
			dsList.addAll(dsMap.keySet());
	
			return dsList;
		}
	}
	
	/**
	 * Matches the datastore UUID ignoring case; a null dsuuid never matches, so the result is
	 * null.
	 */
	protected RPSDataStoreInfo getDataStoreInfo(String serveruuid,String dsuuid)
	{
		synchronized(rpsMap)
		{
		
			CopyOnWriteArrayList<RPSDataStoreInfo> dsList = (CopyOnWriteArrayList<RPSDataStoreInfo>) getDataStoreInfo(serveruuid);
			if(dsList!=null && dsList.size()>0)
			{
				for(RPSDataStoreInfo dsInfo : dsList)
				{
					if(dsInfo.getDataStoreUUID().equalsIgnoreCase(dsuuid))
					{
						return dsInfo;
					}
				}
			}
			return null;
		}
	}
	/**
	 * 
	 * @param clientUUID
	 * @param dataStoreUUID
	 * @return null if there are no such combination of client uuid and datastore uuid.
	 */
	public RPSD2DServerInfo getServerInfo(String clientUUID, String dataStoreUUID) {
		
		// The probe carries only the client UUID, so the contains call finds a client only if
		// RPSD2DServerInfo.equals treats such a probe as equal to the stored entry. The first
		// server found wins.
		RPSD2DServerInfo clientInfo = new RPSD2DServerInfo();
		clientInfo.setClientUUID(clientUUID);
		synchronized (rpsMap) {
			for (RPSD2DServerInfo key : rpsMap.getRpsMap().keySet()) {
				HashMap<RPSDataStoreInfo, List<RPSD2DServerInfo>> dsMap = rpsMap.getRpsMap().get(key);
				if (dsMap != null) {
					for (Entry<RPSDataStoreInfo, List<RPSD2DServerInfo>> dsEntry : dsMap.entrySet()) {
						if (StringUtil.equals(dsEntry.getKey().getDataStoreUUID(), dataStoreUUID)) {
							if (dsEntry.getValue().contains(clientInfo)) {
								return key;
							}
						}
					}
				}
			}

			return null;
		}               
	}
           
           
    /**
     * Runs the same search as getServerInfo(clientUUID, dataStoreUUID) but returns the flag of the
     * first matching client, and false when no server lists that client in that datastore.
     */
    public boolean hasAdvancedScheduler(String clientUUID, String dataStoreUUID) {

        RPSD2DServerInfo clientInfo = new RPSD2DServerInfo();
        clientInfo.setClientUUID(clientUUID);

        synchronized (rpsMap) {
            for (RPSD2DServerInfo key : rpsMap.getRpsMap().keySet()) {
                HashMap<RPSDataStoreInfo, List<RPSD2DServerInfo>> dsMap = rpsMap.getRpsMap().get(key);
                if (dsMap != null) {
                    for (Entry<RPSDataStoreInfo, List<RPSD2DServerInfo>> dsEntry : dsMap.entrySet()) {
                        if (StringUtil.equals(dsEntry.getKey().getDataStoreUUID(), dataStoreUUID)) {
                            for (RPSD2DServerInfo client : dsEntry.getValue()) {
                                if (client.equals(clientInfo)) {
                                    return client.isHasAdvancedScheduler();
                                }
                            }
                        }
                    }
                }
            }
       
            return false;
        }               
    }
              
           
}
