/*
 * Serves as the JAXB root that keys RPSDataStoreSerializedInfo entries by data store name; the map
 * is converted through HashMapAdapter on marshal and unmarshal. cloneMap returns a copy whose
 * settings are duplicated, so a caller can change the copy's settings without altering this map.
 */
package com.ca.arcflash.rps.webservice.datastore;

import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "rpsDataStoreSerializedMap")
class RPSDataStoreSerializedMap {

	@XmlJavaTypeAdapter(HashMapAdapter.class)
	protected HashMap<String, RPSDataStoreSerializedInfo> rpsDataStoreMap = new HashMap<String, RPSDataStoreSerializedInfo>();

	public RPSDataStoreSerializedMap() {

	}

	/**
	 * Creates an empty map when the field is null, for example after
	 * setRPSDataStoreSerializedMap(null), so this getter never returns null.
	 */
	public Map<String, RPSDataStoreSerializedInfo> getRPSDataStoreSerializedMap() {
		if (rpsDataStoreMap == null) {
			rpsDataStoreMap = new HashMap<String, RPSDataStoreSerializedInfo>();
		}
		return this.rpsDataStoreMap;
	}
	
	public void setRPSDataStoreSerializedMap(HashMap<String, RPSDataStoreSerializedInfo> map){
		this.rpsDataStoreMap = map;
	}

	public RPSDataStoreSerializedMap cloneMap() {

		RPSDataStoreSerializedMap ret = new RPSDataStoreSerializedMap();

		HashMap<String, RPSDataStoreSerializedInfo> map = new HashMap<String, RPSDataStoreSerializedInfo>();

		for (String key : this.rpsDataStoreMap.keySet()) {
			RPSDataStoreSerializedInfo rpsDataStoreSerializedInfo = this.rpsDataStoreMap.get(key);

			DataStoreSettingInfo copyDataStoreSettingInfo = null;
			if(rpsDataStoreSerializedInfo.dsSetting!=null){
				// Only the setting is deep-copied, through RPSDataStoreUtil; a null setting stays
				// null in the copy.
				copyDataStoreSettingInfo = RPSDataStoreUtil.copyDataStoreSettingInfo(rpsDataStoreSerializedInfo.dsSetting);
			}
			
			RPSDataStoreSerializedInfo copyRpsDataStoreSerializedInfo = new RPSDataStoreSerializedInfo();			
			copyRpsDataStoreSerializedInfo.dsSetting = copyDataStoreSettingInfo;
			copyRpsDataStoreSerializedInfo.dsState = rpsDataStoreSerializedInfo.dsState;
			copyRpsDataStoreSerializedInfo.dsOldState = rpsDataStoreSerializedInfo.dsOldState;
			copyRpsDataStoreSerializedInfo.dsOperation = rpsDataStoreSerializedInfo.dsOperation;
			// These four fields are assigned by reference, so dsOperationParams is the same object
			// in both maps, and changes to it through the clone show in the original too.
			copyRpsDataStoreSerializedInfo.dsOperationParams = rpsDataStoreSerializedInfo.dsOperationParams;
			
			map.put(key, copyRpsDataStoreSerializedInfo);
		}

		ret.rpsDataStoreMap = map;

		return ret;
	}
}
