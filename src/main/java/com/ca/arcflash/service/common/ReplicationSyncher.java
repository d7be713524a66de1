/*
 * Points the base folder syncher at the "Replication" subfolder of the sync data path, and turns
 * each record's content into a data sync event for the listener manager, tagged with this
 * syncher's source and node id. The base FolderSyncher calls the getFolder and report overrides.
 */
package com.ca.arcflash.service.common;

import com.ca.arcflash.listener.manager.ListenerManager;
import com.ca.arcflash.listener.service.event.DataSyncEvent;
import com.ca.arcflash.listener.service.event.FlashEvent;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.service.jni.ICommonWSJNIDelegate;

import java.io.File;

/**
 * Sends the replication records the engine writes to the "Replication" folder of the sync data
 * path, as data sync events.
 */
public class ReplicationSyncher extends FolderSyncher {
	/**
	 * Only stored and returned through isFullSync; nothing in this class acts on it.
	 */
	private final boolean fullSync;

	public ReplicationSyncher(String nodeId, FlashEvent.Source source, ICommonWSJNIDelegate nativeDelegate,
			boolean fullSync) {
		super(nodeId, source);
		this.fullSync = fullSync;
	}

	@Override
	protected File getFolder() {
		// The path is built by plain string concatenation, so the sync data path must already end
		// with a separator for this to name a subfolder.
		return new File(RPSConfiguration.getSyncDataPath() + "Replication");
	}

	@Override
	protected int report(String content) {
		// Returns the listener manager's int result unchanged.
		return ListenerManager.getInstance().reportDataSyncEvent(new DataSyncEvent(source, nodeId, content));
	}

	public boolean isFullSync() {
		return fullSync;
	}
}
