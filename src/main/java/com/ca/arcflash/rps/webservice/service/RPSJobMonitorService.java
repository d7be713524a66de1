/*
 * Keeps reported job monitors in one list of entries, each with node UUID, plan, monitor and
 * report time, guarded by synchronizing on that list. updateJobMonitor is the only method that
 * adds entries: it fills in missing plan, node and data store fields, stores or replaces the entry
 * and forwards the monitor to the console. Readers filter the list by job, node, data store or
 * freshness. Monitors of jobs this server runs come from the engine by handle instead. Cancel and
 * schedule calls go to RPSJobQueue or to the node's agent.
 */
package com.ca.arcflash.rps.webservice.service;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.jni.RPSWSJNI;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.linux.RPSLinuxWebServiceDelegate;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.rps.webservice.scheduler.AbstractRPSJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSBaseClientJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSJobQueue;
import com.ca.arcflash.rps.webservice.util.D2DServiceProxyManager;
import com.ca.arcflash.service.common.FlashSyncher;
import com.ca.arcflash.service.jni.model.JJobMonitor;
import com.ca.arcflash.webservice.data.FlashJobMonitor;
import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncJobMonitor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.ws.WebServiceException;

import org.apache.log4j.Logger;

/**
 * The monitors of the running jobs of this server's nodes: those the agents and proxies report
 * (handleJobEvent) and those of the jobs this server runs, each with its node, plan and the time
 * it was last reported. Also the job schedule and cancel calls the data store operations make.
 * The agents' services have no monitor query, so the "from D2D/proxy/converter" reads give what
 * the node last reported, while it is fresh; a Linux proxy is asked for its sync monitor of the job.
 */
public class RPSJobMonitorService {
	private static final Logger logger = Logger.getLogger(RPSJobMonitorService.class);
	private static final RPSJobMonitorService instance = new RPSJobMonitorService();
	/** A reported monitor older than this is not taken as the node's current one. */
	private static final long FRESH = 60 * 1000L;
	/** A finished monitor nobody removed is dropped after this. */
	private static final long KEEP_FINISHED = 10 * 60 * 1000L;

	/**
	 * The monitor held here is the caller's own object, so later changes the caller makes show up
	 * in reads.
	 */
	private static class Entry {
		String nodeUUID;
		String policyId;
		FlashJobMonitor monitor;
		long updateTime;
	}

	private final List<Entry> entries = new ArrayList<Entry>();

	public static RPSJobMonitorService getInstance() {
		return instance;
	}

	/**
	 * Jobs are identified by job ID and type only; entries on different nodes with the same pair
	 * are told apart by the node check in find and removeJobMonitor.
	 */
	private static boolean same(FlashJobMonitor a, FlashJobMonitor b) {
		return a.getJobId() == b.getJobId() && a.getJobType() == b.getJobType();
	}

	private static boolean ofNode(Entry e, String uuid) {
		// Matches the entry's own node UUID, the monitor's agent UUID or its VM instance UUID,
		// ignoring case; a null uuid matches nothing.
		return uuid != null && (uuid.equalsIgnoreCase(e.nodeUUID) || uuid.equalsIgnoreCase(e.monitor.getD2dUuid())
				|| uuid.equalsIgnoreCase(e.monitor.getVmInstanceUUID()));
	}

	private Entry find(String uuid, FlashJobMonitor m) {
		// A null uuid takes the first entry of the job on any node, in insertion order.
		for (Entry e : entries)
			if (same(e.monitor, m) && (uuid == null || ofNode(e, uuid)))
				return e;
		return null;
	}

	/**
	 * Keeps the latest monitor of a job and passes it on to the console. A monitor given back as
	 * it was read from here does not count as a new report.
	 */
	public void updateJobMonitor(String policyId, String nodeUUID, FlashJobMonitor monitor, boolean runningOnServer) {
		if (monitor == null)
			return;
		// Missing plan and node are written into the caller's monitor before it is stored.
		if (StringUtil.isEmptyOrNull(monitor.getRpsPolicyUUID()))
			monitor.setRpsPolicyUUID(policyId);
		if (StringUtil.isEmptyOrNull(monitor.getD2dUuid()))
			monitor.setD2dUuid(nodeUUID);
		synchronized (entries) {
			// Purging runs only here, so finished monitors stay readable until the first update
			// after their ten minutes are up.
			purge();
			Entry e = find(nodeUUID, monitor);
			if (e == null) {
				e = new Entry();
				e.nodeUUID = nodeUUID;
				entries.add(e);
			}
			// This is an identity check: handing back the same object, such as one from
			// getJobMonitorsByType, keeps the old time so it still ages out of FRESH, while a new
			// object resets the time.
			boolean fresh = e.monitor != monitor;
			e.policyId = policyId;
			e.monitor = monitor;
			if (fresh)
				e.updateTime = System.currentTimeMillis();
		}
		// Runs outside the lock on the stored object itself, so the entry also gets the data store
		// fields.
		if (StringUtil.isEmptyOrNull(monitor.getDataStoreUUID()) && !StringUtil.isEmptyOrNull(policyId)) {
			DataStoreSettingInfo ds = RPSPolicyManager.getInstance().getDataStore4Policy(policyId);
			if (ds != null) {
				monitor.setDataStoreUUID(ds.getDatastore_name());
				monitor.setRpsDataStoreName(ds.getDisplayName());
			}
		}
		// A console failure is logged at debug level and does not undo the stored entry.
		try {
			FlashSyncher.getInstance().reportRPSJobMonitor(monitor, monitor.getVmInstanceUUID(), policyId, nodeUUID,
					RPSConfiguration.getRPSNodeID(), runningOnServer);
		} catch (Throwable t) {
			logger.debug("Report job monitor to console failed: " + t.getMessage());
		}
	}

	private void purge() {
		long now = System.currentTimeMillis();
		for (Iterator<Entry> it = entries.iterator(); it.hasNext();) {
			Entry e = it.next();
			// For example, a finished monitor last updated at time t stays until an update comes
			// more than 600,000 ms later.
			if (e.monitor.isFinished() && now - e.updateTime > KEEP_FINISHED)
				it.remove();
		}
	}

	public void removeJobMonitor(String nodeUUID, FlashJobMonitor monitor) {
		if (monitor == null)
			return;
		synchronized (entries) {
			for (Iterator<Entry> it = entries.iterator(); it.hasNext();) {
				Entry e = it.next();
				// Removes every match, not just the first; a null nodeUUID removes the job from
				// all nodes.
				if (same(e.monitor, monitor) && (nodeUUID == null || ofNode(e, nodeUUID)))
					it.remove();
			}
		}
	}

	/** When a job's monitor was last reported, 0 when it never was. */
	public long getJobMonitorUpdateTime(String nodeUUID, FlashJobMonitor monitor) {
		synchronized (entries) {
			Entry e = monitor == null ? null : find(nodeUUID, monitor);
			return e == null ? 0 : e.updateTime;
		}
	}

	public FlashJobMonitor[] getJobMonitorsByType(String nodeUUID, long jobType) {
		List<FlashJobMonitor> list = new ArrayList<FlashJobMonitor>();
		synchronized (entries) {
			for (Entry e : entries)
				if (e.monitor.getJobType() == jobType && ofNode(e, nodeUUID))
					list.add(e.monitor);
		}
		return list.toArray(new FlashJobMonitor[list.size()]);
	}

	/** The monitors of the unfinished jobs on a data store. */
	public FlashJobMonitor[] getJobMonitorByDataStoreID(String dataStoreUUID) {
		List<FlashJobMonitor> list = new ArrayList<FlashJobMonitor>();
		synchronized (entries) {
			for (Entry e : entries)
				if (!e.monitor.isFinished() && dataStoreUUID != null && dataStoreUUID.equalsIgnoreCase(e.monitor.getDataStoreUUID()))
					list.add(e.monitor);
		}
		return list.toArray(new FlashJobMonitor[list.size()]);
	}

	private FlashJobMonitor[] fresh(String nodeUUID, long jobType, String jobUUID) {
		List<FlashJobMonitor> list = new ArrayList<FlashJobMonitor>();
		long now = System.currentTimeMillis();
		synchronized (entries) {
			for (Entry e : entries)
				if (now - e.updateTime <= FRESH && (jobType < 0 || e.monitor.getJobType() == jobType)
						&& (nodeUUID == null || ofNode(e, nodeUUID))
						&& (jobUUID == null || jobUUID.equalsIgnoreCase(e.monitor.getJobUUID())))
					list.add(e.monitor);
		}
		return list.toArray(new FlashJobMonitor[list.size()]);
	}

	public FlashJobMonitor[] getJobMonitorFromD2D(RPSBaseClientJob job, long jobType) {
		return fresh(job.getD2duuid(), jobType, null);
	}

	public FlashJobMonitor getInstantVMJobMonitorFromD2d(RPSBaseClientJob job) {
		FlashJobMonitor[] m = fresh(job.getD2duuid(), job.getJobType(), null);
		// Gives the first fresh match in insertion order, or null when the node reported none in
		// the last minute.
		return m.length == 0 ? null : m[0];
	}

	public FlashJobMonitor getArMonitorFromProxy(RPSD2DServerInfo proxy, String jobUUID) {
		if (proxy != null && proxy.isLinuxNode())
			return getLinuxArMonitor(proxy, jobUUID);
		// Searches all nodes and job types by job UUID; with a null jobUUID, any fresh monitor
		// matches.
		FlashJobMonitor[] m = fresh(null, -1, jobUUID);
		return m.length == 0 ? null : m[0];
	}

	/** The Linux server reports no monitors here: its sync monitor of the job, null when it has none or cannot be reached. */
	private FlashJobMonitor getLinuxArMonitor(RPSD2DServerInfo proxy, String jobUUID) {
		SyncJobMonitor s;
		try {
			s = RPSLinuxWebServiceDelegate.getNewDelegate(proxy).getSyncJobMonitor(jobUUID);
		} catch (WebServiceException e) {
			logger.warn("Failed to get the monitor of job " + jobUUID + " from Linux proxy " + proxy.GetD2DName() + ": " + e.getMessage());
			return null;
		}
		if (s == null)
			return null;
		FlashJobMonitor m = new FlashJobMonitor();
		m.setJobId(s.getJobId());
		// Type and phase are fixed values, not taken from the sync monitor; the result is built on
		// each call and never stored.
		m.setJobType(28L);
		m.setJobPhase(1L);
		m.setJobStatus(s.getJobStatus());
		m.setFinished(s.isFinished());
		m.setJobUUID(jobUUID);
		return m;
	}

	public FlashJobMonitor[] getJobMonitorFromConverter(RPSD2DServerInfo converter, String nodeUUID) {
		// Returns fresh reported monitors of type 41; a null nodeUUID returns those of every node.
		return fresh(nodeUUID, 41L, null);
	}

	/** The monitor of a job this server runs, read from the engine by its monitor handle. */
	public FlashJobMonitor getJobMonitor(long handle) {
		if (handle <= 0)
			return null;
		JJobMonitor jm = new JJobMonitor();
		// A nonzero result from the engine means there is no monitor, so null is returned.
		if (RPSWSJNI.GetRPSJobMonitor(handle, jm) != 0)
			return null;
		// Only six fields are copied, and the monitor is not added to the stored entries.
		FlashJobMonitor m = new JobMonitor();
		m.setJobId(jm.getJobId());
		m.setJobType(jm.getJobType());
		m.setJobPhase(jm.getJobPhase());
		m.setJobStatus(jm.getJobStatus());
		m.setStartTime(jm.getStartTime());
		m.setElapsedTime(jm.getElapsedTime());
		return m;
	}

	/** @return 0, the handle value once released */
	public long releaseJobMonitorHandle(long handle) {
		if (handle > 0)
			RPSWSJNI.ReleaseRPSJobMonitor(handle);
		// Returning 0 lets a caller write handle = releaseJobMonitorHandle(handle), so a second
		// call skips the release.
		return 0;
	}

	/** Cancels a job run by a proxy (instant VM, virtual standby, assured recovery) through its job here. */
	public void cancelJob(FlashJobMonitor monitor, int reason) {
		AbstractRPSJob job = RPSJobQueue.getJobByJobUUID(monitor.getJobUUID());
		// Falls back to a lookup by node, type and ID only when the job UUID found nothing and the
		// monitor names a node; a null data store is passed as an empty string.
		if (job == null && monitor.getD2dUuid() != null)
			job = RPSJobQueue.getJobByJobId(monitor.getD2dUuid(), monitor.getJobType(), monitor.getJobId(),
					monitor.getDataStoreUUID() == null ? "" : monitor.getDataStoreUUID());
		if (job != null)
			job.cancelJob(reason);
		else
			logger.warn("No job to cancel for monitor " + monitor.getJobId() + " type " + monitor.getJobType());
	}

	/** Cancels a job through its job here, or else asks the node's agent to cancel it. */
	public void cancelJobs(long jobId, long jobType, String nodeUUID, int reason, String dataStoreUUID) {
		AbstractRPSJob job = RPSJobQueue.getJobByJobId(nodeUUID, jobType, jobId, dataStoreUUID == null ? "" : dataStoreUUID);
		if (job != null) {
			job.cancelJob(reason);
			return;
		}
		// Reached when no queued job matches: the agent is asked directly, with the node UUID
		// passed as VM identifier only for a VM node, and an error from that call reaches the
		// caller.
		RPSD2DServerInfo node = RPSCommonFunction.getInstance().GetRPSRole().getD2D(dataStoreUUID, nodeUUID);
		if (node == null) {
			logger.warn("No node " + nodeUUID + " to cancel job " + jobId);
			return;
		}
		D2DServiceProxyManager.getD2DServiceClient(node).cancelJob4Reason(jobId, reason, node.isVM() ? nodeUUID : null);
	}

	public void cancelWaitingJobsByDataStoreID(String dataStoreUUID, int reason) {
		RPSJobQueue.cancelWaitingJobsByDataStoreID(dataStoreUUID, reason);
	}

	public void pauseJobScheduleByDataStoreID(String dataStoreUUID) {
		RPSJobQueue.pauseSchedule(dataStoreUUID);
	}

	public void resumeJobScheduleByDataStoreID(String dataStoreUUID) {
		RPSJobQueue.resumeSchedule(dataStoreUUID);
	}

	public void stopJobScheduleByDataStoreID(String dataStoreUUID) {
		RPSJobQueue.stopSchedule(dataStoreUUID);
	}
}
