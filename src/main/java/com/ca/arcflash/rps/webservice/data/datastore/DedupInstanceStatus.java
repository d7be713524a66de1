/*
 * Groups the role statuses of a deduplication store: one primary (index) role, and arrays of data
 * and hash roles. The arrays may be null or empty, and the getters hand out the arrays themselves,
 * not copies.
 */
package com.ca.arcflash.rps.webservice.data.datastore;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Status of the deduplication roles of a data store.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DedupInstanceStatus {
	private DedupPrimaryRoleStatus primaryRoleStatus;
	private DedupDataRoleStatus[] dataRoleStatusArray;
	private DedupHashRoleStatus[] hashRoleStatusArray;

	public DedupPrimaryRoleStatus getPrimaryRoleStatus() {
		return primaryRoleStatus;
	}

	public DedupDataRoleStatus[] getDataRoleStatusArray() {
		return dataRoleStatusArray;
	}

	public DedupHashRoleStatus[] getHashRoleStatusArray() {
		return hashRoleStatusArray;
	}
}
