/*
 * Drives each kind of job an agent can submit through the agent endpoint and checks that it enters
 * and then leaves the RPS running queue. Each test makes its own node, and sometimes its own plan
 * or data store, through JobBed. It submits through the endpoint shared by the class, then polls
 * RPSJobQueue with JobBed.await until the job shows as running and later until it is gone. Some
 * tests also check what the job leaves behind: a session folder, one catalog in the native job
 * history, a merge down to retention, or a stopped store. Tests that run several jobs on one node
 * wait for each job to end before submitting the next.
 */
package com.ca.arcflash.rps.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.arcflash.instantvm.InstantVMNode;
import com.ca.arcflash.jni.common.JJobHistoryFilterCol;
import com.ca.arcflash.instantvm.InstantVMSessionInfo;
import com.ca.arcflash.rps.webservice.data.RPSJobInfo;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreOperationElement;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreManager;
import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.rps.webservice.endpoint.IRPSService4D2D;
import com.ca.arcflash.rps.webservice.job.LinuxBackupJobArg;
import com.ca.arcflash.rps.webservice.job.LinuxBaseJobArg;
import com.ca.arcflash.rps.webservice.scheduler.RPSJobQueue;
import com.ca.arcflash.service.jni.CommonNativeInstance;
import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcflash.webservice.data.job.rps.ArJobSubmitArg;
import com.ca.arcflash.webservice.data.job.rps.ArRroxyRegArg;
import com.ca.arcflash.webservice.data.job.rps.ArchiveJobArg;
import com.ca.arcflash.webservice.data.job.rps.BackupJobArg;
import com.ca.arcflash.webservice.data.job.rps.BaseJobArgWithSourceInfo;
import com.ca.arcflash.webservice.data.job.rps.CatalogJobArg;
import com.ca.arcflash.webservice.data.job.rps.CopyJobArg;
import com.ca.arcflash.webservice.data.job.rps.IVMJobArg;
import com.ca.arcflash.webservice.data.job.rps.InstantVMConfig;
import com.ca.arcflash.webservice.data.job.rps.RestoreJobArg;
import com.ca.arcflash.webservice.data.job.rps.VirtualStandbyJobSubmitArg;
import com.ca.arcflash.webservice.data.job.rps.VirtualStandbyProxyRegArg;
import com.ca.arcflash.webservice.data.restore.BackupD2D;

import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs an agent submits through the agent endpoint, run by the stand-in agent. */
public class RPSService4D2DJobsTest {
	private static IRPSService4D2D rps;

	/**
	 * The endpoint is fetched once per class, before any test runs, so every test calls the same
	 * instance.
	 */
	@BeforeClass
	public static void bed() throws Exception {
		rps = JobBed.rps();
	}

	/**
	 * Whether a job of the node of a type (-1: any) is in the running queue; with yes, running
	 * as its agent's monitor says.
	 */
	static Callable<Boolean> running(final String node, final long type, final boolean yes) {
		// Only the first running job that matches the node, and the type when the type is 0 or
		// more, decides the result. With yes set, the result is true only if that job's status is
		// Running. With yes unset, a match gives false and no match gives true. So running(node,
		// -1, false) holds only once no job of the node is left in the queue.
		return new Callable<Boolean>() {
			public Boolean call() {
				for (RPSJobInfo i : RPSJobQueue.getRunningJobs(""))
					if (node.equals(i.getD2duuid()) && (type < 0 || type == i.getJobType()))
						return yes && i.getJobStatus() == RPSJobInfo.RPSJobStatus.Running;
				return !yes;
			}
		};
	}

	/** The job runs (it is in the running queue), then ends as the agent's monitor says. */
	static void runsAndEnds(String node, long type) throws Exception {
		// The end wait only follows a start the first assertion has seen, so a job that never
		// appears fails here instead of passing as already ended.
		assertTrue("job starts", JobBed.await(running(node, type, true)));
		assertTrue("job ends", JobBed.await(running(node, type, false)));
	}

	/**
	 * Each call makes a new random client UUID, so each registration is a distinct proxy on
	 * localhost at the agent port, logged in with the agent's UUID.
	 */
	private static RegisterNodeInfo proxy() {
		RegisterNodeInfo n = new RegisterNodeInfo();
		n.setClientUUID(UUID.randomUUID().toString());
		n.setNodeName("localhost");
		n.setProtocol("http:");
		n.setPort(JobBed.AGENT);
		n.setLoginUUID(JobBed.AGENT_UUID);
		return n;
	}

	/** The node's folder in the data store, as the program's session readers name it. */
	static File folder(String ds, String node) throws Exception {
		// Takes the backup destination the RPS role records for the node on that store and expands
		// it into a full path with the store's settings, so it names the same folder the sessions
		// are written to.
		return new File(RPSCommonUtil.getFullBackupDestinationPath(RPSCommonFunction.getInstance().GetRPSRole()
				.getD2D(ds, node).getBackupDestination(), RPSPolicyManager.getDataStoreSettingInfo(ds)));
	}

	/**
	 * A backup is queued on its data store, followed through the agent's monitors and ends,
	 * leaving one session in the node's folder; the one catalog its plan asks for follows it, and
	 * the node is on the backup list.
	 */
	@Test
	public void backup() throws Exception {
		String plan = JobBed.newPlan(JobBed.dataStore, true), node = JobBed.newNode(plan, false);
		// Job type 0 and job id 7001; the id must show up as "job=7001" in the session file the
		// backup writes.
		BackupJobArg a = JobBed.arg(new BackupJobArg(), node, 0, 7001);
		a.setPolicyUUID(plan);
		assertEquals(0, rps.RPSSubmitBackup(a));
		runsAndEnds(node, 0);
		File dir = folder(JobBed.dataStore, node);
		// The node is new, so this backup is its first session and S0000000001 must be the only
		// entry in its folder.
		assertEquals(Arrays.asList("S0000000001"), Arrays.asList(dir.list()));
		assertTrue(new String(Files.readAllBytes(new File(dir, "S0000000001/session.txt").toPath()), "UTF-8").contains("job=7001"));
		// After the backup, a second job of type 11 for the same node must start and end; the
		// history query below counts this same type.
		runsAndEnds(node, 11);
		// The fixed pause gives the finished job time to reach the native job history before it is
		// counted.
		Thread.sleep(4000);
		JJobHistoryFilterCol catalogs = new JJobHistoryFilterCol();
		catalogs.setAgentId(node);
		catalogs.setJobType(11);
		// The filter limits the history to this node and type 11, and the total must be exactly 1,
		// so a second catalog also fails the test.
		assertEquals("catalogs", 1, CommonNativeInstance.getICommonNative().getJobHistory(0, 0, catalogs).getTotalCount());
		boolean listed = false;
		// The list is matched by hostname, so the string newNode returned must appear as the
		// hostname of some entry.
		for (BackupD2D d : rps.getBackupD2DList())
			listed |= node.equals(d.getHostname());
		assertTrue("A node that backed up here is on the backup list", listed);
	}

	/** The end of a backup whose plan makes no catalog starts the merge of the node's sessions, the backup's among them. */
	@Test
	public void backupEndStartsMerge() throws Exception {
		String ds = JobBed.newDataStore(2), plan = JobBed.newPlan(ds), node = JobBed.newNode(plan, false);
		final File dir = folder(ds, node);
		// For i from 1 to 7 the names run S0000000001 to S0000000007, each with an empty data.bin;
		// mkdirs returns false for a folder that already exists, which fails the assertion.
		for (int i = 1; i <= 7; i++) // as the node's earlier backups left them, with their data; the plan keeps 7
			assertTrue(new File(dir, "S000000000" + i).mkdirs() && new File(dir, "S000000000" + i + "/data.bin").createNewFile());
		BackupJobArg a = JobBed.arg(new BackupJobArg(), node, 0, 7002);
		a.setDataStoreUUID(ds);
		a.setPolicyUUID(plan);
		assertEquals(0, rps.RPSSubmitBackup(a));
		// The backup adds S0000000008, so the folder holds eight sessions, one more than the plan
		// keeps.
		runsAndEnds(node, 0);
		// The merge must bring the count from eight back to seven.
		assertTrue("merged down to the plan's retention count", JobBed.await(new Callable<Boolean>() {
			public Boolean call() {
				return dir.list().length == 7;
			}
		}));
		// Which older session is folded away is not checked; only that the newest session folder,
		// with its session.txt, is still there.
		assertTrue("the backup's session stays", new File(dir, "S0000000008/session.txt").exists());
	}

	/** Restore, copy, archive and catalog jobs run on the agent and end. */
	@Test
	public void agentJobs() throws Exception {
		String node = JobBed.newNode(JobBed.plan, false);
		assertEquals(0, rps.RPSSubmitRestoreJob(JobBed.arg(new RestoreJobArg(), node, 1, 7101)));
		runsAndEnds(node, 1);
		assertEquals(0, rps.RPSSubmitCopyJob(JobBed.arg(new CopyJobArg(), node, 2, 7102)));
		runsAndEnds(node, 2);
		// The archive and catalog arguments are filled by JobBed.arg as a BackupJobArg and then
		// moved field by field into their own classes by copy, so type 14 and id 7103, or type 13
		// and id 7104, carry over.
		assertEquals(0, rps.RPSSubmitArchiveJob(copy(JobBed.arg(new BackupJobArg(), node, 14, 7103), new ArchiveJobArg())));
		runsAndEnds(node, 14);
		assertEquals(0, rps.RPSSubmitCatalog(copy(JobBed.arg(new BackupJobArg(), node, 13, 7104), new CatalogJobArg())));
		runsAndEnds(node, 13);
	}

	/**
	 * Copies the six fields that identify the job (server UUID and name, data store, plan, type
	 * and id) from a into t and returns t. Every other field of t stays as it was constructed.
	 */
	private static <T extends com.ca.arcflash.webservice.data.job.rps.BaseJobArg> T copy(BaseJobArgWithSourceInfo a, T t) {
		t.setD2dServerUUID(a.getD2dServerUUID());
		t.setD2dServerName(a.getD2dServerName());
		t.setDataStoreUUID(a.getDataStoreUUID());
		t.setPolicyUUID(a.getPolicyUUID());
		t.setJobType(a.getJobType());
		t.setJobId(a.getJobId());
		return t;
	}

	/** A BMR job gets an id, may run while its data store runs, and ends on the reported monitor. */
	@Test
	public void bmr() throws Exception {
		String node = JobBed.newNode(JobBed.plan, false);
		// The job id is passed as 0 and the endpoint assigns one; the returned id is written back
		// into a so that canBMRJobRun and the monitor below refer to that job.
		final BackupJobArg a = JobBed.arg(new BackupJobArg(), node, 42, 0);
		long id = rps.RPSSubmitBMRJob(a);
		assertTrue(id > 0);
		a.setJobId(id);
		// Waits until canBMRJobRun gives 0 for the argument; a is final so the anonymous class can
		// read it.
		assertTrue(JobBed.await(new Callable<Boolean>() {
			public Boolean call() {
				return rps.canBMRJobRun(a) == 0;
			}
		}));
		// The monitor carries the same id, type, node and plan as the submitted job and is marked
		// finished, with phase 1 and status 1.
		JobMonitor m = new JobMonitor();
		m.setJobId(id);
		m.setJobType(42);
		m.setJobPhase(1);
		m.setJobStatus(1);
		m.setD2dUuid(node);
		m.setRpsPolicyUUID(JobBed.plan);
		m.setFinished(true);
		rps.reportBMRJobMonitor(m);
		assertTrue(JobBed.await(running(node, 42, false)));
		// Once the job has left the queue, the same argument gets 4 from canBMRJobRun instead of
		// 0.
		assertEquals(4, rps.canBMRJobRun(a));
	}

	/** An instant VM job runs on the agent and ends. */
	@Test
	public void instantVM() throws Exception {
		String node = JobBed.newNode(JobBed.plan, false);
		// One instant VM node whose session is on the shared data store; job id 7201 and type 60
		// are set both in the config and in the job argument.
		InstantVMSessionInfo s = new InstantVMSessionInfo();
		s.setHostname("localhost");
		s.setRpsDatastoreUUID(JobBed.dataStore);
		InstantVMNode n = new InstantVMNode();
		n.setNodeUUID(node);
		n.setNodeHostname("localhost");
		n.setSessionInfo(s);
		InstantVMConfig c = new InstantVMConfig();
		c.setJobID(7201);
		c.setJobType(60);
		c.setIVMJobUUID(UUID.randomUUID().toString());
		c.setInstantVMNodes(Collections.singletonList(n));
		IVMJobArg a = JobBed.arg(new IVMJobArg(), node, 60, 7201);
		a.setInstantVMConfig(c);
		assertEquals(0, rps.RPSSubmitInstantVM(a));
		runsAndEnds(node, 60);
	}

	/** An assured recovery job of a node runs on its registered proxy and ends. */
	@Test
	public void assuredRecovery() throws Exception {
		// One task UUID links the proxy registration to the job submit; setAddOrRemove(true) adds
		// the proxy, and this must succeed before the job is submitted.
		String node = JobBed.newNode(JobBed.plan, false), task = UUID.randomUUID().toString();
		ArRroxyRegArg r = new ArRroxyRegArg();
		r.setD2dNodeUUID(node);
		r.setDataStoreUUID(JobBed.dataStore);
		r.setTaskUUID(task);
		r.setAddOrRemove(true);
		assertTrue(rps.addArProxyToRPS(proxy(), r));
		ArJobSubmitArg a = new ArJobSubmitArg();
		a.setD2dNodeUUID(node);
		a.setDataStoreUUID(JobBed.dataStore);
		a.setTaskUUID(task);
		assertEquals(0, rps.RPSSubmitArJob(a));
		runsAndEnds(node, 62);
	}

	/** Conversion and virtual standby jobs run on their registered proxies and end. */
	@Test
	public void conversionAndVirtualStandby() throws Exception {
		String node = JobBed.newNode(JobBed.plan, false);
		// A proxy is registered as converter for the node on the shared store before the
		// conversion is submitted; the conversion is then followed as type 41.
		assertTrue(rps.addConverterToRPS(proxy(), node, true, JobBed.dataStore));
		assertEquals(0, rps.RPSSubmitConversion(node, JobBed.dataStore));
		runsAndEnds(node, 41);
		String task = UUID.randomUUID().toString();
		VirtualStandbyProxyRegArg r = new VirtualStandbyProxyRegArg();
		r.setD2dNodeUUID(node);
		r.setDataStoreUUID(JobBed.dataStore);
		r.setTaskUUID(task);
		r.setAddOrRemove(true);
		assertTrue(rps.addVirtualStandbyProxyToRPS(proxy(), r));
		VirtualStandbyJobSubmitArg v = new VirtualStandbyJobSubmitArg();
		v.setNodeUUID(node);
		v.setDataStoreUUID(JobBed.dataStore);
		v.setTaskUUID(task);
		assertEquals(0, rps.RPSSubmitVirtualStandbyJob(v));
		// Type -1 matches any job of the node; the conversion was already seen to leave the queue,
		// so the job followed here is the virtual standby.
		runsAndEnds(node, -1);
	}

	/** Linux backups run on the Linux backup server and end, two of one host in a row. */
	@Test
	public void linuxBackup() throws Exception {
		String node = JobBed.newNode(JobBed.plan, true);
		// Ids 7301 and 7302 each get their own job UUID, and the second is submitted only after
		// the first has left the queue.
		for (long id = 7301; id <= 7302; id++) {
			LinuxBackupJobArg a = JobBed.arg(new LinuxBackupJobArg(), node, 0, id);
			// The job targets the Linux backup server through this port.
			a.setLocalD2DPort(JobBed.LINUX);
			a.setJobuuid(UUID.randomUUID().toString());
			assertEquals(0, rps.rpsSubmitLinuxBackupJob(Collections.singletonList(a)));
			runsAndEnds(node, 0);
		}
	}

	/** A Linux assured recovery ends as the Linux backup server ends it, followed by its sync monitor. */
	@Test
	public void linuxAssuredRecovery() throws Exception {
		String node = JobBed.newNode(JobBed.plan, true);
		LinuxBaseJobArg a = JobBed.arg(new LinuxBaseJobArg(), node, 28, 7401);
		a.setLocalD2DPort(JobBed.LINUX);
		a.setJobuuid(UUID.randomUUID().toString());
		assertEquals(0, rps.rpsSubmitLinuxBaseJob(a));
		runsAndEnds(node, 28);
	}

	/** A data store stop cancels the Linux assured recovery running on it (the job would run 60 s), and the store stops. */
	@Test
	public void linuxAssuredRecoveryCancelledByStoreStop() throws Exception {
		final String ds = JobBed.newDataStore(2), plan = JobBed.newPlan(ds), node = JobBed.newNode(plan, true);
		LinuxBaseJobArg a = JobBed.arg(new LinuxBaseJobArg(), node, 28, 7402);
		a.setDataStoreUUID(ds);
		a.setPolicyUUID(plan);
		a.setLocalD2DPort(JobBed.LINUX);
		a.setJobuuid(UUID.randomUUID().toString());
		// The longer job length applies only around submit and start; the finally sets the
		// property back to 2 even when an assertion in the try fails.
		System.setProperty("stubs.job.seconds", "60");
		try {
			assertEquals(0, rps.rpsSubmitLinuxBaseJob(a));
			assertTrue("job starts", JobBed.await(running(node, 28, true)));
		} finally {
			System.setProperty("stubs.job.seconds", "2");
		}
		DataStoreOperationElement op = new DataStoreOperationElement();
		op.setDataStoreUUID(ds);
		// Stopping the store is what ends the job; only the store reaching STOPPED is asserted,
		// not how the job ended.
		RPSDataStoreManager.getInstance().stopDataStore(op);
		assertTrue("store stops", JobBed.await(new Callable<Boolean>() {
			public Boolean call() {
				return RPSDataStoreManager.getInstance().getDataStoreStatus(ds)[0].getDataStoreStatus().getOverallStatus()
						== DataStoreRunningState.STOPPED.getValue();
			}
		}));
	}
}
