/*
 * Four health levels shared by the data store status classes.
 */
package com.ca.arcflash.rps.webservice.data.datastore;

/**
 * Health of a data store or of one of its role paths.
 */
public enum DataStoreHealthStatus {
	GREEN, YELLOW, RED, UNKNOWN
}
