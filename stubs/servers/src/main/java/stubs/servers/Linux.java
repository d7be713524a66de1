package stubs.servers;

import com.ca.arcflash.rps.webservice.job.LinuxBaseJobArg;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcserve.linuximaging.webservice.ILinuximagingService;
import com.ca.arcserve.linuximaging.webservice.data.JobStatus;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncJobMonitor;

import java.io.StringReader;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.jws.WebService;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.ws.WebServiceException;

/**
 * Stands in for the Linux backup server's web service
 * ({@code http://<host>:<port>/WebServiceImpl/services/LinuximagingService}). A session logs in
 * with the account stubs.linux.user / stubs.linux.password, which answers the server's login key
 * (stubs.linux.uuid), or with that key (the program tries a key it may not have first, so a wrong
 * key answers a code, not a fault). Jobs sent as the program's job argument XML run as
 * {@link Jobs} and report Linux job monitors; assured recovery jobs run as {@link Jobs} too, but
 * are followed by their sync monitor (running, then ended with their status), not reported.
 */
@WebService(endpointInterface = "com.ca.arcserve.linuximaging.webservice.ILinuximagingService", serviceName = "LinuximagingService")
public class Linux extends Login implements ILinuximagingService {
	static final String WHO = "linux";
	static final long LINUX_AR = 28;
	/** the assured recovery jobs by UUID, kept after their end */
	static final Map<String, Jobs.Job> AR_JOBS = new ConcurrentHashMap<String, Jobs.Job>();

	static String key() {
		return prop("linux.uuid", "linux-login-uuid");
	}

	public String validateUser(String user, String password) {
		login(prop("linux.user", "root").equals(user) && prop("linux.password", "linux").equals(password), "account");
		return key();
	}

	/** A wrong key leaves the session logged out and answers Common_LoginFailed (no fault). */
	public int validateByKey(String key) {
		return key().equalsIgnoreCase(String.valueOf(key)) ? login(true, null)
				: Integer.parseInt(FlashServiceErrorCode.Common_LoginFailed);
	}

	public long runJobForRps(String xml) {
		check();
		LinuxBaseJobArg a;
		try {
			a = (LinuxBaseJobArg) JAXBContext.newInstance(LinuxBaseJobArg.class).createUnmarshaller()
					.unmarshal(new StringReader(xml));
		} catch (JAXBException e) {
			throw new WebServiceException("Invalid job argument", e);
		}
		Jobs.Job j = Agent.job(a, a.getJobId(), a.getJobType(), a.getJobuuid());
		j.linux = true;
		return Jobs.start(j, a.getErrorCode() != 0 ? Jobs.FAILED : Jobs.FINISHED, WHO);
	}

	public int cancelJobForRps(String jobUUID, int reason) {
		check();
		return Jobs.cancel(null, jobUUID, -1) > 0 ? 0 : 1;
	}

	public JobStatus[] getRunningJobStatusList() {
		check();
		int n = 0;
		for (Jobs.Job j : Jobs.JOBS.values())
			if (j.linux)
				n++;
		JobStatus[] r = new JobStatus[n];
		for (int i = 0; i < n; i++)
			r[i] = new JobStatus();
		return r;
	}

	public void prepareArJob(String rpsServerName, String dataStoreUUID, String nodeName) {
		check();
		log(WHO, "assured recovery of " + nodeName + " on data store " + dataStoreUUID + " prepared");
	}

	/** The job is known by the node's name only, so it is followed by its sync monitor. */
	public String launchRpsArJob(String rpsServerName, String dataStoreUUID, String nodeName, String jobUUID) {
		check();
		Jobs.Job j = new Jobs.Job();
		j.type = LINUX_AR;
		j.linux = true;
		j.nodeName = nodeName;
		j.dataStore = dataStoreUUID;
		j.uuid = jobUUID == null ? UUID.randomUUID().toString() : jobUUID;
		AR_JOBS.put(j.uuid, j);
		Jobs.start(j, Jobs.FINISHED, WHO);
		return j.uuid;
	}

	/** The assured recovery job's monitor, running or ended (with its end status); null for a job it never ran. */
	public SyncJobMonitor getSyncJobMonitor(String jobUUID) {
		check();
		Jobs.Job j = jobUUID == null ? null : AR_JOBS.get(jobUUID);
		if (j == null)
			return null;
		SyncJobMonitor m = new SyncJobMonitor();
		m.setJobId(j.id);
		m.setJobStatus(j.status);
		m.setFinished(j.status != Jobs.RUNNING);
		return m;
	}
}
