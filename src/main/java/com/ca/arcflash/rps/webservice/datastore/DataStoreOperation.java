/*
 * Six constants with no fields or methods; values() follows the declared order.
 */
package com.ca.arcflash.rps.webservice.datastore;

/**
 * The data store operation in progress, as kept in the serialized operation file.
 */
public enum DataStoreOperation {
	CREATE, IMPORT, MODIFY, START, STOP, DELETE
}
