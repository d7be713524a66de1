/*
 * Points the folder syncer at the sync data folder and reports each file's content as a data sync
 * event for this server's node. initialize creates the folder and enrolls the single instance with
 * the polling service on the first call only; later calls just move the folder.
 */
package com.ca.arcflash.service;

import com.ca.arcflash.listener.manager.ListenerManager;
import com.ca.arcflash.listener.service.event.DataSyncEvent;
import com.ca.arcflash.listener.service.event.FlashEvent;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.service.common.FolderSyncher;
import com.ca.arcflash.service.common.PollingService;
import com.ca.arcflash.service.jni.ICommonWSJNIDelegate;

import java.io.File;

/**
 * Sends the data files the engine leaves in the sync data folder to the console.
 */
public class DataSyncService extends FolderSyncher {
	private static DataSyncService instance;
	private File folder;

	private DataSyncService() {
		// No node id is kept here; report reads the node id from the configuration for each event.
		super(null, FlashEvent.Source.RPS);
	}

	public static synchronized DataSyncService getInstance() {
		if (instance == null)
			instance = new DataSyncService();
		return instance;
	}

	public synchronized void initialize(String syncDataPath, ICommonWSJNIDelegate nativeDelegate) {
		boolean first = folder == null;
		folder = new File(syncDataPath);
		folder.mkdirs();
		if (first)
			PollingService.getInstance().enroll(this);
	}

	@Override
	protected File getFolder() {
		return folder;
	}

	@Override
	protected int report(String content) {
		return ListenerManager.getInstance().reportDataSyncEvent(
				new DataSyncEvent(FlashEvent.Source.RPS, RPSConfiguration.getRPSNodeID(), content));
	}
}
