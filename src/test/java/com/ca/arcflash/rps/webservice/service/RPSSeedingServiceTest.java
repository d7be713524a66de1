/*
 * Exercises seeding and share migration end to end against this RPS, with the node acting as both
 * the source and the replication target. target saves an in-bound plan, and source saves a plan
 * whose replication settings point at this node and at that target plan's id. param wraps one
 * SeedingItem for a plan. The success tests submit a job, then poll the job queue, the seeding
 * service and the engine's job history until the work ends. The refusal tests expect a
 * ServiceException at submission and check that nothing is left pending for the plan.
 */
package com.ca.arcflash.rps.webservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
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
import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.rps.webservice.replication.MigrationRPItem;
import com.ca.arcflash.rps.webservice.replication.RPSReplicationQueueMonitor;
import com.ca.arcflash.rps.webservice.replication.SeedingItem;
import com.ca.arcflash.rps.webservice.replication.SeedingJobParameter;
import com.ca.arcflash.rps.webservice.scheduler.RPSJobQueue;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.service.jni.CommonNativeInstance;
import com.ca.arcflash.webservice.FlashServiceErrorCode;

/** Seeding a plan's replication target on this RPS, and migration from a share. */
public class RPSSeedingServiceTest {
	/**
	 * The home folder must be initialised before the replication queue monitor starts, and both
	 * before any test submits a job.
	 */
	@BeforeClass
	public static void setUp() {
		RPSTestHome.init();
		RPSReplicationQueueMonitor.startReplicationQueueMonitor();
	}

	/** A plan on a new data store that replicates to the target plan on this RPS. */
	static JobTestPlan source(JobTestPlan target) throws Exception {
		JobTestPlan p = new JobTestPlan();
		// The replication target is this node's own id on localhost, reached with the test
		// administrator's credentials, so seeding loops back into the target plan on the same
		// server.
		p.settings = "<rpsReplicationSettings><enableReplication>true</enableReplication><uuid>" + RPSConfiguration.getRPSNodeID()
				+ "</uuid><hostName>localhost</hostName><userName>" + RPSTestHome.ADMIN_USER + "</userName><password>"
				+ RPSTestHome.ADMIN_PASSWORD + "</password><replicationPolicySettings><uuid>" + target.id
				+ "</uuid></replicationPolicySettings></rpsReplicationSettings>";
		return p.save();
	}

	static JobTestPlan target() throws Exception {
		JobTestPlan t = new JobTestPlan();
		t.node = new RPSD2DServerInfo(); // an in-bound plan: its nodes come from the source
		return t.save();
	}

	/**
	 * Each parameter holds a single item, so every test tracks exactly one node's job.
	 */
	static SeedingJobParameter param(JobTestPlan p, SeedingItem item) {
		SeedingJobParameter param = new SeedingJobParameter();
		param.setPolicyUUID(p.id);
		param.setItems(Arrays.asList(item));
		return param;
	}

	/** Migration reads the sessions of a share folder into the target plan's data store. */
	@Test
	public void migrationFromShare() throws Exception {
		JobTestPlan target = target();
		final JobTestPlan p = source(target);
		final File share = RPSTestHome.file("share-" + p.id);
		// An empty session folder is enough for the migration to have a session to read.
		new File(share, "S0000000001").mkdirs();
		SeedingItem item = new SeedingItem();
		item.setClientName("shared-node");
		item.setClientUUID(UUID.randomUUID().toString());
		item.setbSeedingFromShare(true);
		item.setSrcShareFolderPath(share.getPath());
		MigrationRPItem rp = new MigrationRPItem();
		rp.setSessionGuid("session-1");
		item.setMigrationRPInfo(Collections.singletonList(rp));
		// A return of 0 means the job was accepted; refusals arrive as a ServiceException instead.
		assertEquals(0, RPSSeedingService.getInstance().submitSeedingJob(param(p, item)));
		final String node = item.getClientUUID(), ds = target.store.getDatastore_name();
		// The first wait proves that the job ran as an in-bound job on the target's data store,
		// not on the source's store.
		JobTestPlan.await("in-bound seeding on the target store", 30, new JobTestPlan.Check() {
			public boolean ok() {
				return RPSJobQueue.isJobRunning(node, true, ds);
			}
		});
		// The job counts as ended only when the service reports every job of the plan done and the
		// queue no longer runs the node on the target store.
		JobTestPlan.await("migration to end", 30, new JobTestPlan.Check() {
			public boolean ok() {
				return RPSSeedingService.getInstance().isAllJobDone(p.id) && !RPSJobQueue.isJobRunning(node, true, ds);
			}
		});
		// Scans the whole job history without a filter for a type 43 row that names this node and
		// the target data store; the test returns as soon as one matches.
		for (JJobHistory h : CommonNativeInstance.getICommonNative().getJobHistory(0, 0, new JJobHistoryFilterCol()).getJobHistories())
			if (h.getJobType() == 43L && node.equals(h.getAgentId()) && ds.equals(h.getTargetDataStoreUUID()))
				return;
		fail("no migration history with the target data store");
	}

	/** Seeding sends the sessions of a node registered to the plan, found in its data store, to the target. */
	@Test
	public void seedingRegisteredNode() throws Exception {
		JobTestPlan target = target();
		final JobTestPlan p = source(target);
		RegisterNodeInfo info = new RegisterNodeInfo();
		final String node = UUID.randomUUID().toString(), ds = p.store.getDatastore_name();
		info.setClientUUID(node);
		info.setNodeName("seeded");
		info.setPolicyUUID(p.id);
		// The destination folder is resolved against the source plan's data store in the line
		// after registration.
		info.setBackupDestination("seeded[" + node + "]"); // a folder that names the node, as the engine reads it
		info.setProtocol("http:");
		info.setLoginUUID(UUID.randomUUID().toString());
		info.setPort(8014);
		// Registration must return 0 before the session folder is created, because that folder
		// depends on the node's destination in the plan's store.
		assertEquals(0, RPSCommonFunction.getInstance().GetRPSRole().registerD2D(info));
		new File(RPSCommonUtil.getFullBackupDestinationPath(info.getBackupDestination(), p.store), "S0000000001").mkdirs();
		SeedingItem item = new SeedingItem();
		item.setClientName("seeded");
		item.setClientUUID(node);
		assertEquals(0, RPSSeedingService.getInstance().submitSeedingJob(param(p, item)));
		JobTestPlan.await("seeding to end", 30, new JobTestPlan.Check() {
			public boolean ok() {
				// The source store's type 43 history row must name this node, and the plan must
				// have no job left, before the wait ends.
				JJobHistory h = JobTestPlan.history(43L, ds);
				return h != null && node.equals(h.getAgentId()) && RPSSeedingService.getInstance().isAllJobDone(p.id);
			}
		});
		JJobHistory h = JobTestPlan.history(43L, ds); // the engine ends the row of the job it ran
		// The finished row must carry status 1 and an end time.
		assertEquals(1L, h.getJobStatus());
		assertNotNull(h.getJobUTCEndTime());
	}

	/** A password-protected session is not migrated into an unencrypted data store. */
	@Test
	public void migrationRefusesSessionPasswordIntoPlainStore() throws Exception {
		JobTestPlan p = source(target());
		SeedingItem item = new SeedingItem();
		item.setClientName("locked-node");
		item.setClientUUID(UUID.randomUUID().toString());
		item.setbSeedingFromShare(true);
		// This share folder is never created, so the refusal has to come from the session password
		// check before anything is read.
		item.setSrcShareFolderPath(RPSTestHome.file("share-" + p.id).getPath());
		MigrationRPItem rp = new MigrationRPItem();
		rp.setSessionGuid("session-1");
		// A session password against an unencrypted target store is what the expected error code
		// names.
		rp.setSessionPwd("pw");
		item.setMigrationRPInfo(Collections.singletonList(rp));
		try {
			RPSSeedingService.getInstance().submitSeedingJob(param(p, item));
			fail("taken");
		} catch (ServiceException e) {
			assertEquals(FlashServiceErrorCode.RPS_SEEDING_TARGET_NON_ENCRYPT, e.getErrorCode());
		}
		// A refused submission leaves no job pending for the plan.
		assertTrue(RPSSeedingService.getInstance().isAllJobDone(p.id));
	}

	/** Seeding into a data store that does not run is refused before any job is queued. */
	@Test
	public void seedingRefusesStoppedTarget() throws Exception {
		JobTestPlan target = target();
		JobTestPlan p = source(target);
		// Only the target plan's store is stopped; the source plan and its node stay as they were.
		target.stop();
		SeedingItem item = new SeedingItem();
		item.setClientName(p.node.getClientName());
		item.setClientUUID(p.node.getClientUUID());
		try {
			RPSSeedingService.getInstance().submitSeedingJob(param(p, item));
			fail("taken");
		} catch (ServiceException e) {
			assertEquals(FlashServiceErrorCode.RPS_SEEDING_DATA_STORE_STOP, e.getErrorCode());
		}
		assertTrue(RPSSeedingService.getInstance().isAllJobDone(p.id));
	}
}
