/*
 * Shared, stateless helper that flags nodes as reverse replicated and tells whether two node
 * records name the same node in the same data store, so that a reverse replicated copy can be
 * matched with its original.
 */
package com.ca.arcflash.service.common;

import com.ca.arcflash.webservice.data.restore.BackupD2D;

/**
 * Nodes found under a data store's reverse replication share.
 */
public class ReverseReplicationUtil {
	private static final ReverseReplicationUtil instance = new ReverseReplicationUtil();

	public static ReverseReplicationUtil getInstance() {
		return instance;
	}

	/** Marks a node read from the reverse replication share as a reverse replication node. */
	public void MarkRevRepNode(BackupD2D node) {
		if (node != null)
			node.setRevRep(true);
	}

	/** The same node (by UUID) in the same data store, reverse replicated or not. */
	public boolean isSameNodeRevRepAndOriginal(BackupD2D a, BackupD2D b) {
		// A null UUID on a never matches, even when b's is null too.
		if (a == null || b == null || a.getClientUUID() == null)
			return false;
		// UUIDs compare case-insensitively and two null data store UUIDs count as the same store:
		// a="ABC"/null matches b="abc"/null, but a="abc"/"DS1" against b="abc"/null does not.
		return a.getClientUUID().equalsIgnoreCase(b.getClientUUID())
				&& (a.getDatastoreUUID() == null ? b.getDatastoreUUID() == null
						: a.getDatastoreUUID().equalsIgnoreCase(b.getDatastoreUUID()));
	}
}
