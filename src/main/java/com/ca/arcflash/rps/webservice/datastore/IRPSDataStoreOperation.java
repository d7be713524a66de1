/*
 * The contract for an operation in flight on a data store. Callers set its setting and the state
 * they found, then read back which DataStoreOperation it performs.
 */
package com.ca.arcflash.rps.webservice.datastore;

import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;

/**
 * One operation on one data store: its setting, the state it found the store in, and what runs
 * once the store's jobs are cancelled.
 */
public interface IRPSDataStoreOperation {
	void setDataStoreSetting(DataStoreSettingInfo dataStoreSettingInfo);

	DataStoreSettingInfo getDataStoreSetting();

	void DataStoreCancelJobDispatch();

	void setDataStoreStatus(DataStoreRunningState state);

	DataStoreRunningState getDataStoreStatus();

	DataStoreOperation getDataStoreOperation();
}
