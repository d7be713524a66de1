/*
 * Starts RPSContextListener with a proxy ServletContext over a prepared home folder and checks
 * what the start brought up, then checks that the stop shuts it down. Before the start, it copies
 * logging, message and email template files into the configuration folder and adds a data store
 * and a plan file with a merge window. It registers a node and leaves one queued job file on disk.
 * After contextInitialized, it checks the log, the Quartz jobs, the pending job thread, the status
 * monitor thread and the activity log. After contextDestroyed, it checks that the schedulers and
 * the thread pool are shut down and the monitor thread is gone.
 */
package com.ca.arcflash.rps.webservice.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.arcflash.rps.RPSTestHome;
import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreManager;
import com.ca.arcflash.rps.webservice.job.RPSPendingJobThread;
import com.ca.arcflash.rps.webservice.scheduler.RPSJobContext;
import com.ca.arcflash.rps.webservice.service.RPSBaseJobService;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.webservice.data.activitylog.ActivityLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.xml.bind.JAXB;

import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * The start joins its parts over an install folder laid out as bin/start-rps.sh lays it out,
 * without the servlet container; the stop tears them down. Runs in its own JVM (see pom.xml).
 */
public class RPSContextListenerTest {

	@Test
	public void startJoinsItsPartsAndStopTearsThemDown() throws Exception {
		File home = RPSTestHome.init();
		// inst is the install source folder in the project. conf is the configuration folder under
		// home, and the copies below are written there.
		String inst = "src/main/install/Configuration/", conf = home.getPath() + "/\\Configuration\\";
		Files.copy(Paths.get(inst + "log4j-rpswebservice.properties"), Paths.get(conf + "log4j-rpswebservice.properties"));
		new File(conf).mkdirs();
		Files.copy(Paths.get(inst + "messages.properties"), Paths.get(conf + "/messages.properties"));
		new File(conf + "EmailTemplates\\").mkdirs();
		// Every template keeps its own file name in the copied folder.
		for (File t : new File(inst + "EmailTemplates").listFiles())
			Files.copy(t.toPath(), Paths.get(conf + "EmailTemplates\\/" + t.getName()));

		// a running data store with a node whose plan merges on Sundays 01:00-02:00
		String id = UUID.randomUUID().toString(), ds = UUID.randomUUID().toString();
		// The store is read from XML with room for 4 nodes and a store path under home, named by a
		// fresh UUID.
		DataStoreSettingInfo store = JAXB.unmarshal(new StringReader("<ds><datastore_name>" + ds + "</datastore_name><displayName>store-"
				+ id + "</displayName><maxNodeCount>4</maxNodeCount><dsCommSetting><storePath>" + new File(home, ds).getPath()
				+ "</storePath></dsCommSetting></ds>"), DataStoreSettingInfo.class);
		RPSDataStoreManager.getInstance().addDataStoreInstance(store);
		File plans = new File(RPSConfiguration.getPolicyPath());
		plans.mkdirs();
		// The plan file uses the same id for id and planUUID, keeps 3 recovery points and has one
		// merge item from 01:00 to 02:00. The listener must find it in the policy path at start.
		write(new File(plans, id + ".xml"), "<rpsPolicy><id>" + id + "</id><name>plan-" + id + "</name><planUUID>" + id
				+ "</planUUID><rpsSettings><rpsBasicSettings/><rpsDataStoreSettings><dataStoreName>" + ds
				+ "</dataStoreName></rpsDataStoreSettings><rpsRetentionSettings><retentionCount>3</retentionCount>"
				+ "</rpsRetentionSettings></rpsSettings><advanceSchedule><dailyScheduleDetailItems><dayofWeek>1</dayofWeek>"
				+ "<mergeDetailItems><startTime><hour>1</hour><minute>0</minute></startTime><endTime><hour>2</hour><minute>0"
				+ "</minute></endTime></mergeDetailItems></dailyScheduleDetailItems></advanceSchedule></rpsPolicy>");
		RegisterNodeInfo node = new RegisterNodeInfo();
		node.setClientUUID(UUID.randomUUID().toString());
		node.setNodeName("node-" + id);
		node.setPolicyUUID(id);
		node.setBackupDestination(node.getNodeName());
		node.setProtocol("http:");
		node.setLoginUUID(UUID.randomUUID().toString());
		node.setPort(8014);
		// The node is registered to the plan before the start, so the queued job belongs to a
		// known node.
		assertEquals(0, RPSCommonFunction.getInstance().GetRPSRole().registerD2D(node));

		// the node's file copy job left waiting in the queue on disk (where the start reads it)
		RPSJobContext job = new RPSJobContext();
		job.setJobType(8);
		job.setDataStoreID(ds);
		job.setDataStoreName(store.getDisplayName());
		job.setD2duuid(node.getClientUUID());
		job.setD2dServerName(node.getNodeName());
		job.setPolicyID(id);
		job.setJobIdentity(id);
		// Waiting jobs live in a folder per data store id. The file name id_8.xml joins the job
		// identity and the job type.
		File waiting = new File(home, "\\JobQueue\\WaitingJobs\\/" + job.getDataStoreID());
		waiting.mkdirs();
		JAXB.marshal(job, new File(waiting, id + "_8.xml"));

		RPSContextListener listener = new RPSContextListener();
		// Every call on this proxy context returns null, so the listener runs without a servlet
		// container.
		ServletContextEvent event = new ServletContextEvent((ServletContext) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { ServletContext.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						return null;
					}
				}));
		listener.contextInitialized(event);
		// The schedulers are captured right after the start, so the very same instances can be
		// checked after the stop.
		List<Scheduler> schedulers = new ArrayList<Scheduler>(new StdSchedulerFactory().getAllSchedulers());
		try {
			String log = new String(Files.readAllBytes(new File(home, "Logs/RPSWebService.log").toPath()), "UTF-8");
			// The whole log is the failure message, which shows what the start did write if either
			// line is missing.
			assertTrue(log, log.contains("Data sync service initialize finished.") && log.contains("Resume rps jobs"));
			assertTrue("plan's merge scheduled", scheduled(schedulers, id));
			assertTrue(RPSPendingJobThread.getInstance().isAlive());
			assertTrue(threadRunning("RPSDataStoreStatusMonitor"));
			// the resumed job runs through the queue: with the store still starting it is not run, once
			// running it finds no session; either way the activity log has the message text
			String starting = "so the File Copy job for node " + node.getNodeName() + " did not run.";
			// Polls every 200 ms for up to 20 seconds, or about 100 tries, for either activity log
			// message.
			long end = System.currentTimeMillis() + 20000;
			while (!logged(starting) && !logged("File copy skipped: no session needs copying.") && System.currentTimeMillis() < end)
				Thread.sleep(200);
			assertTrue(logged(starting) || logged("File copy skipped: no session needs copying."));
		} finally {
			// Runs in finally so the started threads and schedulers are torn down even when an
			// assertion inside fails.
			listener.contextDestroyed(event);
		}
		// The list must not be empty, or the loop below would pass without checking anything.
		assertFalse(schedulers.isEmpty());
		for (Scheduler s : schedulers)
			assertTrue(s.getSchedulerName(), s.isShutdown());
		assertTrue(RPSCommonService.getInstance().getThreadPool().isShutdown());
		assertFalse(threadRunning("RPSDataStoreStatusMonitor"));
	}

	/**
	 * Writes the string as UTF-8, replacing any existing file.
	 */
	private static void write(File f, String s) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(s.getBytes("UTF-8"));
		out.close();
	}

	/**
	 * A plan counts as scheduled when any job in any group of any scheduler has the plan id under
	 * RPS_POLICY_ID in its data map.
	 */
	private static boolean scheduled(List<Scheduler> schedulers, String planId) throws Exception {
		for (Scheduler s : schedulers)
			for (JobKey k : s.getJobKeys(GroupMatcher.<JobKey>anyGroup()))
				if (planId.equals(s.getJobDetail(k).getJobDataMap().get(RPSBaseJobService.RPS_POLICY_ID)))
					return true;
		return false;
	}

	/**
	 * Matches with endsWith because the stored message has text before the part the test knows;
	 * only the logs returned for (0, 1000) are searched.
	 */
	private static boolean logged(String message) {
		for (ActivityLog l : RPSCommonService.getInstance().getActivityLogs(0, 1000).getLogs())
			if (l.getMessage().endsWith(message))
				return true;
		return false;
	}

	/**
	 * A thread counts as running when a frame in its current stack trace has a class name ending
	 * in the given name.
	 */
	private static boolean threadRunning(String runnable) {
		for (StackTraceElement[] st : Thread.getAllStackTraces().values())
			for (StackTraceElement e : st)
				if (e.getClassName().endsWith(runnable))
					return true;
		return false;
	}
}
