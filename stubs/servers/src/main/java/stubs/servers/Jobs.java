package stubs.servers;

import com.ca.arcflash.listener.service.event.FlashEvent;
import com.ca.arcflash.listener.service.event.JobEvent;
import com.ca.arcflash.listener.service.event.JobEventArg;
import com.ca.arcflash.rps.webservice.endpoint.IRPSService4D2D;
import com.ca.arcflash.webservice.WebServiceFactory;
import com.ca.arcflash.webservice.data.FlashJobMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in support for the agent's and the Linux backup server's jobs: a job the program asks them
 * to run, reported back as the program's job monitors through its agent endpoint
 * (IRPSService4D2D.handleJobEvent, source D2D, keyed by the node's UUID): one running monitor
 * soon after the start, a finished one after stubs.job.seconds (default 3), or a cancelled one
 * (status 2) when the program cancels it. A job's end work (onEnd) runs unless it failed or was
 * cancelled; if that work fails, the job ends failed. The endpoint is stubs.rps.url; with
 * stubs.rps.uuid set the session logs in with checkUserByUUID first.
 */
final class Jobs {
	static final long RUNNING = 0, FINISHED = 1, CANCELED = 2, FAILED = 3;
	/** the end status the program's dependents wait for after a backup */
	static final long BACKUP_FINISHED = 10;

	static final class Job {
		long id, type, status = RUNNING, start = System.currentTimeMillis(), end;
		int method;
		String node, nodeName, policy, dataStore, uuid, vm;
		boolean linux;
		Runnable onEnd;
	}

	static final Map<String, Job> JOBS = new ConcurrentHashMap<String, Job>();
	private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() % 100000 * 10);
	private static final ScheduledExecutorService TIMER = Executors.newScheduledThreadPool(2);
	private static IRPSService4D2D rps;

	static long newId() {
		return IDS.incrementAndGet();
	}

	/** Starts the job; it ends with status end unless cancelled first. @return 0 (launched) */
	static long start(final Job j, final long end, String who) {
		if (j.id <= 0)
			j.id = newId();
		j.end = end;
		JOBS.put(key(j), j);
		Login.log(who, "job " + j.id + " type " + j.type + " for node " + j.node + " (" + j.nodeName + ") started");
		TIMER.schedule(new Runnable() {
			public void run() {
				if (j.status == RUNNING)
					push(j);
			}
		}, 500, TimeUnit.MILLISECONDS);
		TIMER.schedule(new Runnable() {
			public void run() {
				finish(j, end);
			}
		}, Long.getLong("stubs.job.seconds", 3) * 1000, TimeUnit.MILLISECONDS);
		return 0;
	}

	static synchronized boolean finish(Job j, long status) {
		if (j.status != RUNNING)
			return false;
		j.status = status;
		JOBS.remove(key(j));
		Login.log(j.linux ? "linux" : "agent", "job " + j.id + " type " + j.type + " ended, status " + status);
		if (j.onEnd != null && status != CANCELED && status != FAILED)
			try {
				j.onEnd.run();
			} catch (RuntimeException ex) {
				j.status = FAILED;
				rps = null;
				Login.log("agent", "job " + j.id + " failed at its end: " + ex);
			}
		push(j);
		return true;
	}

	/** Cancels the running job with this UUID, or else the node's jobs of this type (-1: any). @return how many */
	static int cancel(String node, String uuid, long type) {
		int n = 0;
		for (Job j : new ArrayList<Job>(JOBS.values()))
			if (uuid != null ? uuid.equalsIgnoreCase(j.uuid)
					: node != null && node.equalsIgnoreCase(j.node) && (type < 0 || type == j.type))
				if (finish(j, CANCELED))
					n++;
		return n;
	}

	/** whether the node has a running job */
	static boolean busy(String node) {
		for (Job j : JOBS.values())
			if (node != null && node.equalsIgnoreCase(j.node))
				return true;
		return false;
	}

	static Job find(long id) {
		for (Job j : JOBS.values())
			if (j.id == id)
				return j;
		return null;
	}

	private static String key(Job j) {
		return j.uuid != null ? j.uuid : j.node + ":" + j.type + ":" + j.id;
	}

	private static void push(Job j) {
		if (j.node == null)
			return;
		FlashJobMonitor m = new FlashJobMonitor();
		m.setJobId(j.id);
		m.setJobType(j.type);
		m.setJobPhase(1);
		m.setJobStatus(j.status);
		m.setJobMethod(j.method);
		m.setStartTime(j.start);
		m.setElapsedTime(System.currentTimeMillis() - j.start);
		m.setD2dServerName(j.nodeName);
		m.setD2dUuid(j.node);
		m.setDataStoreUUID(j.dataStore);
		m.setRpsPolicyUUID(j.policy);
		m.setJobUUID(j.uuid);
		m.setVmInstanceUUID(j.vm);
		m.setLinuxNode(j.linux);
		m.setFinished(j.status != RUNNING);
		JobEvent e = new JobEvent(FlashEvent.Source.D2D, j.node);
		List<JobEventArg> list = e.getJobMonitors();
		list.add(new JobEventArg(m, j.vm, j.policy));
		try {
			int r = rps().handleJobEvent(e);
			Login.log(j.linux ? "linux" : "agent", "monitor of job " + j.id + " (status " + j.status + ", finished "
					+ m.isFinished() + ") sent, answer " + r);
		} catch (RuntimeException ex) {
			rps = null;
			Login.log("agent", "failed to send the monitor of job " + j.id + ": " + ex);
		}
	}

	static synchronized IRPSService4D2D rps() {
		if (rps == null) {
			IRPSService4D2D p = WebServiceFactory.createPort(IRPSService4D2D.class,
					Login.prop("rps.url", "http://localhost:8014/WebServiceImpl/services/RPSService4D2D"), 0, 0);
			String uuid = Login.prop("rps.uuid", null);
			if (uuid != null)
				p.checkUserByUUID(uuid);
			rps = p;
		}
		return rps;
	}
}
