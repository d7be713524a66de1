/*
 * Supplies the base folder syncher with the "SessionReport" subfolder of the sync data path, and
 * turns each report's content into a session report event for the listener manager, tagged with
 * this syncher's source and node id.
 */
package com.ca.arcflash.service.common;

import com.ca.arcflash.listener.manager.ListenerManager;
import com.ca.arcflash.listener.service.event.FlashEvent;
import com.ca.arcflash.listener.service.event.SessionReportEvent;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.service.jni.ICommonWSJNIDelegate;

import java.io.File;

/**
 * Sends the session (recovery point) reports the engine writes to the "SessionReport" folder
 * of the sync data path.
 */
public class SessionReportSyncher extends FolderSyncher {

	public SessionReportSyncher(String nodeId, FlashEvent.Source source, ICommonWSJNIDelegate nativeDelegate) {
		super(nodeId, source);
	}

	@Override
	protected File getFolder() {
		// Plain concatenation, so the sync data path has to end with a separator.
		return new File(RPSConfiguration.getSyncDataPath() + "SessionReport");
	}

	@Override
	protected int report(String content) {
		// The listener manager's int result goes straight back to the caller.
		return ListenerManager.getInstance().reportSessionReportEvent(new SessionReportEvent(source, nodeId, content));
	}
}
