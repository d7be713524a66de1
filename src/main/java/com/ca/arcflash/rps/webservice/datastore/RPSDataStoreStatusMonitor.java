/*
 * Runs as one background loop. run calls checkOnce every three seconds, or sooner when woken.
 * checkOnce takes the status list from RPSDataStoreManager, rebuilds each store's health through
 * updateHealth, asks isDone whether a store's recorded operation has reached its goal, and hands
 * it to finish. statusMap and healthMap are also read by request threads, so every access locks
 * the map itself. pending is used only by checkOnce on the monitor thread, where it carries
 * candidates from one pass to the next. Keys are lower-cased IDs, so lookups ignore case.
 */
package com.ca.arcflash.rps.webservice.datastore;

import com.ca.arcflash.rps.webservice.data.datastore.DataStoreCommonStatus;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreHealthStatus;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreStatus;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreRolePath;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.util.WebServiceMessages;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The thread that watches the data stores. Every pass it reads each store's state from the engine
 * and: finishes the start or stop of a store with an operation in progress once the engine has
 * reached the state the operation waits for (an operation the caller finishes itself is left to
 * it: only an entry seen on two passes in a row is taken); works out the health of the store's
 * paths from their free space and thresholds; and hands the status to the threshold alert mail.
 * The last failure of each store's operation is kept for the status queries.
 */
public class RPSDataStoreStatusMonitor implements Runnable {
	private static final Logger logger = Logger.getLogger(RPSDataStoreStatusMonitor.class);
	/**
	 * The only instance. Nothing in this class starts a thread, so a caller must hand run to one.
	 */
	private static final RPSDataStoreStatusMonitor instance = new RPSDataStoreStatusMonitor();
	/**
	 * Milliseconds the loop waits between passes when no trigger arrives.
	 */
	private static final long INTERVAL = 3000L;
	/** Set to make the thread end. */
	public static volatile boolean leave = false;
	/** Whether the thread is not running (it has ended, or not started). */
	public static volatile boolean isLeaved = true;

	/**
	 * Last state and error of each store's operation. It is written by finish on a failed start
	 * and by any other caller of putDataStoreStatus.
	 */
	private final Map<String, DataStoreStatusMonitorElement> statusMap = new HashMap<String, DataStoreStatusMonitorElement>();
	/**
	 * Health per store as of the latest pass. Each pass stores a newly built map rather than
	 * updating the old one.
	 */
	private final Map<String, RPSDataStoreHealthStatusMap> healthMap = new HashMap<String, RPSDataStoreHealthStatusMap>();
	/**
	 * Candidates from the previous pass. Example: a STOPPING store is seen STOPPED on pass one and
	 * lands here. If pass two sees STOPPED again and the entry still exists, finish runs.
	 */
	private final Map<String, DataStoreRunningState> pending = new HashMap<String, DataStoreRunningState>();
	/**
	 * triggered is only read and written while holding wake, so it needs no volatile.
	 */
	private final Object wake = new Object();
	private boolean triggered;

	public static RPSDataStoreStatusMonitor getInstance() {
		return instance;
	}

	/**
	 * All null IDs share one key, and lower-casing makes an ID match regardless of case.
	 */
	private static String key(String id) {
		return id == null ? "" : id.toLowerCase();
	}

	/** Keeps a store's state and error; a null state forgets it. */
	public void putDataStoreStatus(String dsId, DataStoreRunningState state, String errCode, String errMsg) {
		synchronized (statusMap) {
			// A null state removes the entry, so a later getDataStoreStatus falls back to the
			// default element.
			if (state == null) {
				statusMap.remove(key(dsId));
				return;
			}
			DataStoreStatusMonitorElement e = new DataStoreStatusMonitorElement();
			e.setDataStoreId(dsId);
			e.setState(state);
			try {
				// A blank-padded code such as " 123 " parses to 123. Null or non-numeric text such
				// as "E12" is stored as 0, not rejected.
				e.setErrorCode(errCode == null ? 0 : Long.parseLong(errCode.trim()));
			} catch (NumberFormatException ex) {
				e.setErrorCode(0);
			}
			e.setErrorMessage(errMsg);
			statusMap.put(key(dsId), e);
		}
	}

	/** The kept state of a store; a store with none gives an UNKNOWN state without error. */
	public DataStoreStatusMonitorElement getDataStoreStatus(String dsId) {
		synchronized (statusMap) {
			DataStoreStatusMonitorElement e = statusMap.get(key(dsId));
			// The default element is not stored, so every query for an unknown store gets a fresh
			// one.
			if (e == null) {
				e = new DataStoreStatusMonitorElement();
				e.setDataStoreId(dsId);
			}
			return e;
		}
	}

	/** The health of a store's paths as of the last pass; all green before the first. */
	RPSDataStoreHealthStatusMap getCachedDataStoreHealthStatusMap(String dsId, boolean bDedupe) {
		synchronized (healthMap) {
			RPSDataStoreHealthStatusMap m = healthMap.get(key(dsId));
			// When the cached map's number of role paths differs from that of a new map for
			// bDedupe, the cached map is treated as the wrong kind and replaced. The replacement
			// is cached until the next pass overwrites it.
			if (m == null || m.getRolePathAry().size() != new RPSDataStoreHealthStatusMap(bDedupe).getRolePathAry().size()) {
				m = new RPSDataStoreHealthStatusMap(bDedupe);
				m.initialDataStoreHealthStatusMap(dsId);
				healthMap.put(key(dsId), m);
			}
			return m;
		}
	}

	public DataStoreHealthStatus getOverallDataStoreHealthStatus(String dsId) {
		synchronized (healthMap) {
			RPSDataStoreHealthStatusMap m = healthMap.get(key(dsId));
			// There is no entry until a pass has reached this store, and until then this gives
			// UNKNOWN rather than a default map.
			return m == null ? DataStoreHealthStatus.UNKNOWN : m.getOverallDSHealthStatus();
		}
	}

	public String getOverallDataStoreHealthStatusMessage(String dsId) {
		synchronized (healthMap) {
			RPSDataStoreHealthStatusMap m = healthMap.get(key(dsId));
			return m == null ? WebServiceMessages.getResource(RPSDataStoreUtil.convertDataStoreHealthStatus(DataStoreHealthStatus.UNKNOWN), dsId)
					: m.getHealthStatusMessage();
		}
	}

	/** Makes the thread read the stores' sizes now instead of at its next pass. */
	public void trigerDSThresholdRetrieving() {
		synchronized (wake) {
			// The flag is set before notifying. If the thread is in the middle of a pass and not
			// waiting, the flag makes it skip its next wait, so the wake-up is not lost.
			triggered = true;
			wake.notifyAll();
		}
	}

	@Override
	public void run() {
		isLeaved = false;
		logger.info("Data store status monitor started.");
		// leave is checked once per pass. Setting it does not wake the wait, so the thread ends
		// within about one interval unless it is also triggered.
		while (!leave) {
			// Any failure of a pass, Errors included, is logged and the loop goes on, so one bad
			// status cannot end the monitoring.
			try {
				checkOnce();
			} catch (Throwable t) {
				logger.error("Data store status monitor pass failed: " + t.getMessage(), t);
			}
			synchronized (wake) {
				// The wait is skipped when a trigger arrived during the pass or leave is set. An
				// early or spurious wake-up simply starts the next pass.
				if (!triggered && !leave) {
					try {
						wake.wait(INTERVAL);
					} catch (InterruptedException e) {
						if (leave)
							break;
					}
				}
				// Cleared after every wait, so one trigger causes at most one extra pass.
				triggered = false;
			}
		}
		isLeaved = true;
		logger.info("Data store status monitor ended.");
	}

	private void checkOnce() {
		RPSDataStoreManager manager = RPSDataStoreManager.getInstance();
		// seen collects this pass's candidates and replaces pending at the end. A store that stops
		// qualifying loses its candidacy: it is no longer done, has left the list, or its entry is
		// gone.
		DataStoreStatusListElem[] list = manager.getDataStoreStatusInternal(null);
		Map<String, DataStoreRunningState> seen = new HashMap<String, DataStoreRunningState>();
		if (list != null) {
			for (DataStoreStatusListElem elem : list) {
				DataStoreSettingInfo setting = elem == null ? null : elem.getDataStoreSetting();
				DataStoreStatus status = elem == null ? null : elem.getDataStoreStatus();
				// Entries lacking a setting or a status get no health update, no operation
				// handling and no mail.
				if (setting == null || status == null)
					continue;
				String id = setting.getDatastore_name();
				DataStoreRunningState state = DataStoreRunningState.parseInt((int) status.getOverallStatus());
				// Health is refreshed for every listed store, whether or not an operation is in
				// progress.
				updateHealth(setting, status, state);
				RPSDataStoreSerializedInfo op = manager.getCachedDataStoreSerializedInfo(id);
				// Only a store with a serialized operation entry whose dsState is set can be
				// finished here.
				if (op != null && op.dsState != null && isDone(op, state, status)) {
					// The state must be the same on two passes. Example: a STARTING store seen
					// RUNNING, then RUNNING again, is finished. It is not put back into seen, so
					// it is not finished a second time unless its entry is still there and it
					// qualifies on two more passes.
					if (pending.get(key(id)) == state) {
						finish(manager, op, setting, status, state);
					} else {
						seen.put(key(id), state);
					}
				}
				// Mail failures are caught for each store, so one store's failure does not skip
				// the stores after it.
				try {
					manager.sendEmail(setting, status);
				} catch (Throwable t) {
					logger.error("Data store alert mail failed for " + id + ": " + t.getMessage());
				}
			}
		}
		// Cleared and refilled rather than merged, so only the latest pass's candidates carry
		// over.
		pending.clear();
		pending.putAll(seen);
	}

	/** Whether the engine has reached the state the store's operation waits for. */
	private boolean isDone(RPSDataStoreSerializedInfo op, DataStoreRunningState state, DataStoreStatus status) {
		switch (op.dsState) {
		case STARTING:
			// A start is done once the store is in any of the three running states. It has failed
			// if the store fell back to STOPPED with a nonzero error code. STOPPED with code 0
			// keeps waiting.
			return RPSDataStoreUtil.isDataStoreRunningStatus(state)
					|| (state == DataStoreRunningState.STOPPED && status.getStatusErrorCode() != 0);
		case STOPPING:
		case DELETING:
		case MODIFYING:
			return state == DataStoreRunningState.STOPPED;
		// Any other recorded state is never finished by the monitor.
		default:
			return false;
		}
	}

	private void finish(RPSDataStoreManager manager, RPSDataStoreSerializedInfo op, DataStoreSettingInfo setting,
			DataStoreStatus status, DataStoreRunningState state) {
		String id = setting.getDatastore_name();
		logger.info("Data store " + id + " reached " + state + " for operation " + op.dsOperation);
		// A start that reached a running state is handed to the start handler along with the
		// engine's error code and message.
		if (op.dsState == DataStoreRunningState.STARTING) {
			if (RPSDataStoreUtil.isDataStoreRunningStatus(state)) {
				DataStoreStatusMonitorElement e = new DataStoreStatusMonitorElement();
				e.setDataStoreId(id);
				e.setState(state);
				e.setErrorCode(status.getStatusErrorCode());
				e.setErrorMessage(status.getStatusErrorMessage());
				RPSDataStoreStartHandler.getInstance().DataStoreStartDispatch(op, e, setting, status);
			} else {
				String code = String.valueOf(status.getStatusErrorCode());
				putDataStoreStatus(id, state, code, status.getStatusErrorMessage());
				RPSDataStoreUtil.reportExceptionToListenger(id, code, state, status.getStatusErrorMessage());
				manager.deleteEntryFromSerializedDataStoreFile(id);
			}
		} else if (op.dsOperation == DataStoreOperation.MODIFY && !RPSDataStoreUtil.isDataStoreRunningStatus(op.dsOldState)) {
			// A stopped store was modified by the caller already; its entry is all that is left.
			manager.deleteEntryFromSerializedDataStoreFile(id);
		} else {
			// Reached by STOPPING, DELETING, and a MODIFY of a store that was running before the
			// change.
			RPSDataStoreStopHandler.getInstance().DataStoreStopDispatch(op, setting);
		}
	}

	/**
	 * A path is red when its free space is at its error threshold, yellow at its warning threshold
	 * (see RPSDataStoreManager's threshold rule), green otherwise; a store that is not running is
	 * unknown.
	 */
	private void updateHealth(DataStoreSettingInfo setting, DataStoreStatus status, DataStoreRunningState state) {
		// Here any positive getEnableGDD counts as dedupe, whereas the validator tests for exactly
		// 1.
		boolean dedupe = setting.getEnableGDD() > 0;
		// A fresh map every pass, so readings from an earlier pass never carry over.
		RPSDataStoreHealthStatusMap m = new RPSDataStoreHealthStatusMap(dedupe);
		String name = setting.getDisplayName();
		if (!RPSDataStoreUtil.isDataStoreRunningStatus(state)) {
			m.putUnknownDataStoreHealthStatus2Map();
		} else {
			m.initialDataStoreHealthStatusMap(name);
			DataStoreCommonStatus cs = status.getCommonStoreStatus();
			// The common path is judged only when both the engine's common status and the common
			// setting are present.
			if (cs != null && setting.getDSCommSetting() != null)
				m.setHealthStatusViaRole(DataStoreRolePath.COMMONPATH, health(cs.getDataVolumeTotalSize(), cs.getDataVolumeFreeSize(),
						setting.getDSCommSetting().getWarnThreshold(), setting.getDSCommSetting().getErrorThreshold()));
			if (dedupe && status.getGDDStoreStatus() != null && setting.getGDDSetting() != null) {
				try {
					if (status.getGDDStoreStatus().getPrimaryRoleStatus() != null)
						m.setHealthStatusViaRole(DataStoreRolePath.INDEXPATH, health(
								status.getGDDStoreStatus().getPrimaryRoleStatus().getIndexVolumeTotalSize(),
								status.getGDDStoreStatus().getPrimaryRoleStatus().getIndexVolumeFreeSize(),
								setting.getGDDSetting().getIndexStoreWarnThreshold(), setting.getGDDSetting().getIndexStoreErrorThreshold()));
					if (status.getGDDStoreStatus().getDataRoleStatusArray() != null && status.getGDDStoreStatus().getDataRoleStatusArray().length > 0)
						m.setHealthStatusViaRole(DataStoreRolePath.DATAPATH, health(
								status.getGDDStoreStatus().getDataRoleStatusArray()[0].getDataVolumeTotalSize(),
								status.getGDDStoreStatus().getDataRoleStatusArray()[0].getDataVolumeFreeSize(),
								setting.getGDDSetting().getDataStoreWarnThreshold(), setting.getGDDSetting().getDataStoreErrorThreshold()));
					if (status.getGDDStoreStatus().getHashRoleStatusArray() != null && status.getGDDStoreStatus().getHashRoleStatusArray().length > 0) {
						m.setHealthStatusViaRole(DataStoreRolePath.HASHPATH, health(
								status.getGDDStoreStatus().getHashRoleStatusArray()[0].getHashVolumeTotalSize(),
								status.getGDDStoreStatus().getHashRoleStatusArray()[0].getHashVolumeFreeSize(),
								setting.getGDDSetting().getHashStoreWarnThreshold(), setting.getGDDSetting().getHashStoreErrorThreshold()));
						long memTotal = status.getGDDStoreStatus().getHashRoleStatusArray()[0].getMemTotalSize();
						// Memory is judged only when the engine reports a positive total. The
						// available memory stands in for the free space.
						if (memTotal > 0)
							m.setHealthStatusViaRole(DataStoreRolePath.DATASTOREMEMORY, health(memTotal,
									status.getGDDStoreStatus().getHashRoleStatusArray()[0].getMemAvailSize(),
									setting.getGDDSetting().getMemoryWarnThreshold(), setting.getGDDSetting().getMemoryErrorThreshold()));
					}
				} catch (RuntimeException e) {
					logger.debug("Incomplete dedupe status of " + setting.getDatastore_name(), e);
				}
			}
			// A message is set only when some role is not green. It is keyed by the overall status
			// and names the display name.
			if (!m.isAllGreen())
				m.setHealthStatusMessage(WebServiceMessages.getResource(
						RPSDataStoreUtil.convertDataStoreHealthStatus(m.getOverallDSHealthStatus()), name));
		}
		// Published under the map's lock, so queries see either the old map or the new one, never
		// one half built.
		synchronized (healthMap) {
			healthMap.put(key(setting.getDatastore_name()), m);
		}
	}

	private static DataStoreHealthStatus health(long total, long free, double warn, double error) {
		// A total of zero or less means there is no reading. The error threshold is tested first,
		// so a path past both thresholds is RED.
		if (total <= 0)
			return DataStoreHealthStatus.UNKNOWN;
		if (reached(error, total, free))
			return DataStoreHealthStatus.RED;
		if (reached(warn, total, free))
			return DataStoreHealthStatus.YELLOW;
		return DataStoreHealthStatus.GREEN;
	}

	private static boolean reached(double threshold, long total, long free) {
		// A threshold above 1 is compared as threshold*1024*1024, so 500 is reached when free is
		// at most 524,288,000. Up to 1 it is a fraction of the total: 0.1 with a total of 1000 is
		// reached at free 100 or less. A threshold of 0 or less never triggers.
		if (threshold > 1)
			return free <= threshold * 1024 * 1024;
		return threshold > 0 && free <= threshold * total;
	}
}
