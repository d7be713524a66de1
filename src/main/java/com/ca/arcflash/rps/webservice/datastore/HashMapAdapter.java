/*
 * Converts the map of data store IDs to their serialized operation info into a flat list of ID and
 * info entries that JAXB can bind, and back again. marshal walks the map in its own iteration
 * order. unmarshal builds a fresh HashMap, so when an ID appears twice, the later entry replaces
 * the earlier one.
 */
package com.ca.arcflash.rps.webservice.datastore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Writes the serialized data store map as a list of entries, each the data store ID and its
 * operation info.
 */
final class HashMapAdapter extends XmlAdapter<HashMapAdapter.MapType, HashMap<String, RPSDataStoreSerializedInfo>> {

	@XmlAccessorType(XmlAccessType.FIELD)
	static class MapType {
		@XmlElement(name = "entry")
		List<MapEntry> entries = new ArrayList<MapEntry>();
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	static class MapEntry {
		@XmlElement(name = "datastoreid")
		String key;
		@XmlElement(name = "datastoreinfo")
		RPSDataStoreSerializedInfo value;
	}

	@Override
	public MapType marshal(HashMap<String, RPSDataStoreSerializedInfo> map) throws Exception {
		// A null map gives no MapType at all. The reverse is not symmetric: unmarshal never
		// returns null.
		if (map == null)
			return null;
		MapType type = new MapType();
		for (Map.Entry<String, RPSDataStoreSerializedInfo> e : map.entrySet()) {
			MapEntry entry = new MapEntry();
			entry.key = e.getKey();
			entry.value = e.getValue();
			type.entries.add(entry);
		}
		return type;
	}

	@Override
	public HashMap<String, RPSDataStoreSerializedInfo> unmarshal(MapType type) throws Exception {
		HashMap<String, RPSDataStoreSerializedInfo> map = new HashMap<String, RPSDataStoreSerializedInfo>();
		// A missing list comes back as an empty map rather than null, so readers can iterate the
		// result without a null check.
		if (type != null) {
			for (MapEntry e : type.entries) {
				map.put(e.key, e.value);
			}
		}
		return map;
	}
}
