/*
 * Holds a two-level map and converts it to and from XML through JAXB. The map goes from an
 * RPSD2DServerInfo key to a map of RPSDataStoreInfo keys, and each data store maps to a list of
 * RPSD2DServerInfo entries. JAXB cannot bind the nested HashMaps directly, so MyMapAdapter turns
 * them into the MyType, MyRPSType and MyDataStoreType lists, which give nested rpsInfo, dsInfo and
 * d2dInfo elements. cloneMap builds a structural copy whose inner lists are CopyOnWriteArrayList,
 * the type marshal casts to. Outer keys are matched by RPSD2DServerInfo.equals, which compares
 * clientUUID only.
 */
package com.ca.arcflash.rps.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "remoteRPSInfo")
@XmlAccessorType(XmlAccessType.FIELD)
public class RPSD2DMap {
	/**
	 * During unmarshal the adapter returns a newly built HashMap, which JAXB stores in this field
	 * in place of the one created here.
	 */
	@XmlJavaTypeAdapter(MyMapAdapter.class)
	private HashMap<RPSD2DServerInfo, HashMap<RPSDataStoreInfo, List<RPSD2DServerInfo>>> rpsMap = 
		new HashMap<RPSD2DServerInfo, HashMap<RPSDataStoreInfo, List<RPSD2DServerInfo>>>();
	
	/**
	 * Returns the live map, not a copy. Any list a caller puts under a data store must be a
	 * CopyOnWriteArrayList, or the cast in marshal fails.
	 */
	public HashMap<RPSD2DServerInfo, HashMap<RPSDataStoreInfo, List<RPSD2DServerInfo>>> getRpsMap(){
		return rpsMap;
	}
	
	/**
	 * Each outer key, each data store key and each list entry is rebuilt as a new object, so edits
	 * to the clone's keys, maps or lists do not reach this map. Example: one server with two data
	 * stores of three entries each gives one new server key, two new data store keys and six new
	 * entry copies. Values held inside those objects, such as the d2dIPList list, are still
	 * shared, because the copy helpers assign references.
	 */
	public RPSD2DMap cloneMap(){
		RPSD2DMap ret = new RPSD2DMap();
		for(Map.Entry<RPSD2DServerInfo, HashMap<RPSDataStoreInfo, List<RPSD2DServerInfo>>> rpsEntry: rpsMap.entrySet()){

			HashMap<RPSDataStoreInfo, List<RPSD2DServerInfo>> dsMap = new HashMap<RPSDataStoreInfo, List<RPSD2DServerInfo>>();
			for(Map.Entry<RPSDataStoreInfo, List<RPSD2DServerInfo>> dsEntry : rpsEntry.getValue().entrySet()){
				// Using CopyOnWriteArrayList keeps the clone marshalable, since marshal casts each
				// inner list to that type.
				List<RPSD2DServerInfo> d2dList = new CopyOnWriteArrayList<RPSD2DServerInfo>();
				for(RPSD2DServerInfo d2d: dsEntry.getValue()){
					d2dList.add(copyRPSD2DServerInfo(d2d));
				}
				
				dsMap.put(copyDataStoreInfo(dsEntry.getKey()), d2dList);
			}
			
			// Keys in the source map are already unique by clientUUID, and copies keep that value,
			// so this put never replaces an earlier clone entry.
			ret.rpsMap.put(copyRPSD2DServerInfo(rpsEntry.getKey()), dsMap);
		}
		return ret;
	}

	/**
	 * Builds a new instance field by field through the accessors; the copy and the source share
	 * the same d2dIPList object. manualARUUID, jobUUID and arLaunchType are not set here, so they
	 * keep their defaults in the copy.
	 */
	private RPSD2DServerInfo copyRPSD2DServerInfo(RPSD2DServerInfo key) {
		RPSD2DServerInfo copy = new RPSD2DServerInfo();
		
		copy.setBackupDestination(key.getBackupDestination());
		copy.setClientName(key.getClientName());
		copy.setClientUUID(key.getClientUUID());
		copy.setD2dIPList(key.getD2dIPList());
		copy.SetD2DName(key.GetD2DName());
		copy.SetD2DPassword(key.GetD2DPassword());
		copy.SetD2DPort(key.GetD2DPort());
		copy.SetD2DProtocol(key.GetD2DProtocol());
		copy.setD2dSID(key.getD2dSID());
		copy.SetD2DUsername(key.GetD2DUsername());
		copy.SetLoginUUID(key.GetLoginUUID());
		copy.SetPolicyUUID(key.GetPolicyUUID());
		copy.setProxyClientUUID(key.getProxyClientUUID());
		copy.setVM(key.isVM());
		copy.setVmHostName(key.getVmHostName());
		copy.setVmUUID(key.getVmUUID());
		copy.setSourceServerName(key.getSourceServerName());
		copy.setSourceServerUUID(key.getSourceServerUUID());
		copy.setLinuxNode(key.isLinuxNode());
		copy.setHasAdvancedScheduler(key.isHasAdvancedScheduler());
		copy.setTaskUUID(key.getTaskUUID());
		copy.setProtectType(key.getProtectType());
		copy.setFromSpog(key.isFromSpog());
		return copy;
	}
	
	/**
	 * Copies the four data store fields into a new instance.
	 */
	private RPSDataStoreInfo copyDataStoreInfo(RPSDataStoreInfo key){
		RPSDataStoreInfo copy = new RPSDataStoreInfo();
		
		copy.setCommonPath(key.getCommonPath());
		copy.setDataStoreName(key.getDataStoreName());
		copy.setDataStoreUUID(key.getDataStoreUUID());
		copy.setSharePath(key.getSharePath());
		
		return copy;
		
	}

	
	/**
	 * Outer form the adapter produces; JAXB writes each entry of servers as an rpsInfo element, in
	 * list order.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	private static class MyType{
		@XmlElement(name = "rpsInfo")
		private ArrayList<MyRPSType> servers = new ArrayList<MyRPSType>();
	}
	
	/**
	 * XML form of an outer key: its fields become attributes and its data stores become nested
	 * dsInfo elements. It has no fields for protectType, fromSpog, hasAdvancedScheduler or
	 * taskUUID, so outer keys read back from XML have those at their defaults.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	private static class MyRPSType {
		
		@XmlAttribute(name = "d2dName")
		private String d2dName;
		@XmlAttribute(name = "d2dProtocol")
		private String d2dProtocol;
		@XmlAttribute(name = "d2dPort")
		private long d2dPort;
		@XmlAttribute(name = "d2dUsername")
		private String d2dUsername;
		@XmlAttribute(name = "d2dPassword")
		private String d2dPassword;
		@XmlAttribute(name = "policyUUID")
		private String policyUUID;
		@XmlAttribute(name = "loginUUID")
		private String loginUUID;
		@XmlAttribute(name = "clientUUID")
		private String clientUUID;
		@XmlAttribute(name = "clientName")
		private String clientName;
		@XmlAttribute(name = "vm")
		private boolean isVM;
		@XmlAttribute(name = "linuxNode")
		private boolean isLinuxNode;
		@XmlAttribute(name = "backupDestination")
		private String backupDestination;
		/**
		 * JAXB writes a List-valued attribute as a single whitespace-separated value.
		 */
		@XmlAttribute(name = "d2dIPList")
		private List<String> d2dIPList;
		@XmlAttribute(name = "d2dSID")
		private String d2dSID;
		@XmlAttribute(name = "vmUUID")
		private String vmUUID;
		@XmlAttribute(name = "vmHostName")
		private String vmHostName;
		@XmlAttribute(name = "proxyClientUUID")
		private String proxyClientUUID;

		@XmlAttribute(name = "sourceServerUUID")
		private String sourceServerUUID;
		@XmlAttribute(name = "sourceServerName")
		private String sourceServerName;

		/**
		 * May be null after unmarshal when an rpsInfo element has no dsInfo children; unmarshal
		 * treats null as no data stores.
		 */
		@XmlElement(name = "dsInfo")
		private CopyOnWriteArrayList<MyDataStoreType> value;
	}
	
	@XmlAccessorType(XmlAccessType.FIELD)
	private static class MyDataStoreType{
		@XmlAttribute(name = "dataStoreName")
		private String dataStoreName;
		@XmlAttribute(name = "dataStoreUUID")
		private String dataStoreUUID;
		@XmlAttribute(name = "sharePath")
		private String sharePath;
		@XmlAttribute(name = "commonPath")
		private String commonPath;
		/**
		 * The entries are RPSD2DServerInfo objects themselves, so each d2dInfo element carries all
		 * of that class's attributes, unlike the reduced outer keys.
		 */
		@XmlElement(name = "d2dInfo")
		private CopyOnWriteArrayList<RPSD2DServerInfo> value;

	}
	
	/**
	 * JAXB calls marshal when writing rpsMap and unmarshal when reading it, with MyType as the
	 * XML-side form.
	 */
	static final class MyMapAdapter extends XmlAdapter<MyType, HashMap<RPSD2DServerInfo, HashMap<RPSDataStoreInfo, List<RPSD2DServerInfo>>>> {

		@Override
		public HashMap<RPSD2DServerInfo, HashMap<RPSDataStoreInfo, List<RPSD2DServerInfo>>> unmarshal(MyType type) throws Exception {
			HashMap<RPSD2DServerInfo, HashMap<RPSDataStoreInfo, List<RPSD2DServerInfo>>> rpsMap = 
					new HashMap<RPSD2DServerInfo, HashMap<RPSDataStoreInfo,List<RPSD2DServerInfo>>>();
			// Keys are compared on clientUUID, so a later rpsInfo element with the same clientUUID
			// replaces the data store map of an earlier one.
			for(MyRPSType rpsType: type.servers){
				RPSD2DServerInfo rpsInfo = convert2RPSInfo(rpsType);
				HashMap<RPSDataStoreInfo, List<RPSD2DServerInfo>> dsMap = new HashMap<RPSDataStoreInfo, List<RPSD2DServerInfo>>();
				for(MyDataStoreType dsType: rpsType.value != null ? rpsType.value : new ArrayList<MyDataStoreType>()){
					RPSDataStoreInfo dsInfo = convert2DataStoreInfo(dsType);
					// Stores the list JAXB built for this element without copying it, or an empty one
					// when it has none. Either is a CopyOnWriteArrayList, the type marshal later casts to.
					dsMap.put(dsInfo, dsType.value != null ? dsType.value : new CopyOnWriteArrayList<RPSD2DServerInfo>());
				}
				
				rpsMap.put(rpsInfo, dsMap);
			}
			return rpsMap;
		}

		
		@Override
		public MyType marshal(HashMap<RPSD2DServerInfo, HashMap<RPSDataStoreInfo, List<RPSD2DServerInfo>>> map) throws Exception {
			MyType type = new MyType();
			// Element order in the XML follows HashMap iteration order, not insertion order.
			for(Map.Entry<RPSD2DServerInfo, HashMap<RPSDataStoreInfo, List<RPSD2DServerInfo>>> outerEntry: map.entrySet()){
				MyRPSType rpsType = convert2RPSType(outerEntry.getKey());
				// A fresh list is set even when the server has no data stores; an empty list
				// simply produces no dsInfo elements.
				rpsType.value = new CopyOnWriteArrayList<MyDataStoreType>();
				for(Map.Entry<RPSDataStoreInfo, List<RPSD2DServerInfo>>innerEntry: outerEntry.getValue().entrySet()){
					MyDataStoreType dsType = converter2DataStoreType(innerEntry.getKey());
					// Passes the map's own list to JAXB without copying it. A list of any other
					// List type throws ClassCastException here and stops the marshal.
					dsType.value = (CopyOnWriteArrayList<RPSD2DServerInfo>) innerEntry.getValue();
					rpsType.value.add(dsType);
				}
				type.servers.add(rpsType);
			}
			return type;
		}


		/**
		 * Must stay in step with convert2RPSInfo, which reads back these same fields; a field
		 * written here but not read there is lost on a round trip.
		 */
		private MyRPSType convert2RPSType(RPSD2DServerInfo rpsInfo) {
			MyRPSType rpsType = new MyRPSType();
			rpsType.backupDestination = rpsInfo.getBackupDestination();
			rpsType.clientName = rpsInfo.getClientName();
			rpsType.clientUUID = rpsInfo.getClientUUID();
			rpsType.d2dIPList = rpsInfo.getD2dIPList();
			rpsType.d2dName = rpsInfo.GetD2DName();
			rpsType.d2dPassword = rpsInfo.GetD2DPassword();
			rpsType.d2dPort = rpsInfo.GetD2DPort();
			rpsType.d2dProtocol = rpsInfo.GetD2DProtocol();
			rpsType.d2dSID = rpsInfo.getD2dSID();
			rpsType.d2dUsername = rpsInfo.GetD2DUsername();
			rpsType.isVM = rpsInfo.isVM();
			rpsType.loginUUID = rpsInfo.GetLoginUUID();
			rpsType.policyUUID = rpsInfo.GetPolicyUUID();
			rpsType.proxyClientUUID = rpsInfo.getProxyClientUUID();
			rpsType.vmHostName = rpsInfo.getVmHostName();
			rpsType.vmUUID = rpsInfo.getVmUUID();
			rpsType.sourceServerName = rpsInfo.getSourceServerName();
			rpsType.sourceServerUUID = rpsInfo.getSourceServerUUID();
			rpsType.isLinuxNode = rpsInfo.isLinuxNode();
			return rpsType;
		}
		
		/**
		 * Attributes missing from the XML leave the Strings null and d2dPort, isVM and isLinuxNode
		 * at 0 and false.
		 */
		private RPSD2DServerInfo convert2RPSInfo(MyRPSType rpsType) {
			RPSD2DServerInfo rpsInfo = new RPSD2DServerInfo();
			rpsInfo.setBackupDestination(rpsType.backupDestination);
			rpsInfo.setClientName(rpsType.clientName);
			rpsInfo.setClientUUID(rpsType.clientUUID);
			rpsInfo.setD2dIPList(rpsType.d2dIPList);
			rpsInfo.SetD2DName(rpsType.d2dName);
			rpsInfo.SetD2DPassword(rpsType.d2dPassword);
			rpsInfo.SetD2DPort(rpsType.d2dPort);
			rpsInfo.SetD2DProtocol(rpsType.d2dProtocol);
			rpsInfo.setD2dSID(rpsType.d2dSID);
			rpsInfo.SetD2DUsername(rpsType.d2dUsername);
			rpsInfo.setVM(rpsType.isVM);
			rpsInfo.SetLoginUUID(rpsType.loginUUID);
			rpsInfo.SetPolicyUUID(rpsType.policyUUID);
			rpsInfo.setProxyClientUUID(rpsType.proxyClientUUID);
			rpsInfo.setVmHostName(rpsType.vmHostName);
			rpsInfo.setVmUUID(rpsType.vmUUID);
			rpsInfo.setSourceServerName(rpsType.sourceServerName);
			rpsInfo.setSourceServerUUID(rpsType.sourceServerUUID);
			rpsInfo.setLinuxNode(rpsType.isLinuxNode);
			
			return rpsInfo;
			
		}


		/**
		 * Field-for-field copy; convert2DataStoreInfo below reverses it with the same four fields.
		 */
		private MyDataStoreType converter2DataStoreType(RPSDataStoreInfo dsInfo) {
			MyDataStoreType dsType = new MyDataStoreType();
			dsType.commonPath = dsInfo.getCommonPath();
			dsType.dataStoreName = dsInfo.getDataStoreName();
			dsType.dataStoreUUID = dsInfo.getDataStoreUUID();
			dsType.sharePath = dsInfo.getSharePath();
			return dsType;
		}


		private RPSDataStoreInfo convert2DataStoreInfo(MyDataStoreType dsType) {
			RPSDataStoreInfo dsInfo = new RPSDataStoreInfo();
			dsInfo.setCommonPath(dsType.commonPath);
			dsInfo.setDataStoreName(dsType.dataStoreName);
			dsInfo.setDataStoreUUID(dsType.dataStoreUUID);
			dsInfo.setSharePath(dsType.sharePath);
			return dsInfo;
		}
		
	}


	

}
