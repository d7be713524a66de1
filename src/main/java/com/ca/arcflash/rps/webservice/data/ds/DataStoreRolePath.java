/*
 * Plain constants with no fields; values() and ordinal() follow the declared order.
 */
package com.ca.arcflash.rps.webservice.data.ds;

/**
 * Role paths (and memories) of a data store whose health is tracked.
 */
public enum DataStoreRolePath {
	COMMONPATH, DATAPATH, INDEXPATH, HASHPATH, SYSTEMMEMORY, DATASTOREMEMORY
}
