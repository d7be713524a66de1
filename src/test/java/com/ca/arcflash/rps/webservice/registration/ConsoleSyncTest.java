/*
 * Checks that a registered RPS server pushes its version notice, data store status changes,
 * activity log entries and job history rows to the console. Each sync path is triggered directly,
 * and the messages collected by StandIns are then polled. Both tests read the same collected list,
 * and nothing clears it between them. So each test tags its entries with random UUIDs or a
 * nanoTime job id and matches on those, never on a total message count. The restart test counts
 * how often its pre-restart entries arrive and expects exactly one of each.
 */
package com.ca.arcflash.rps.webservice.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ca.arcflash.listener.service.event.ActivityLogEvent;
import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.listener.service.event.DatastoreStatusChangeEvent;
import com.ca.arcflash.listener.service.event.FlashEvent;
import com.ca.arcflash.listener.service.event.JobHistoryEvent;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.service.common.JobHistorySyncher;
import com.ca.arcflash.service.jni.CommonNativeInstance;
import com.ca.arcflash.rps.StandIns;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreManager;
import com.ca.arcflash.rps.webservice.edge.sync.RpsSynchronization;
import com.ca.arcflash.rps.webservice.edge.sync.RpsVersionSyncTask;
import com.ca.arcflash.rps.webservice.util.RPSActivityLogUtil;
import com.ca.arcflash.service.common.ActivityLogSyncher;
import com.ca.arcflash.webservice.data.activitylog.ActivityLog;
import com.ca.arcflash.webservice.edge.data.notify.NotifyMessage;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFaultBean;
import com.ca.arcflash.common.MessageIDEnum;

public class ConsoleSyncTest {
	@BeforeClass
	public static void init() throws Exception {
		// Runs once for the whole class before either test, so both tests see the same
		// registration and the same growing list of received messages.
		StandIns.register();
	}

	/**
	 * Predicate over one collected message; await takes it as a lambda target.
	 */
	interface Match {
		boolean is(Object o);
	}

	/**
	 * Polls StandIns.received() up to 100 times with a 100 ms sleep between rounds, so it gives up
	 * after about 10 seconds and returns null. Callers turn that null into an assertNotNull
	 * failure with a message. The first match in list order wins, so a loose predicate could
	 * return a message left by the other test.
	 */
	static Object await(Match m) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Object o : StandIns.received())
				if (m.is(o))
					return o;
			Thread.sleep(100);
		}
		return null;
	}

	/** Registered, the server sends its version, data store notices and new activity log entries and job
	 * history records to the console. */
	@Test
	public void registeredServerReportsToConsole() throws Exception {
		// The registration info carries the console's UUID, and getRegStatus gives 1 for that
		// console and 2 for an id that was never registered.
		RPSRegInfo reg = RPSRegistration.getInstance().getRPSRegInfo();
		assertEquals(StandIns.CONSOLE_UUID, reg.getRpsAppUUID());
		assertEquals(1, RPSRegistration.getInstance().getRegStatus(StandIns.CONSOLE_UUID));
		assertEquals(2, RPSRegistration.getInstance().getRegStatus("other-console"));

		// Version sync delivers its notice asynchronously, hence the await on a NotifyMessage
		// whose productName parameter is "rps".
		new RpsSynchronization(new RpsVersionSyncTask()).startSynchronize();
		NotifyMessage version = (NotifyMessage) await(o -> o instanceof NotifyMessage
				&& "rps".equals(((NotifyMessage) o).getParameter("productName")));
		assertNotNull("no version notice", version);
		assertEquals(RPSConfiguration.getRPSNodeID(), version.getParameter("uuid"));

		// A random data store id ensures the matched notice comes from this report and not from
		// any other status change.
		final String ds = UUID.randomUUID().toString();
		RPSDataStoreManager.getInstance().reportDataStoreStatus(ds, DataStoreRunningState.STOPPED, new EdgeServiceFaultBean());
		DatastoreStatusChangeEvent notice = (DatastoreStatusChangeEvent) await(o -> o instanceof DatastoreStatusChangeEvent
				&& ds.equals(((DatastoreStatusChangeEvent) o).getArg().getDatastoreUuid()));
		assertNotNull("no data store notice", notice);
		assertEquals(DataStoreRunningState.STOPPED, notice.getArg().getState());

		// Two entries with distinct random texts are written around separate syncs, and only the
		// second is awaited. This shows that a sync after an earlier one still sends what was
		// added since.
		final String old = "old " + UUID.randomUUID(), fresh = "new " + UUID.randomUUID();
		RPSActivityLogUtil.writeInfoALog(0, MessageIDEnum.MsgID_datastorestartbegin, old);
		ActivityLogSyncher.getInstance().sync(null);
		RPSActivityLogUtil.writeInfoALog(0, MessageIDEnum.MsgID_datastorestartbegin, fresh);
		ActivityLogSyncher.getInstance().sync(null);
		ActivityLogEvent logs = (ActivityLogEvent) await(o -> o instanceof ActivityLogEvent && has((ActivityLogEvent) o, fresh));
		assertNotNull("new activity log entry not synced", logs);
		assertEquals(RPSConfiguration.getRPSNodeID(), logs.getServerUuid());

		JobHistorySyncher history = new JobHistorySyncher(RPSConfiguration.getRPSNodeID(), FlashEvent.Source.RPS,
				CommonNativeInstance.getICommonNative());
		// nanoTime serves as a unique job id: row job-1 is written and synced first, then row job,
		// and only job is awaited. This checks that a second run of the same syncher picks up a
		// row added after its first run.
		final long job = System.nanoTime();
		JJobHistory jh = new JJobHistory();
		jh.setJobId(job - 1);
		RPSCommonService.getInstance().getRPSNativeFacade().updateRPSJobHistory(jh);
		history.run();
		jh.setJobId(job);
		RPSCommonService.getInstance().getRPSNativeFacade().updateRPSJobHistory(jh);
		history.run();
		// Job history content is XML text, so the row is found by its exact jobId element.
		assertNotNull("new job history not synced", await(o -> o instanceof JobHistoryEvent
				&& ((JobHistoryEvent) o).getContent().contains("<jobId>" + job + "</jobId>")));
	}

	/** Each activity log entry and job history row reaches the console once, across a restart. */
	@Test
	public void syncResumesAfterRestart() throws Exception {
		// The before entry and its job row are synced ahead of the restart; the after entry is
		// synced behind it.
		final String before = "before " + UUID.randomUUID(), after = "after " + UUID.randomUUID();
		RPSActivityLogUtil.writeInfoALog(0, MessageIDEnum.MsgID_datastorestartbegin, before);
		ActivityLogSyncher.getInstance().sync(null);
		JJobHistory jh = new JJobHistory();
		jh.setJobId(System.nanoTime());
		RPSCommonService.getInstance().getRPSNativeFacade().updateRPSJobHistory(jh);
		new JobHistorySyncher(RPSConfiguration.getRPSNodeID(), FlashEvent.Source.RPS, CommonNativeInstance.getICommonNative()).run();

		// the start again, as RPSContextListener does it
		ActivityLogSyncher.getInstance().initialize(RPSConfiguration.getRPSNodeID(), FlashEvent.Source.RPS,
				CommonNativeInstance.getICommonNative(), false);
		RPSActivityLogUtil.writeInfoALog(0, MessageIDEnum.MsgID_datastorestartbegin, after);
		ActivityLogSyncher.getInstance().sync(null);
		new JobHistorySyncher(RPSConfiguration.getRPSNodeID(), FlashEvent.Source.RPS, CommonNativeInstance.getICommonNative()).run();
		// Waiting for the post-restart entry ensures the second round was delivered before the
		// counting starts.
		assertNotNull(await(o -> o instanceof ActivityLogEvent && has((ActivityLogEvent) o, after)));
		// Counts every collected message carrying the before text or the job row; exactly one of
		// each means neither was resent after the restart.
		int logs = 0, rows = 0;
		for (Object o : StandIns.received()) {
			logs += o instanceof ActivityLogEvent && has((ActivityLogEvent) o, before) ? 1 : 0;
			rows += o instanceof JobHistoryEvent && ((JobHistoryEvent) o).getContent().contains("<jobId>" + jh.getJobId() + "</jobId>") ? 1 : 0;
		}
		assertEquals(1, logs);
		assertEquals(1, rows);
	}

	/**
	 * True when any log in the event has a message containing msg; logs with a null message are
	 * skipped rather than dereferenced.
	 */
	static boolean has(ActivityLogEvent e, String msg) {
		for (ActivityLog l : e.getLogs())
			if (l.getMessage() != null && l.getMessage().contains(msg))
				return true;
		return false;
	}
}
