/*
 * Implementers must supply all three callbacks, and each one is given the DataStoreSettingInfo of
 * the store concerned.
 */
package com.ca.arcflash.rps.webservice.datastore;

import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;

/**
 * Told when a data store is added, modified or removed.
 */
public interface DataStoreEventListener {
	void onDataStoreAdded(DataStoreSettingInfo datastore);

	void onDataStoreModfied(DataStoreSettingInfo datastore);

	void onDataStoreRemoved(DataStoreSettingInfo datastore);
}
