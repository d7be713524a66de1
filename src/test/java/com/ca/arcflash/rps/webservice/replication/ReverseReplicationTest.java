/*
 * Drives a reverse replication job end to end. cloud() fills ReverseReplicationManager with the
 * per-agent settings a cloud console would give, pointing the cloud data store at a sibling
 * "-cloud" folder of the receive store. The test creates one session folder there for the job to
 * copy. It then waits in turn for the job history row, the clearing of those settings, the end of
 * the job, the copied folder, a merge started by ReverseReplicationMonitor and the disappearance
 * of expired sessions. Each wait has its own timeout.
 */
package com.ca.arcflash.rps.webservice.replication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.UUID;

import org.junit.Test;

import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.rps.jni.RPSWSJNI;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreFileServer;
import com.ca.arcflash.rps.webservice.scheduler.RPSJobQueue;
import com.ca.arcflash.rps.webservice.service.JobTestPlan;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.rps.webservice.service.RPSMergeService;
import com.ca.arcflash.rps.webservice.service.RPSReplicationService;

/** Reverse replication from a cloud data store back to a local receive data store. */
public class ReverseReplicationTest {
	/** What the cloud console hands this RPS for a recovery agent; @return the agent's id */
	static String cloud(JobTestPlan receive) {
		// Every setting below is keyed by this random agent id, which later lookups, the history
		// check and the merge status all use.
		String agent = UUID.randomUUID().toString();
		ReverseReplicationManager m = ReverseReplicationManager.getInstance();
		m.setCloudRPSName(agent, "cloud-rps");
		m.setCloudRPSID(agent, UUID.randomUUID().toString());
		m.setCloudPortSharingPort(agent, 0L);
		DataStoreFileServer fs = new DataStoreFileServer();
		fs.setDSID("cloud-" + agent);
		fs.setDSName("cloud store");
		// The cloud store's path is the receive store's path plus "-cloud"; the test builds the
		// source session folder from that same string.
		fs.setCommonPath(receive.store.getDSCommSetting().getStorePath() + "-cloud");
		m.setCloudDSFileServerInfo(agent, fs);
		ReverseReplicationType t = new ReverseReplicationType();
		t.setRecoveryPointIDStr("1");
		m.setReverseReplicationTypeInfo(agent, t);
		// The agent name uses the first 8 characters of the id, and the name is later part of both
		// the source and destination folder paths.
		m.setRecoveryAgentName(agent, "agent-" + agent.substring(0, 8));
		// The receive data store is identified by its datastore_name, which JobTestPlan sets to a
		// random UUID.
		m.setRepReceiveDSID(agent, receive.store.getDatastore_name());
		m.setRepReceiveDSName(agent, receive.store.getDisplayName());
		return agent;
	}

	/**
	 * The reverse job runs to the receive data store through this server's own in-bound job, which
	 * writes the cloud data store's session to the receive folder; the cloud console's settings for it are
	 * used once.
	 */
	@Test
	public void reverseReplicationRuns() throws Exception {
		final JobTestPlan receive = new JobTestPlan();
		RPSReplicationQueueMonitor.startReplicationQueueMonitor(); // the in-bound side, here (as the start runs it)
		final String agent = cloud(receive);
		String name = ReverseReplicationManager.getInstance().getRecoveryAgentName(agent);
		// Source layout is "<cloud path>\<name>[<agent>]\S0000000001". mkdirs must return true, so
		// this folder must not exist yet.
		assertTrue(new File(receive.store.getDSCommSetting().getStorePath() + "-cloud\\" + name + "[" + agent + "]",
				"S0000000001").mkdirs());
		RPSReplicationService.getInstance().scheduleReverseRepJob(agent, receive.store.getDatastore_name());
		JobTestPlan.await("reverse replication history", 30, new JobTestPlan.Check() {
			public boolean ok() {
				// Polls for a job type 22 history row whose source data store is the cloud store
				// id "cloud-" + agent set in cloud().
				return JobTestPlan.history(22L, "cloud-" + agent) != null;
			}
		});
		JJobHistory h = JobTestPlan.history(22L, "cloud-" + agent);
		assertEquals(receive.store.getDatastore_name(), h.getTargetDataStoreUUID());
		assertEquals("RevRep_Out_Pseudo_PlanID", h.getTargetPlanUUID());
		// The cloud settings read back as empty once the job has taken them, which is how "used
		// once" is checked.
		JobTestPlan.await("reverse settings cleared", 10, new JobTestPlan.Check() {
			public boolean ok() {
				return ReverseReplicationManager.getInstance().getCloudRPSName(agent).isEmpty();
			}
		});

		// the session monitor merges the sessions the reverse job left once they expire (kept 0 days)
		final String ds = receive.store.getDatastore_name();
		// Waits until RPSJobQueue no longer lists the job for this agent and store before looking
		// for the copied session.
		JobTestPlan.await("reverse replication to end", 30, new JobTestPlan.Check() {
			public boolean ok() {
				return !RPSJobQueue.isJobRunning(agent, true, ds);
			}
		});
		// The copy lands in the receive store under the folder RPSGetRevRepNodeFolder derives from
		// the agent name and id.
		assertTrue(new File(receive.store.getDSCommSetting().getStorePath() + "\\"
				+ RPSWSJNI.RPSGetRevRepNodeFolder(name, agent), "S0000000001").isDirectory());
		// The monitor runs on its own thread; interrupting it in finally stops it even when the
		// merge wait times out.
		Thread monitor = new Thread(ReverseReplicationMonitor.getInstance());
		monitor.start();
		try {
			JobTestPlan.await("merge of expired sessions", 30, new JobTestPlan.Check() {
				public boolean ok() {
					return RPSMergeService.getInstance().getMergeStatus(agent, ds).getJobId() > 0;
				}
			});
		} finally {
			monitor.interrupt();
		}
		JobTestPlan.await("merged sessions gone", 10, new JobTestPlan.Check() {
			public boolean ok() {
				// Done when no expired reverse replication sessions remain for the receive store.
				return RPSCommonService.getInstance().getRPSNativeFacade().GetRevRepExpiredSessionsByNode(ds).length == 0;
			}
		});
	}
}
