/*
 * Checks the file-system catalog service: an on-demand catalog job for one session, and the rule
 * deciding whether a backup gets a catalog. status builds the full path of a session folder in the
 * node's store and asks queryCatalogStatus with the node's client queue. The on-demand test waits
 * for the job to show as running in RPSJobQueue and then to leave it. It then compares the
 * catalogued session's status with an untouched one.
 */
package com.ca.arcflash.rps.webservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.webservice.data.catalog.RpsCatalogJobQueryItem;
import com.ca.arcflash.rps.webservice.scheduler.RPSJobQueue;
import com.ca.arcflash.webservice.data.catalog.CatalogJobPara;

public class RPSFsCatalogServiceTest {
	/** A catalog status query of one of the node's sessions. */
	private static int status(JobTestPlan p, int session) throws Exception {
		RpsCatalogJobQueryItem item = new RpsCatalogJobQueryItem();
		// The folder name is S000000000 plus the number, so this helper covers sessions 1 to 9
		// only; the path is joined with a backslash.
		item.setBackupDest(RPSCommonUtil.getFullBackupDestinationPath(p.node.getBackupDestination(), p.store) + "\\S000000000" + session);
		return RPSFsCatalogService.getInstance().queryCatalogStatus(item, RPSCommonService.getClientQueue(p.node.getClientUUID()));
	}

	/**
	 * An on-demand catalog of a session runs as a catalog job on the node's data store; the
	 * session's catalog status then differs from one not catalogued.
	 */
	@Test
	public void onDemandCatalogRuns() throws Exception {
		final JobTestPlan p = new JobTestPlan().save();
		p.sessions(2);
		assertEquals(0, status(p, 1));
		CatalogJobPara para = new CatalogJobPara();
		para.setAgentUUID(p.node.getClientUUID());
		para.setAgentName(p.node.getClientName());
		para.setBackupDestination(p.node.getBackupDestination());
		para.setDataStoreUUID(p.store.getDatastore_name());
		para.setDataStoreName(p.store.getDisplayName());
		para.setSessionNumber(1);
		// 0 is the result the submit must return for an accepted job.
		assertEquals(0, RPSFsCatalogService.getInstance().submitRpsOnDemandCatalogJob(para));
		// Waiting for running first keeps the second wait from passing before the job has even
		// been queued.
		JobTestPlan.await("catalog job", 20, new JobTestPlan.Check() {
			public boolean ok() {
				return RPSJobQueue.isJobRunning(p.node.getClientUUID(), true, p.store.getDatastore_name());
			}
		});
		JobTestPlan.await("catalog job to end", 30, new JobTestPlan.Check() {
			public boolean ok() {
				return !RPSJobQueue.isJobRunning(p.node.getClientUUID(), true, p.store.getDatastore_name());
			}
		});
		assertEquals(1, status(p, 1));
		assertEquals(0, status(p, 2));
	}

	/**
	 * Whether a backup gets a catalog, as the backup job asks before it starts: a daily or weekly
	 * backup (period flag 1, 2) by its period schedule's switch, any other by the plan's.
	 */
	@Test
	public void catalogByBackupPeriod() throws Exception {
		JobTestPlan p = new JobTestPlan();
		// The daily schedule turns catalog on, the weekly one is enabled without it and the
		// monthly one is empty; the plan's own catalog switch stays off.
		p.period = "<daySchedule><enabled>true</enabled><generateCatalog>true</generateCatalog></daySchedule>"
				+ "<weekSchedule><enabled>true</enabled></weekSchedule><monthSchedule/>";
		p.save();
		// The first argument is the period flag: 0 none, 1 daily, 2 weekly, 3 both; 3 is true
		// because the daily part alone turns catalog on.
		assertFalse("plan's own switch is off", RPSFsCatalogService.isEnableCatalog(0, p.id));
		assertTrue(RPSFsCatalogService.isEnableCatalog(1, p.id));
		assertFalse(RPSFsCatalogService.isEnableCatalog(2, p.id));
		assertTrue("daily and weekly", RPSFsCatalogService.isEnableCatalog(3, p.id));
	}
}
