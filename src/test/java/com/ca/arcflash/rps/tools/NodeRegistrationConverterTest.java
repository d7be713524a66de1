/*
 * Writes a node map in the older RPSMap form, where each RPS server holds a plain node list, to
 * the converter's configuration file. It runs NodeRegistrationConverter.main and reads the same
 * file back as an RPSD2DMap. The check is that both servers' nodes were merged under a single
 * server carrying this RPS's node ID, in one data store.
 */
package com.ca.arcflash.rps.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.bind.JAXBContext;

import org.junit.Test;

import com.ca.arcflash.rps.RPSTestHome;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.common.RPSD2DMap;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.common.RPSDataStoreInfo;

public class NodeRegistrationConverterTest {
	private static RPSD2DServerInfo server(String uuid) {
		RPSD2DServerInfo s = new RPSD2DServerInfo();
		s.setClientUUID(uuid);
		s.SetD2DName(uuid);
		return s;
	}

	/** The converter's nodes of every RPS end up under this server, in the conversion data store. */
	@Test
	public void converterNodesMoveUnderThisServer() throws Exception {
		// Sets up the test home that the configuration folder is taken from.
		RPSTestHome.init();
		File folder = new File(RPSCommonUtil.getConfigurationFolder());
		folder.mkdirs();
		File file = new File(RPSCommonUtil.getConfigurationFolder() + "RPSConverterConfiguration.xml");
		RPSMap old = new RPSMap();
		List<RPSD2DServerInfo> a = new CopyOnWriteArrayList<RPSD2DServerInfo>(), b = new CopyOnWriteArrayList<RPSD2DServerInfo>();
		a.add(server("node-1"));
		b.add(server("node-2"));
		old.getRPSMap().put(server("rps-a"), a);
		old.getRPSMap().put(server("rps-b"), b);
		JAXBContext.newInstance(RPSMap.class).createMarshaller().marshal(old, file);

		// The converter takes no arguments and rewrites the file in place.
		NodeRegistrationConverter.main(new String[0]);

		RPSD2DMap map = (RPSD2DMap) JAXBContext.newInstance(RPSD2DMap.class).createUnmarshaller().unmarshal(file);
		assertEquals(1, map.getRpsMap().size());
		RPSD2DServerInfo local = map.getRpsMap().keySet().iterator().next();
		assertEquals(RPSConfiguration.getRPSNodeID(), local.getClientUUID());
		HashMap<RPSDataStoreInfo, List<RPSD2DServerInfo>> stores = map.getRpsMap().get(local);
		assertEquals(1, stores.size());
		RPSDataStoreInfo ds = stores.keySet().iterator().next();
		assertEquals("ConversionDS UUID", ds.getDataStoreUUID());
		// node-1 from rps-a and node-2 from rps-b both land in this one store, hence the size of
		// 2.
		assertEquals(2, stores.get(ds).size());
	}
}
