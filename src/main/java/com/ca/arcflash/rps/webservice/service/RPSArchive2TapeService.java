/*
 * Serves the tape server's report call as an eager singleton. Each monitor is stored in or removed
 * from RPSJobMonitorService, the data store it reads is worked out, and the status of each
 * distinct store is returned.
 */
package com.ca.arcflash.rps.webservice.service;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreManager;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.webservice.data.FlashJobMonitor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The archive-to-tape jobs the tape backup server runs on this server's sessions.
 */
public class RPSArchive2TapeService {
	private static final Logger logger = Logger.getLogger(RPSArchive2TapeService.class);
	private static final RPSArchive2TapeService instance = new RPSArchive2TapeService();

	public static RPSArchive2TapeService getInstance() {
		return instance;
	}

	/**
	 * Keeps the monitors of the tape jobs (a finished one is dropped) and answers with the status
	 * of the data stores they read, so the tape server can stop reading a store that stopped.
	 */
	public DataStoreStatusListElem[] reportASBUJobMonitors(List<FlashJobMonitor> jobMonitors) {
		// Keeps insertion order and drops duplicates, so each store is queried once and results
		// follow the order in which stores were first seen.
		Set<String> stores = new LinkedHashSet<String>();
		if (jobMonitors != null) {
			for (FlashJobMonitor m : jobMonitors) {
				if (m == null)
					continue;
				String ds = m.getDataStoreUUID();
				// When the monitor names no store, the plan's data store name is used, the same
				// value RPSJobMonitorService puts into DataStoreUUID.
				if (StringUtil.isEmptyOrNull(ds) && !StringUtil.isEmptyOrNull(m.getRpsPolicyUUID())) {
					DataStoreSettingInfo info = RPSPolicyManager.getInstance().getDataStore4Policy(m.getRpsPolicyUUID());
					ds = info == null ? null : info.getDatastore_name();
				}
				// Runs for every monitor, even one whose store cannot be found; a null agent UUID
				// removes the job's monitors for every node.
				if (m.isFinished())
					RPSJobMonitorService.getInstance().removeJobMonitor(m.getD2dUuid(), m);
				else
					RPSJobMonitorService.getInstance().updateJobMonitor(m.getRpsPolicyUUID(), m.getD2dUuid(), m, false);
				if (!StringUtil.isEmptyOrNull(ds))
					stores.add(ds);
			}
		}
		List<DataStoreStatusListElem> result = new ArrayList<DataStoreStatusListElem>();
		for (String ds : stores) {
			try {
				DataStoreStatusListElem[] s = RPSDataStoreManager.getInstance().getDataStoreStatus(ds);
				// Only the first element of each status array is kept.
				if (s != null && s.length > 0 && s[0] != null)
					result.add(s[0]);
			} catch (Throwable t) {
				logger.error("Failed to get status of data store " + ds + ": " + t.getMessage());
			}
		}
		return result.toArray(new DataStoreStatusListElem[result.size()]);
	}
}
