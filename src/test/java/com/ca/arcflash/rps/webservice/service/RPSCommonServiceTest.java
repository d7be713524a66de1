/*
 * Exercises RPSCommonService against plans and stores built with JobTestPlan: job history
 * filtering after a catalog job, and plan summaries with and without their data store. It also
 * covers notices to a plan's registered nodes and purging a plan's nodes. The static block sets
 * rps.test.port when the class initializes, ahead of @BeforeClass, which runs StandIns.start()
 * once. planChangeNoticesAndPurge counts the plan updates the agent received by reading the static
 * PLANS list of stubs.servers.Agent through reflection.
 */
package com.ca.arcflash.rps.webservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.JAXB;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.rps.StandIns;
import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.rps.webservice.data.summary.RPSSummary;
import com.ca.arcflash.webservice.data.backup.RpsPolicy4D2D;
import com.ca.arcflash.webservice.data.catalog.CatalogJobPara;
import com.ca.arcflash.webservice.data.job.history.FlashJobHistoryFilter;
import com.ca.arcflash.webservice.data.job.history.FlashJobHistoryResult;

public class RPSCommonServiceTest {
	static {
		System.setProperty("rps.test.port", "18800");
	}

	@BeforeClass
	public static void init() throws Exception {
		StandIns.start();
	}

	/** A plan as the console writes it, with its replication settings. */
	static JobTestPlan plan() throws Exception {
		JobTestPlan p = new JobTestPlan();
		// Replication is turned off here, which is why this plan's summary must carry no
		// replicationTo element.
		p.settings = "<rpsReplicationSettings><enableReplication>false</enableReplication></rpsReplicationSettings>";
		return p;
	}

	static FlashJobHistoryFilter filter(String agent, String dataStore) {
		FlashJobHistoryFilter f = new FlashJobHistoryFilter();
		f.setAgentId(agent);
		f.setDataStoreUUID(dataStore);
		return f;
	}

	/** The history a catalog job writes comes back by its node and data store, and only by them. */
	@Test
	public void jobHistoryOfAJob() throws Exception {
		// save() registers the node, and sessions(1) creates S0000000001, the session the catalog
		// job below names by number 1.
		final JobTestPlan p = plan().save();
		p.sessions(1);
		final String node = p.node.getClientUUID(), ds = p.store.getDatastore_name();
		CatalogJobPara para = new CatalogJobPara();
		para.setAgentUUID(node);
		para.setAgentName(p.node.getClientName());
		para.setBackupDestination(p.node.getBackupDestination());
		para.setDataStoreUUID(ds);
		para.setDataStoreName(p.store.getDisplayName());
		para.setSessionNumber(1);
		// 0 means the catalog job was accepted; its history is written asynchronously, hence the
		// wait.
		assertEquals(0, RPSFsCatalogService.getInstance().submitRpsOnDemandCatalogJob(para));
		JobTestPlan.await("catalog job history", 30, new JobTestPlan.Check() {
			public boolean ok() {
				// The wait filters by node with a null data store and expects exactly one row for
				// the node.
				return RPSCommonService.getInstance().getJobHistory(0, 10, filter(node, null)).getTotalCount() == 1;
			}
		});
		FlashJobHistoryFilter f = filter(node, ds);
		FlashJobHistoryResult r = RPSCommonService.getInstance().getJobHistory(0, 10, f);
		assertEquals(1, r.getJobHistories().size());
		JJobHistory h = r.getJobHistories().get(0);
		assertEquals(p.node.getClientName(), h.getAgentName());
		assertEquals(RPSConfiguration.getRPSNodeID(), h.getServerId());
		// A job type one above the found row's type must match nothing, and so must a random data
		// store id.
		f.setJobType(h.getJobType() + 1);
		assertEquals(0, RPSCommonService.getInstance().getJobHistory(0, 10, f).getTotalCount());
		assertEquals(0, RPSCommonService.getInstance().getJobHistory(0, 10, filter(node, UUID.randomUUID().toString()))
				.getTotalCount());
		// A null filter with a page size of 1 still returns a row.
		assertNotEquals(0, RPSCommonService.getInstance().getJobHistory(0, 1, null).getJobHistories().size());
	}

	/** A plan's summary names its data store; a plan whose data store is gone says why instead. */
	@Test
	public void summaries() throws Exception {
		JobTestPlan p = plan().save();
		// The lost plan names a data store id that was never created and turns replication on to
		// host peer.
		String lost = UUID.randomUUID().toString(), missing = UUID.randomUUID().toString();
		// Written straight into the policy folder, with no data store behind it and no registered
		// node.
		FileOutputStream out = new FileOutputStream(new File(RPSConfiguration.getPolicyPath(), lost + ".xml"));
		out.write(("<rpsPolicy><id>" + lost + "</id><name>lost</name><rpsSettings><rpsBasicSettings/><rpsDataStoreSettings>"
				+ "<dataStoreName>" + missing + "</dataStoreName></rpsDataStoreSettings><rpsReplicationSettings><enableReplication>"
				+ "true</enableReplication><hostName>peer</hostName></rpsReplicationSettings></rpsSettings></rpsPolicy>")
				.getBytes("UTF-8"));
		out.close();
		String ok = null, bad = null;
		// If either plan is missing from the summaries, its string stays null and the assertTrue
		// calls below throw NullPointerException.
		for (RPSSummary s : RPSCommonService.getInstance().getSummaryAll()) {
			if (p.id.equals(s.getPolicyId()))
				ok = xml(s);
			if (lost.equals(s.getPolicyId()))
				bad = xml(s);
		}
		assertTrue(ok, ok.contains("<dataStoreDispName>" + p.store.getDisplayName() + "</dataStoreDispName>"));
		assertTrue(ok, ok.contains("<dataStoreErrorCode>0</dataStoreErrorCode>") && !ok.contains("<replicationTo>"));
		// The summary for the missing store still names the store id and the replication peer, but
		// carries a nonzero error code and no display name.
		assertTrue(bad, bad.contains("<dataStoreName>" + missing + "</dataStoreName>") && bad.contains("<replicationTo>peer<"));
		assertTrue(bad, bad.contains("<dataStoreErrorCode>") && !bad.contains("<dataStoreErrorCode>0<")
				&& !bad.contains("<dataStoreDispName>"));
	}

	/** A summary as it goes out. */
	static String xml(Object o) {
		// Marshals the summary with JAXB so the assertions check its XML element text.
		StringWriter w = new StringWriter();
		JAXB.marshal(o, w);
		return w.toString();
	}

	/** A changed plan or data store reaches the plan's nodes; purging the plan's history drops its nodes. */
	@Test
	public void planChangeNoticesAndPurge() throws Exception {
		final JobTestPlan p = plan();
		// A non-null node makes save() skip its own registration, so the node registered next, on
		// the agent port from stubs.agent.port, is the plan's only node.
		p.node = new RPSD2DServerInfo(); // the plan's only node is the stand-in agent's
		p.save();
		RegisterNodeInfo n = new RegisterNodeInfo();
		n.setClientUUID(UUID.randomUUID().toString());
		n.setNodeName("localhost");
		n.setProtocol("http:");
		n.setPort(Integer.getInteger("stubs.agent.port"));
		n.setLoginUUID("agent-login-uuid");
		n.setPolicyUUID(p.id);
		assertEquals(0, RPSCommonFunction.getInstance().GetRPSRole().registerD2D(n));

		RPSCommonService.getInstance().notifyPolicyChange(p.policy);
		// The count is checked with no wait, so the policy notice must already be delivered when
		// notifyPolicyChange returns; the data store notice is awaited because it arrives later.
		assertEquals(1, sent(p.id));
		RPSCommonService.getInstance().notifyDataStoreChange(p.store);
		JobTestPlan.await("data store notice", 20, new JobTestPlan.Check() {
			public boolean ok() throws Exception {
				return sent(p.id) == 2;
			}
		});

		String ds = p.store.getDatastore_name();
		assertNotNull(RPSCommonFunction.getInstance().GetRPSRole().getD2D(ds, n.getClientUUID()));
		// Purging the plan's history removes the node's registration on the plan's data store.
		RPSCommonService.purgeHistoryforPolicy(p.id);
		assertNull(RPSCommonFunction.getInstance().GetRPSRole().getD2D(ds, n.getClientUUID()));
	}

	/** How many plan updates the agent stand-in took for a plan. */
	@SuppressWarnings("unchecked")
	static int sent(String plan) throws Exception {
		// Looks up the class by name and reads its static PLANS field, whatever its access,
		// through setAccessible and get(null); plan must be non-null.
		Field f = Class.forName("stubs.servers.Agent").getDeclaredField("PLANS");
		f.setAccessible(true);
		int c = 0;
		for (RpsPolicy4D2D x : (List<RpsPolicy4D2D>) f.get(null))
			if (plan.equals(x.getPolicyUUID()))
				c++;
		return c;
	}
}
