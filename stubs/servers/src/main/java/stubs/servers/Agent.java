package stubs.servers;

import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.webservice.endpoint.IRPSService4D2D;
import com.ca.arcflash.webservice.IAssuredRecoveryService;
import com.ca.arcflash.webservice.IFlashService_R16_5;
import com.ca.arcflash.webservice.IInstantVMService;
import com.ca.arcflash.webservice.IVirtualStandbyService;
import com.ca.arcflash.webservice.data.backup.RpsPolicy4D2D;
import com.ca.arcflash.webservice.data.job.rps.ArJobArg;
import com.ca.arcflash.webservice.data.job.rps.ArchiveJobArg;
import com.ca.arcflash.webservice.data.job.rps.BackupJobArg;
import com.ca.arcflash.webservice.data.job.rps.BaseJobArg;
import com.ca.arcflash.webservice.data.job.rps.CatalogJobArg;
import com.ca.arcflash.webservice.data.job.rps.ConversionJobArg;
import com.ca.arcflash.webservice.data.job.rps.CopyJobArg;
import com.ca.arcflash.webservice.data.job.rps.IVMJobArg;
import com.ca.arcflash.webservice.data.job.rps.InstantVMConfig;
import com.ca.arcflash.webservice.data.job.rps.JobDependencySource;
import com.ca.arcflash.webservice.data.job.rps.RestoreJobArg;
import com.ca.arcflash.webservice.data.restore.BackupD2D;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jws.WebService;
import javax.xml.bind.JAXB;

/**
 * Stands in for the agent's web services at
 * {@code http://<host>:<port>/WebServiceImpl/services/<name>}: FlashServiceImpl
 * (IFlashService_R16_5), IAssuredRecoveryService, IInstantVMService and IVirtualStandbyService.
 * Each logs a session in by the agent's login UUID (stubs.agent.uuid); the jobs the program asks
 * for run as {@link Jobs}. A finished backup leaves its session in the node's folder of its plan's
 * data store (see {@link #session}) and, with catalog enabled, a regular catalog job script for
 * it, which the program fetches and deletes; a failed one leaves neither.
 */
public final class Agent {
	static final String WHO = "agent";
	static final long CONVERSION = 41, AR = 62;
	/** the program's virtual standby job keeps the job type it is created with, 0 */
	static final long VSB = 0;
	/** catalog job scripts by file name: {node UUID, content} */
	static final Map<String, String[]> SCRIPTS = new ConcurrentHashMap<String, String[]>();
	/** the plans the RPS sent by updatePolicy */
	static final List<RpsPolicy4D2D> PLANS = new CopyOnWriteArrayList<RpsPolicy4D2D>();

	static int validate(Login l, String uuid) {
		return l.login(uuid != null && uuid.equalsIgnoreCase(Login.prop("agent.uuid", "agent-login-uuid")), "login UUID");
	}

	static Jobs.Job job(BaseJobArg a, long id, long type, String uuid) {
		Jobs.Job j = new Jobs.Job();
		j.id = id;
		j.type = type;
		j.uuid = uuid;
		if (a != null) {
			j.node = a.getD2dServerUUID();
			j.nodeName = a.getD2dServerName();
			j.policy = a.getPolicyUUID();
			j.dataStore = a.getDataStoreUUID();
		}
		return j;
	}

	/**
	 * Writes the backup's session where the RPS reads it, in the node's folder of its plan's data
	 * store (the store path from getRPSPolicy4D2D joined, as RPSCommonUtil.getFullBackupDestinationPath
	 * does, to the node's backup destination from getRegistedNode4AssuredRecovery): the folder
	 * {@code S<next number, 10 digits>} holding session.txt (time, status 1, period flag, job,
	 * method) and data.bin (the data: here the job argument as XML).
	 * @return {node folder, session number}
	 */
	static String[] session(BackupJobArg a, Jobs.Job j) {
		IRPSService4D2D rps = Jobs.rps();
		RpsPolicy4D2D p = rps.getRPSPolicy4D2D(a.getPolicyUUID(), true);
		if (p == null || p.getStorePath() == null)
			throw new IllegalStateException("no data store for plan " + a.getPolicyUUID());
		List<BackupD2D> nodes = rps.getRegistedNode4AssuredRecovery(p.getDataStoreName());
		BackupD2D node = null;
		for (BackupD2D n : nodes == null ? new ArrayList<BackupD2D>() : nodes)
			if (n.getClientUUID() != null && n.getClientUUID().equalsIgnoreCase(j.node))
				node = n;
		if (node == null)
			throw new IllegalStateException("node " + j.node + " not registered to data store " + p.getDataStoreName());
		File dir = new File(RPSCommonUtil.appendHostNameToDestination(p.getStorePath(), node.getFullBackupDestination()));
		long last = 0;
		String[] names = dir.list();
		for (String n : names == null ? new String[0] : names)
			if (n.matches("S\\d{10}"))
				last = Math.max(last, Long.parseLong(n.substring(1)));
		File s = new File(dir, String.format("S%010d", last + 1));
		StringWriter data = new StringWriter();
		JAXB.marshal(a, data);
		try {
			if (!s.mkdirs())
				throw new IOException("cannot make " + s);
			Files.write(new File(s, "data.bin").toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
			Files.write(new File(s, "session.txt").toPath(), ("time=" + j.start + "\nstatus=1\nperiod=" + a.getPeriodRetentionFlag()
					+ "\njob=" + j.id + "\nmethod=" + j.method + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Login.log(WHO, "backup job " + j.id + " of node " + j.node + " left session " + s);
		return new String[] { dir.getPath(), String.valueOf(last + 1) };
	}

	static long run(BaseJobArg a, long end) {
		return run(job(a, a.getJobId(), a.getJobType(), null), a.getErrorCode() != 0 ? Jobs.FAILED : end);
	}

	static long run(Jobs.Job j, long end) {
		return Jobs.start(j, end, WHO);
	}

	@WebService(endpointInterface = "com.ca.arcflash.webservice.IFlashService_R16_5", serviceName = "FlashServiceImpl")
	public static class Flash extends Login implements IFlashService_R16_5 {
		public int validateUserByUUID(String uuid) {
			return validate(this, uuid);
		}

		public long backupNow(final BackupJobArg a) {
			check();
			final Jobs.Job j = job(a, a.getJobId(), a.getJobType(), null);
			j.method = a.getJobMethod();
			j.onEnd = new Runnable() {
				public void run() {
					String[] s = session(a, j);
					if (!a.isEnableCatalog())
						return;
					String text = "node=" + j.node + "\npolicy=" + j.policy + "\ndataStore=" + j.dataStore + "\nbackupJob=" + j.id
							+ "\nmethod=" + j.method + "\nsession=" + s[1] + "\ndestination=" + s[0] + "\n";
					SCRIPTS.put("catalog.cfg\\T-" + Long.toHexString(j.id).toUpperCase() + ".tmp", new String[] { j.node,
							Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) });
				}
			};
			return run(j, a.getErrorCode() != 0 ? Jobs.FAILED : Jobs.BACKUP_FINISHED);
		}

		public long restoreNow(RestoreJobArg a) {
			check();
			return run(a, Jobs.FINISHED);
		}

		public long copyNow(CopyJobArg a) {
			check();
			return run(a, Jobs.FINISHED);
		}

		public long archiveNow(ArchiveJobArg a) {
			check();
			return run(a, Jobs.FINISHED);
		}

		public long submitArchiveDeleteJob(ArchiveJobArg a) {
			check();
			return run(a, Jobs.FINISHED);
		}

		public long runCatalogNow(CatalogJobArg a) {
			check();
			return run(a, Jobs.FINISHED);
		}

		public void submitCatalogDependenceJob(CatalogJobArg a) {
			check();
			Login.log(WHO, "catalog dependence job of node " + a.getD2dServerUUID() + " after catalog job " + a.getJobId()
					+ " (session " + a.getSessNum() + ") taken");
		}

		/** a merge may run when the node has no running job and no catalog script waiting */
		public boolean canRunMergeAfterJobDone(String[] dependencies, JobDependencySource s) {
			check();
			String node = s == null ? null : s.getClientUUID();
			if (Jobs.busy(node))
				return false;
			for (String[] v : SCRIPTS.values())
				if (v[0] != null && v[0].equalsIgnoreCase(node))
					return false;
			return true;
		}

		public int cancelJob4Reason(long jobId, int reason, String vmInstanceUUID) {
			check();
			Jobs.Job j = Jobs.find(jobId);
			return j != null && Jobs.finish(j, Jobs.CANCELED) ? 0 : 1;
		}

		public void cancelAllJobs4Reason(String nodeUUID, int reason) {
			check();
			Login.log(WHO, Jobs.cancel(nodeUUID, null, -1) + " job(s) of node " + nodeUUID + " cancelled, reason " + reason);
		}

		public long convertNow(ConversionJobArg a) {
			check();
			Jobs.Job j = job(null, a.getJobID(), CONVERSION, a.getJobUUID());
			j.node = a.getD2duuid();
			j.nodeName = a.getD2dServerName();
			return run(j, Jobs.FINISHED);
		}

		public long cancelReplication(String nodeUUID) {
			check();
			return Jobs.cancel(nodeUUID, null, CONVERSION) > 0 ? 0 : 1;
		}

		public long createSessionBitmap(String nodeUUID) {
			check();
			Login.log(WHO, "session bitmap of node " + nodeUUID + " created");
			return 0;
		}

		public List<String> getRegularCatalogJobScriptFiles(String rpsName, String rpsUUID, String nodeUUID) {
			check();
			List<String> files = new ArrayList<String>();
			for (Map.Entry<String, String[]> e : SCRIPTS.entrySet())
				if (e.getValue()[0] != null && e.getValue()[0].equalsIgnoreCase(nodeUUID))
					files.add(e.getKey());
			return files;
		}

		public String getRegularCatalogJobScript(String fileName) {
			check();
			String[] v = SCRIPTS.get(fileName);
			return v == null ? null : v[1];
		}

		public void deleteRegularCatalogJobScript(String fileName) {
			check();
			SCRIPTS.remove(fileName);
		}

		public void updatePolicy(RpsPolicy4D2D p, String vmInstanceUUID) {
			check();
			PLANS.add(p);
			Login.log(WHO, "plan " + p.getPolicyUUID() + " (" + p.getPolicyName() + ") updated"
					+ (vmInstanceUUID == null ? "" : " for VM " + vmInstanceUUID));
		}
	}

	@WebService(endpointInterface = "com.ca.arcflash.webservice.IAssuredRecoveryService", serviceName = "IAssuredRecoveryService")
	public static class Ar extends Login implements IAssuredRecoveryService {
		public int validateUserByUUID(String uuid) {
			return validate(this, uuid);
		}

		/** this agent keeps no time ranges, so every time is in range */
		public boolean isArJobInTimeRange(ArJobArg a) {
			check();
			return true;
		}

		public long launchArJob(ArJobArg a) {
			check();
			Jobs.Job j = job(null, a.getJobID(), AR, a.getJobUUID());
			j.node = a.getD2dServerUUID();
			j.nodeName = a.getD2dServerName();
			j.dataStore = a.getDataStoreUUID();
			return run(j, Jobs.FINISHED);
		}

		public long cancelArJob(String jobUUID, int reason) {
			check();
			return Jobs.cancel(null, jobUUID, -1) > 0 ? 0 : 1;
		}
	}

	@WebService(endpointInterface = "com.ca.arcflash.webservice.IInstantVMService", serviceName = "IInstantVMService")
	public static class Ivm extends Login implements IInstantVMService {
		public int validateUserByUUID(String uuid) {
			return validate(this, uuid);
		}

		public long startInstantVMFromRPS(IVMJobArg a) {
			check();
			InstantVMConfig c = a.getInstantVMConfig();
			return run(job(a, c.getJobID(), c.getJobType(), c.getIVMJobUUID()), Jobs.FINISHED);
		}

		public void stopInstantVM(String ivmJobUUID, boolean deleteVM) {
			check();
			Login.log(WHO, "instant VM " + ivmJobUUID + " stopped: " + Jobs.cancel(null, ivmJobUUID, -1));
		}
	}

	@WebService(endpointInterface = "com.ca.arcflash.webservice.IVirtualStandbyService", serviceName = "IVirtualStandbyService")
	public static class Vsb extends Login implements IVirtualStandbyService {
		public int validateUserByUUID(String uuid) {
			return validate(this, uuid);
		}

		/** this proxy keeps no time ranges, so every time is in range */
		public boolean isVirtualStandbyJobInTimeRange(ConversionJobArg a) {
			check();
			return true;
		}

		public long launchVirtualStandbyJob(ConversionJobArg a) {
			check();
			Jobs.Job j = job(null, a.getJobID(), VSB, a.getJobUUID());
			j.node = a.getD2duuid();
			j.nodeName = a.getD2dServerName();
			return run(j, Jobs.FINISHED);
		}
	}
}
