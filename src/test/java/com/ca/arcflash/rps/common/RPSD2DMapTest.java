/*
 * Round-trips an RPSD2DMap (RPS server to data store to node list) through RPSContext's disk
 * serialization into a temporary folder and checks what is read back. Each test builds the nested
 * map by hand, writes a clone of it, and reads the file back as an RPSD2DMap. It then looks
 * entries up by newly built key objects, so the checks also depend on the keys matching after the
 * trip.
 */
package com.ca.arcflash.rps.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RPSD2DMapTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The lookups below build keys with a null name and still expect to find the stored entries,
	 * so they match on the client UUID alone.
	 */
	private static RPSD2DServerInfo server(String uuid, String name) {
		RPSD2DServerInfo info = new RPSD2DServerInfo();
		info.setClientUUID(uuid);
		info.SetD2DName(name);
		return info;
	}

	/** The node map written by RPSContext and read back keeps servers, data stores and nodes. */
	@Test
	public void nodeMapSurvivesDiskRoundTrip() throws Exception {
		RPSDataStoreInfo ds = new RPSDataStoreInfo();
		ds.setDataStoreUUID("ds-1");
		ds.setDataStoreName("store");
		List<RPSD2DServerInfo> nodes = new CopyOnWriteArrayList<RPSD2DServerInfo>();
		nodes.add(server("node-1", "agent1"));
		nodes.add(server("node-2", "agent2"));
		HashMap<RPSDataStoreInfo, List<RPSD2DServerInfo>> stores = new HashMap<RPSDataStoreInfo, List<RPSD2DServerInfo>>();
		stores.put(ds, nodes);
		RPSD2DMap map = new RPSD2DMap();
		map.getRpsMap().put(server("rps-1", "rps"), stores);

		String file = new File(tmp.getRoot(), "map.xml").getPath();
		RPSContext context = RPSContext.newInstance(RPSD2DMap.class);
		context.serializedToDisk(map.cloneMap(), file);
		RPSD2DMap read = (RPSD2DMap) context.deserializedFromDisk(file);

		assertEquals(1, read.getRpsMap().size());
		RPSD2DServerInfo rps = read.getRpsMap().keySet().iterator().next();
		assertEquals("rps", rps.GetD2DName());
		List<RPSD2DServerInfo> readNodes = read.getRpsMap().get(rps).get(ds);
		assertEquals(2, readNodes.size());
		assertTrue(readNodes.contains(server("node-2", null)));
		// indexOf finds node-1 by a key without a name, and the entry it points at must still
		// carry the name agent1.
		assertEquals("agent1", readNodes.get(readNodes.indexOf(server("node-1", null))).GetD2DName());
	}

	/** A server without data stores and a data store without nodes are read back empty, not lost. */
	@Test
	public void emptyEntriesSurviveDiskRoundTrip() throws Exception {
		RPSDataStoreInfo ds = new RPSDataStoreInfo();
		ds.setDataStoreUUID("ds-1");
		HashMap<RPSDataStoreInfo, List<RPSD2DServerInfo>> stores = new HashMap<RPSDataStoreInfo, List<RPSD2DServerInfo>>();
		stores.put(ds, new CopyOnWriteArrayList<RPSD2DServerInfo>());
		RPSD2DMap map = new RPSD2DMap();
		map.getRpsMap().put(server("rps-1", "rps"), stores);
		// rps-2 maps to an empty store map, the second empty case besides ds-1's empty node list.
		map.getRpsMap().put(server("rps-2", "remote"), new HashMap<RPSDataStoreInfo, List<RPSD2DServerInfo>>());

		String file = new File(tmp.getRoot(), "map.xml").getPath();
		RPSContext context = RPSContext.newInstance(RPSD2DMap.class);
		context.serializedToDisk(map.cloneMap(), file);
		// The read map is cloned once more, so the empty entries must also survive cloneMap.
		RPSD2DMap read = ((RPSD2DMap) context.deserializedFromDisk(file)).cloneMap();

		assertTrue(read.getRpsMap().get(server("rps-1", null)).get(ds).isEmpty());
		assertTrue(read.getRpsMap().get(server("rps-2", null)).isEmpty());
	}
}
