/*
 * Tests replication to a peer RPS. setUp publishes this program's RPS-to-RPS endpoint on PEER_PORT
 * and starts the replication queue monitor, so source plans aimed at localhost:PEER_PORT replicate
 * into target plans in the same process. main does the same on PEER_JVM_PORT in a second JVM and
 * reports its plan through a file. inbound makes target plans, and source makes plans whose
 * rpsReplicationSettings name the target plan and port. awaitHistory waits for the source store's
 * type-22 history row carrying the expected target plan UUID. pause writes DisabledPlan.xml and
 * reloads it, and the tests that use it delete the file in finally.
 */
package com.ca.arcflash.rps.webservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.jni.common.JJobHistoryFilterCol;
import com.ca.arcflash.rps.RPSTestHome;
import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.webservice.EndpointHost;
import com.ca.arcflash.rps.webservice.data.DisabledPlan;
import com.ca.arcflash.rps.webservice.RPSService4RPSImpl;
import com.ca.arcflash.rps.webservice.RPSWebServiceFactory;
import com.ca.arcflash.rps.webservice.replication.RPSReplicationQueueMonitor;
import com.ca.arcflash.rps.webservice.scheduler.RPSJobQueue;
import com.ca.arcflash.service.jni.CommonNativeInstance;
import com.ca.arcflash.webservice.WebServiceFactory;

/** Replication to a peer RPS: this program's peer endpoint on a loopback port, here or in a second JVM. */
public class RPSReplicationServiceTest {
	/**
	 * PEER_PORT serves the in-process endpoint and PEER_JVM_PORT the second JVM's; 18699 in the
	 * makeup test has no endpoint published.
	 */
	static final int PEER_PORT = 18600, PEER_JVM_PORT = 18601;
	/** Retry a failed scheduled replication three times, five minutes apart. */
	static final String MAKEUP = "<makeupRetryTimes>3</makeupRetryTimes><makeupRetryStart>5</makeupRetryStart>";

	@BeforeClass
	public static void setUp() {
		RPSTestHome.init();
		EndpointHost.publish(WebServiceFactory.getServiceURL("http", "localhost", PEER_PORT,
				RPSWebServiceFactory.RPS_SERVICE_4_RPS), new RPSService4RPSImpl());
		RPSReplicationQueueMonitor.startReplicationQueueMonitor();
	}

	/** A target plan (replication in-bound): its nodes come from the sources, none registered here. */
	static JobTestPlan inbound() throws Exception {
		JobTestPlan t = new JobTestPlan();
		// A blank server info replaces the plan's default node before saving, so the target plan
		// gets no node of its own.
		t.node = new RPSD2DServerInfo();
		return t.save();
	}

	/** A source plan that replicates to the target plan on the peer. */
	static JobTestPlan source(JobTestPlan target, String more) throws Exception {
		return source(target.id, PEER_PORT, more);
	}

	static JobTestPlan source(String target, int port, String more) throws Exception {
		JobTestPlan p = new JobTestPlan();
		// Each plan gets a random settings UUID; the peer is logged into with the test home's
		// admin user and password, and more is appended inside the settings, as MAKEUP is.
		p.settings = "<rpsReplicationSettings><enableReplication>true</enableReplication><uuid>" + UUID.randomUUID()
				+ "</uuid><hostName>localhost</hostName><port>" + port + "</port><userName>" + RPSTestHome.ADMIN_USER
				+ "</userName><password>" + RPSTestHome.ADMIN_PASSWORD + "</password><replicationPolicySettings><uuid>"
				+ target + "</uuid><name>target</name></replicationPolicySettings>" + more + "</rpsReplicationSettings>";
		return p.save();
	}

	/**
	 * The peer as a second instance of the program (the JVM the replication test starts): its own home and
	 * replication transport port, the peer endpoint, the queue monitor and a target plan. Writes the
	 * plan's id and UUID, its data store and the home to the file args[0], and ends with its input.
	 */
	public static void main(String[] args) throws Exception {
		RPSTestHome.init();
		EndpointHost.publish(WebServiceFactory.getServiceURL("http", "localhost", PEER_JVM_PORT,
				RPSWebServiceFactory.RPS_SERVICE_4_RPS), new RPSService4RPSImpl());
		RPSReplicationQueueMonitor.startReplicationQueueMonitor();
		JobTestPlan t = inbound();
		// Written under a .tmp name and then renamed; the test waits only for the final name, so
		// it never reads a half-written file.
		File f = new File(args[0] + ".tmp");
		// Lines: 0 plan id, 1 plan UUID, 2 data store name, 3 the peer's home as
		// RPSTestHome.init() returns it.
		Files.write(f.toPath(), (t.id + "\n" + t.planUUID + "\n" + t.store.getDatastore_name() + "\n" + RPSTestHome.init())
				.getBytes("UTF-8"));
		f.renameTo(new File(args[0]));
		// Blocks until standard input reaches its end, which happens when the parent closes the
		// pipe or exits; the peer then exits.
		while (System.in.read() >= 0)
			;
		System.exit(0);
	}

	/**
	 * A manual replication to a peer in another JVM: the peer's engine gets the in-bound job, which
	 * ends there with the node's sessions written to its data store; a second one sends only the new
	 * session. A target plan the peer does not have ends the job with its history row.
	 */
	@Test
	public void manualReplicationToPeer() throws Exception {
		final File info = RPSTestHome.file("peer.txt");
		// Same java binary, class path and native library path as this JVM; the transport property
		// gives the peer its own replication port, and all its output goes to peer.log.
		new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
				"-Drps.test.transport=18611", getClass().getName(), info.getPath()).redirectErrorStream(true)
				.redirectOutput(RPSTestHome.file("peer.log")).start();
		// Up to 90 seconds, since the peer starts a whole program before it writes the file.
		JobTestPlan.await("peer", 90, new JobTestPlan.Check() {
			public boolean ok() {
				return info.exists();
			}
		});
		final List<String> peer = Files.readAllLines(info.toPath());
		// The source plan targets the peer's plan id on PEER_JVM_PORT.
		final JobTestPlan p = source(peer.get(0), PEER_JVM_PORT, "");
		File sent = p.sessions(2);
		JobTestPlan.session(sent, 2, 1L, 1, 0);
		RPSReplicationService.getInstance().scheduleManualJob(RPSCommonFunction.getInstance().GetRPSRole().getLocalServerInfo(),
				p.dsInfo, p.node, null);
		// The source's row names the peer's plan UUID as target plan and the peer's store as
		// target data store.
		assertEquals(peer.get(2), awaitHistory(p, peer.get(1)).getTargetDataStoreUUID());
		final File rows = new File(peer.get(3), "jobhistory");
		// The in-bound job's history lives in the other process, so it is read as files in the
		// peer home's jobhistory folder; a row counts only with job type 24, this node as agent,
		// status 1 and this server's node id.
		JobTestPlan.await("the in-bound job's ended row on the peer", 30, new JobTestPlan.Check() {
			public boolean ok() throws Exception {
				for (File f : rows.exists() ? rows.listFiles() : new File[0]) {
					String h = new String(Files.readAllBytes(f.toPath()), "UTF-8");
					if (h.contains("<jobType>24</jobType>") && h.contains("<agentId>" + p.node.getClientUUID())
							&& h.contains("<jobStatus>1</jobStatus>") && h.contains(RPSConfiguration.getRPSNodeID()))
						return true;
				}
				return false;
			}
		});
		// No type-24 row for this node exists in this process, so the in-bound side ran only in
		// the peer.
		for (JJobHistory h : CommonNativeInstance.getICommonNative().getJobHistory(0, 0, new JJobHistoryFilterCol())
				.getJobHistories())
			assertFalse("no in-bound job here", h.getJobType() == 24L && p.node.getClientUUID().equals(h.getAgentId()));
		// The replicated node folder is the sent folder's host folder under the peer's stores
		// folder for its data store.
		final File there = new File(peer.get(3), "stores/" + peer.get(2) + "\\"
				+ RPSCommonUtil.getHostFolderFromDestinationPath(sent.getPath()));
		String[] got = there.list();
		Arrays.sort(got);
		assertEquals(Arrays.asList("S0000000001", "S0000000002"), Arrays.asList(got));
		// Session 2's session.txt must match line for line on both sides.
		assertEquals(Files.readAllLines(new File(sent, "S0000000002/session.txt").toPath()),
				Files.readAllLines(new File(there, "S0000000002/session.txt").toPath()));

		assertTrue(new File(sent, "S0000000001/late").createNewFile()); // the peer holds S1: not sent again
		p.sessions(3);
		RPSReplicationService.getInstance().scheduleManualJob(RPSCommonFunction.getInstance().GetRPSRole().getLocalServerInfo(),
				p.dsInfo, p.node, null);
		JobTestPlan.await("the new session on the peer", 30, new JobTestPlan.Check() {
			public boolean ok() {
				return new File(there, "S0000000003").exists();
			}
		});
		assertFalse(new File(there, "S0000000001/late").exists());

		// A random target plan UUID the peer does not have: the job must still end with a history
		// row, with an empty target plan UUID and an empty target data store.
		JobTestPlan q = source(UUID.randomUUID().toString(), PEER_JVM_PORT, "");
		q.sessions(1);
		RPSReplicationService.getInstance().scheduleManualJob(RPSCommonFunction.getInstance().GetRPSRole().getLocalServerInfo(),
				q.dsInfo, q.node, null);
		assertEquals("", awaitHistory(q, "").getTargetDataStoreUUID());
	}

	/** Pauses plans or nodes as the console does (DisabledPlan.xml). @return the file */
	static File pause(String plans) throws Exception {
		// The file goes in the configuration path and is loaded by setting DisabledPlan's path to
		// the install path and recovering from disk; callers delete it and recover again to undo
		// the pause.
		File f = new File(RPSConfiguration.getConfigurationPath() + "DisabledPlan.xml");
		FileOutputStream out = new FileOutputStream(f);
		out.write(("<disabledPlans>" + plans + "</disabledPlans>").getBytes("UTF-8"));
		out.close();
		DisabledPlan.getInstance().setPath(RPSConfiguration.getRPSInstallPath());
		DisabledPlan.getInstance().recoverFromDisk();
		return f;
	}

	/**
	 * After the wait the row is looked up again, so the caller gets the same lookup the check saw
	 * succeed.
	 */
	static JJobHistory awaitHistory(final JobTestPlan p, final String targetPlan) throws Exception {
		JobTestPlan.await("replication history", 30, new JobTestPlan.Check() {
			public boolean ok() {
				JJobHistory h = JobTestPlan.history(22L, p.store.getDatastore_name());
				return h != null && targetPlan.equals(h.getTargetPlanUUID());
			}
		});
		return JobTestPlan.history(22L, p.store.getDatastore_name());
	}

	/** A scheduled replication whose peer cannot be reached fails, and a makeup job is scheduled. */
	@Test
	public void unreachablePeerSchedulesMakeup() throws Exception {
		// Port 18699 has no endpoint, so the job ends with an empty target data store, and
		// MAKEUP's retry settings make a makeup job appear.
		final JobTestPlan p = source(inbound().id, 18699, MAKEUP);
		p.sessions(1);
		RPSReplicationService.getInstance().scheduleJob(p.dsInfo, p.node, true);
		assertEquals("", awaitHistory(p, "").getTargetDataStoreUUID());
		JobTestPlan.await("makeup job", 10, new JobTestPlan.Check() {
			public boolean ok() {
				return RPSReplicationService.getInstance().isMakekupJobScheduled(p.id);
			}
		});
	}

	/** A paused target plan skips scheduled replication (makeup follows); a manual one still runs. */
	@Test
	public void pausedTargetPlan() throws Exception {
		JobTestPlan target = inbound();
		final JobTestPlan p = source(target, MAKEUP);
		p.sessions(1);
		// The whole target plan is disabled; finally restores the unpaused state for later tests.
		File f = pause("<plan id=\"" + target.id + "\" disablePlan=\"true\"/>");
		try {
			RPSReplicationService.getInstance().scheduleJob(p.dsInfo, p.node, true);
			JJobHistory h = awaitHistory(p, target.planUUID);
			// The scheduled run records the target plan but reaches no target data store.
			assertEquals("", h.getTargetDataStoreUUID());
			JobTestPlan.await("makeup job", 10, new JobTestPlan.Check() {
				public boolean ok() {
					return RPSReplicationService.getInstance().isMakekupJobScheduled(p.id);
				}
			});
			RPSReplicationService.getInstance().scheduleManualJob(
					RPSCommonFunction.getInstance().GetRPSRole().getLocalServerInfo(), p.dsInfo, p.node, null);
			final String ds = target.store.getDatastore_name();
			// The manual job's row shows the target plan's store, so the pause does not hold a
			// manual replication.
			JobTestPlan.await("manual replication", 30, new JobTestPlan.Check() {
				public boolean ok() {
					JJobHistory h = JobTestPlan.history(22L, p.store.getDatastore_name());
					return ds.equals(h.getTargetDataStoreUUID());
				}
			});
		} finally {
			f.delete();
			DisabledPlan.getInstance().recoverFromDisk();
		}
	}

	/**
	 * The peer's queue monitor tells the engine to stop (83) a scheduled in-bound job of a paused
	 * node, and the source's job ends failed.
	 */
	@Test
	public void pausedNodeInBoundStopped() throws Exception {
		JobTestPlan target = inbound();
		final JobTestPlan p = source(target, "");
		p.sessions(1);
		// Only this node is disabled, inside a plan that stays enabled.
		File f = pause("<plan id=\"" + target.id + "\" disablePlan=\"false\"><disabledNode>" + p.node.getClientUUID()
				+ "</disabledNode></plan>");
		try {
			RPSReplicationService.getInstance().scheduleJob(p.dsInfo, p.node, true);
			// Unlike a paused plan, a paused node's scheduled job does reach the target store
			// before it is stopped.
			assertEquals(target.store.getDatastore_name(), awaitHistory(p, target.planUUID).getTargetDataStoreUUID());
			final File stops = RPSTestHome.file("clientstops.txt");
			JobTestPlan.await("stop command", 20, new JobTestPlan.Check() {
				public boolean ok() throws Exception {
					// clientstops.txt in the test home collects stop commands; the test looks for
					// an entry carrying |83.
					return stops.exists() && new String(Files.readAllBytes(stops.toPath()), "UTF-8").contains("|83");
				}
			});
			// After the stop, no in-bound job runs for the node on the target store.
			assertFalse(RPSJobQueue.isJobRunning(p.node.getClientUUID(), true, target.store.getDatastore_name()));
			JobTestPlan.await("the source's job failed", 20, new JobTestPlan.Check() {
				public boolean ok() {
					// Job status 3 on the source's row is the failed end the test expects.
					return JobTestPlan.history(22L, p.store.getDatastore_name()).getJobStatus() == 3L;
				}
			});
		} finally {
			f.delete();
			DisabledPlan.getInstance().recoverFromDisk();
		}
	}

	/** A replication asked for while one runs for the node waits as pending and runs after it. */
	@Test
	public void replicationDuringReplicationRunsAfter() throws Exception {
		final JobTestPlan target = inbound();
		final JobTestPlan p = source(target, "");
		p.sessions(1);
		final String node = p.node.getClientUUID(), ds = p.store.getDatastore_name();
		RPSReplicationService.getInstance().scheduleManualJob(RPSCommonFunction.getInstance().GetRPSRole().getLocalServerInfo(),
				p.dsInfo, p.node, null);
		JobTestPlan.await("first replication", 20, new JobTestPlan.Check() {
			public boolean ok() {
				return RPSJobQueue.isJobRunning(node, true, target.store.getDatastore_name());
			}
		});
		RPSReplicationService.getInstance().scheduleJob(p.dsInfo, p.node, true); // a backup ended meanwhile
		JobTestPlan.await("second replication", 60, new JobTestPlan.Check() {
			public boolean ok() {
				// Counts type-22 rows from this source store with a non-empty target store; two
				// means both jobs reached the target and the second was not dropped.
				int runs = 0;
				for (JJobHistory h : CommonNativeInstance.getICommonNative().getJobHistory(0, 0, new JJobHistoryFilterCol())
						.getJobHistories())
					if (h.getJobType() == 22L && ds.equals(h.getSourceDataStoreUUID()) && h.getTargetDataStoreUUID() != null
							&& h.getTargetDataStoreUUID().length() > 0)
						runs++;
				return runs == 2;
			}
		});
	}
}
