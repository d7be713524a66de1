/*
 * Converts the map from each RPS to its node list into an RPSMapType, a flat list of entries that
 * JAXB can write as XML, and back again. marshal wraps each map entry in an RPSMapEntryType.
 * unmarshal rebuilds a HashMap from those entries, so the order of entries in the XML is not kept.
 */
package com.ca.arcflash.rps.tools;

import com.ca.arcflash.rps.common.RPSD2DServerInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.annotation.adapters.XmlAdapter;

final class HashMapAdapter extends XmlAdapter<RPSMapType, HashMap<RPSD2DServerInfo, List<RPSD2DServerInfo>>> {
    @Override
    public RPSMapType marshal(HashMap<RPSD2DServerInfo, List<RPSD2DServerInfo>> map) throws Exception {
        RPSMapType mapType = new RPSMapType();
        for (Map.Entry<RPSD2DServerInfo, List<RPSD2DServerInfo>> entry : map.entrySet()) {
            RPSMapEntryType entryType = new RPSMapEntryType();
            entryType.key = entry.getKey();
            // Each value list must be a CopyOnWriteArrayList. Any other List type makes this cast
            // throw ClassCastException, and marshalling fails.
            entryType.value = (CopyOnWriteArrayList<RPSD2DServerInfo>)entry.getValue();
            mapType.mapEntry.add(entryType);
        }

        return mapType;
    }

    @Override
    public HashMap<RPSD2DServerInfo, List<RPSD2DServerInfo>> unmarshal(RPSMapType map) throws Exception {
        HashMap<RPSD2DServerInfo, List<RPSD2DServerInfo>> hashMap = new HashMap<RPSD2DServerInfo, List<RPSD2DServerInfo>>();

        for (RPSMapEntryType entry : map.mapEntry) {
            // A repeated key replaces the earlier entry, so the last rpsInfo with an equal key
            // wins.
            hashMap.put(entry.key, entry.value);
        }

        return hashMap;
    }
}
