/*
 * Carries one data store's setting, its current and previous running states, its operation and
 * that operation's parameters as a JAXB type. Each field binds under the element name given in its
 * annotation. The fields are package-private, so RPSDataStoreSerializedMap.cloneMap and
 * RPSDataStoreStartHandler read and write them directly.
 */
package com.ca.arcflash.rps.webservice.datastore;

import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreOperationParams;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType
class RPSDataStoreSerializedInfo {
	@XmlElement (name = "dataStoresetting")
	DataStoreSettingInfo dsSetting;
	@XmlElement (name = "datastorerunningstate")
	DataStoreRunningState dsState;
	@XmlElement (name = "datastoreoldrunningstate")
	DataStoreRunningState dsOldState;
	@XmlElement (name = "datastoreoperation")
	DataStoreOperation dsOperation;
	@XmlElement (name = "datastoreoperationparams")
	DataStoreOperationParams dsOperationParams;
}
