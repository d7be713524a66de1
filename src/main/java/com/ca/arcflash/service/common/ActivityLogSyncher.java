/*
 * Keeps a count of activity log entries already sent and, on each sync, reads the entries past
 * that count in pages of up to 100, converts them and reports them to the listeners. The count is
 * loaded from the saved point on the first sync and saved after every accepted page. Syncs come
 * from its own single-thread scheduler or from direct calls, one at a time under the instance
 * lock.
 */
package com.ca.arcflash.service.common;

import com.ca.arcflash.listener.manager.ListenerManager;
import com.ca.arcflash.listener.service.event.ActivityLogEvent;
import com.ca.arcflash.listener.service.event.FlashEvent;
import com.ca.arcflash.service.BaseService;
import com.ca.arcflash.service.jni.ICommonWSJNIDelegate;
import com.ca.arcflash.service.jni.model.JActivityLog;
import com.ca.arcflash.service.jni.model.JActivityLogResult;
import com.ca.arcflash.service.util.ActivityLogConverter;
import com.ca.arcflash.webservice.data.activitylog.ActivityLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Sends the activity log entries written since the last sync to the listeners, every minute
 * while started and whenever a job asks.
 */
public class ActivityLogSyncher {
	private static final Logger logger = Logger.getLogger(ActivityLogSyncher.class);
	private static final ActivityLogSyncher instance = new ActivityLogSyncher();
	private static final int PAGE = 100;
	private String nodeId;
	private FlashEvent.Source source;
	/**
	 * -1 marks a count not yet loaded from the saved point.
	 */
	private long synced = -1;
	private ScheduledExecutorService executor;

	public static ActivityLogSyncher getInstance() {
		return instance;
	}

	public synchronized void initialize(String nodeId, FlashEvent.Source source,
			ICommonWSJNIDelegate nativeDelegate, boolean start) {
		this.nodeId = nodeId;
		this.source = source;
		if (start)
			startSync();
	}

	public synchronized void startSync() {
		if (executor != null)
			return;
		executor = Executors.newSingleThreadScheduledExecutor();
		executor.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				sync(null);
			}
		}, 0, PollingService.INTERVAL_SECONDS, TimeUnit.SECONDS);
	}

	public synchronized void stopSync() {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	/**
	 * Sends the new entries of all agents (the saved point counts them all, whichever agent asks),
	 * from the point the last start left (kept across restarts).
	 */
	public synchronized void sync(String agentId) {
		// Nothing happens before the facade is set or while no listener is active, and the point
		// is not moved.
		if (BaseService.getNativeFacade() == null || !ListenerManager.getInstance().isActive())
			return;
		try {
			if (synced < 0)
				synced = PollingService.loadPoint("ActivityLog");
			while (true) {
				// the log reads newest first: the entries not sent yet lead it, the oldest of them last
				long fresh = BaseService.getNativeFacade().getRPSJobActivityLogs(0, "", 0, 1).getTotalCount() - synced;
				int n = (int) Math.min(fresh, PAGE);
				if (n <= 0)
					return;
				// With 250 entries and none sent, the first page starts at 150 and takes entries
				// 150 to 249, the 100 oldest; the next page starts at 50; the last takes 0 to 49
				// and ends the loop because it holds fewer than 100.
				JActivityLogResult r = BaseService.getNativeFacade().getRPSJobActivityLogs(0, "", (int) fresh - n, n);
				if (r == null || r.getLogs() == null || r.getLogs().isEmpty())
					return;
				ActivityLog[] logs = new ActivityLogConverter().convert(r.getLogs().toArray(new JActivityLog[0]));
				// A nonzero result means the listeners refused the page; the count stays, so the
				// page is read again on the next sync.
				if (ListenerManager.getInstance().reportActivityLogEvent(new ActivityLogEvent(source, nodeId, logs)) != 0)
					return;
				synced += logs.length;
				PollingService.savePoint("ActivityLog", synced);
				if (logs.length < PAGE)
					return;
			}
		} catch (Throwable t) {
			logger.error("Activity log sync failed: " + t.getMessage());
		}
	}
}
