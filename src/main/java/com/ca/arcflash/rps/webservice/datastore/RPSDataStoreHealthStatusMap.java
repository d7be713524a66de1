/*
 * Tracks the health of one data store per role path, together with a summary flag and a display
 * message. The constructor fixes which role paths exist (one common path, or six when dedupe is
 * on) and creates an entry for each. initialDataStoreHealthStatusMap and
 * putUnknownDataStoreHealthStatus2Map reset every entry and the flag together, and
 * setHealthStatusViaRole then changes single entries while raising the red or yellow bits.
 * getOverallDSHealthStatus reduces the flag to one status, and compareHealthStatusMap tells
 * whether the per-path statuses of two maps differ.
 */
package com.ca.arcflash.rps.webservice.datastore;

import com.ca.arcflash.rps.webservice.data.datastore.DataStoreHealthStatus;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreHealthStatusWithRoleInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreRolePath;
import com.ca.arcflash.rps.webservice.util.WebServiceMessages;
import com.ca.arcflash.service.common.WebServiceErrorMessages;
import com.ca.arcflash.webservice.FlashServiceErrorCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

class RPSDataStoreHealthStatusMap {
	
	/**
	 * Keys are exactly the paths in rolePathAry; the entries are created once in the constructor
	 * and afterwards only their status changes.
	 */
	private HashMap<DataStoreRolePath, DataStoreHealthStatusWithRoleInfo> healthMap = new HashMap<DataStoreRolePath, DataStoreHealthStatusWithRoleInfo>();
	private String healthStatusMessage;
	private List<DataStoreRolePath> rolePathAry;
	// 0 = all green, 1 = all unknown, bit 2 = has red, bit 4 = has yellow
	private int statusFlag= 0;
	private static final Logger logger = Logger.getLogger(RPSDataStoreHealthStatusMap.class); // logger
	
	/**
	 * dsRolePath must be a path registered by the constructor, because its entry is fetched and
	 * dereferenced without a check. GREEN or UNKNOWN leave statusFlag unchanged, and no bit is
	 * ever cleared here, so an earlier red stays until a full reset through
	 * initialDataStoreHealthStatusMap.
	 */
	public void setHealthStatusViaRole(DataStoreRolePath dsRolePath, DataStoreHealthStatus status)
	{
		healthMap.get(dsRolePath).setDataStoreHealthStatus(status);
		if ( status == DataStoreHealthStatus.RED)
			setRed();
		else if( status == DataStoreHealthStatus.YELLOW)
			setYellow();
	}
	
	/**
	 * Returns null for a path this map never registered, e.g. DATAPATH on a map built without
	 * dedupe; compareHealthStatusMap receives that null from the other map.
	 */
	public DataStoreHealthStatus getHealthStatusViaRole(DataStoreRolePath dsRolePath)
	{
		DataStoreHealthStatus dsHealthStatus = null;
		DataStoreHealthStatusWithRoleInfo dsHealthStatusWithRoleInfo = healthMap.get(dsRolePath);
		if (dsHealthStatusWithRoleInfo != null)
		{
			dsHealthStatus = dsHealthStatusWithRoleInfo.getDataStoreHealthStatus(); 
		}
		
		return dsHealthStatus;
	}

	public RPSDataStoreHealthStatusMap(boolean bDedupe) {
		    rolePathAry = new ArrayList<DataStoreRolePath>();
		    rolePathAry.add(DataStoreRolePath.COMMONPATH);
		    if (bDedupe) {
			    rolePathAry.add(DataStoreRolePath.DATAPATH);
			    rolePathAry.add(DataStoreRolePath.INDEXPATH);
			    rolePathAry.add(DataStoreRolePath.HASHPATH);
			    rolePathAry.add(DataStoreRolePath.SYSTEMMEMORY);
			    rolePathAry.add(DataStoreRolePath.DATASTOREMEMORY);
		    }
		    
		    // Each listed path gets its own entry object, so a status change on one path does not
		    // touch another.
		    for(DataStoreRolePath rolePath : rolePathAry) {
		    	healthMap.put(rolePath, new DataStoreHealthStatusWithRoleInfo());
		    }
	}
	
	public void initialDataStoreHealthStatusMap(String dsName) {
		    for(DataStoreRolePath rolePath : rolePathAry) {
		        healthMap.get(rolePath).setDataStoreHealthStatus(DataStoreHealthStatus.GREEN);
		    }
		    healthStatusMessage = WebServiceMessages.getResource(RPSDataStoreUtil.convertDataStoreHealthStatus(DataStoreHealthStatus.GREEN), dsName);
			setAllGreen();
	}
	
	public void putUnknownDataStoreHealthStatus2Map() {
			for(DataStoreRolePath rolePath : rolePathAry) {
				healthMap.get(rolePath).setDataStoreHealthStatus(DataStoreHealthStatus.UNKNOWN);
			}
			healthStatusMessage = WebServiceErrorMessages.getServiceError(FlashServiceErrorCode.RPS_DATASTORE_SERVICE_INACTIVE, null);
			setAllUnKnown();
	}

	/**
	 * Walks only this map's paths, in list order, and stops at the first difference. Example: if
	 * this map has dedupe and the other does not, the other returns null for DATAPATH, so the maps
	 * differ unless this entry's status is also null. statusFlag and the message are not compared.
	 */
	public boolean compareHealthStatusMap(RPSDataStoreHealthStatusMap otherMap) {
		boolean bSame = true;
		for(DataStoreRolePath rolePath : rolePathAry) {
			logger.debug("compareHealthStatusMap pathRole: " + rolePath.toString() 
					+ "; thisHealthStatus: " + healthMap.get(rolePath).getDataStoreHealthStatus() 
					+ "; otherMapHealthStatus: " + otherMap.getHealthStatusViaRole(rolePath));
			if (healthMap.get(rolePath).getDataStoreHealthStatus() != otherMap.getHealthStatusViaRole(rolePath))
			{
				bSame = false;
				break;
			}
		}
		return bSame;
	}
	
	public void setRed(){
		statusFlag |= 2;
	}
	
	public boolean hasRed(){
		return (statusFlag & 2)!=0;
	}
	
	public void setYellow(){
		statusFlag |= 4;
	}
	
	public boolean hasYellow(){
		return (statusFlag & 4)!=0;
	}
	
	/**
	 * Overwrites any red or yellow bits. A later setRed turns the flag into 3, so isAllUnKnown
	 * becomes false.
	 */
	public void setAllUnKnown(){
		statusFlag = 1;
	}
	
	public boolean isAllUnKnown(){
		return (statusFlag == 1);
	}
	
	public void setAllGreen(){
		statusFlag = 0;
	}
	
	public boolean isAllGreen(){
		return (statusFlag == 0);
	}
	
	/**
	 * Returns the internal map itself, so changes a caller makes to it alter this object's state.
	 */
	public HashMap<DataStoreRolePath, DataStoreHealthStatusWithRoleInfo> getHealthMap() {
		return healthMap;
	}
	
	public String getHealthStatusMessage() {
		return this.healthStatusMessage;
	}

	public void setHealthStatusMessage(String healthStatusMessage) {
		this.healthStatusMessage = healthStatusMessage;
	}
	
	public List<DataStoreRolePath> getRolePathAry() {
		return rolePathAry;
	}

	/**
	 * Red outranks yellow, which outranks unknown. Example: flag 1 followed by setYellow gives 5,
	 * so the result is YELLOW; flag 0 gives GREEN.
	 */
	public DataStoreHealthStatus getOverallDSHealthStatus() {
		DataStoreHealthStatus dsHealthStatus; 
		if(hasRed())
			dsHealthStatus = DataStoreHealthStatus.RED;
		else if(hasYellow())
			dsHealthStatus = DataStoreHealthStatus.YELLOW;
		else if(isAllUnKnown())
			dsHealthStatus = DataStoreHealthStatus.UNKNOWN;
		else
			dsHealthStatus = DataStoreHealthStatus.GREEN;
		return dsHealthStatus;
	}
}
