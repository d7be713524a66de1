/*
 * JAXB root element remoteRPSInfo, read from the source file. Its one field holds each RPS with
 * its nodes, converted to and from a list of entries by HashMapAdapter.
 */
package com.ca.arcflash.rps.tools;

import com.ca.arcflash.rps.common.RPSD2DServerInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "remoteRPSInfo")
class RPSMap {

    @XmlJavaTypeAdapter(HashMapAdapter.class)
    protected HashMap<RPSD2DServerInfo, List<RPSD2DServerInfo>> rpsMap = new HashMap<RPSD2DServerInfo, List<RPSD2DServerInfo>>();

    public Map<RPSD2DServerInfo, List<RPSD2DServerInfo>> getRPSMap() {
        // Recreates the map if it has been set to null, so callers never receive null.
        if (rpsMap == null) {
            rpsMap = new HashMap<RPSD2DServerInfo, List<RPSD2DServerInfo>>();
        }

        return rpsMap;
    }
}
