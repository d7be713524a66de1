/*
 * One XML map entry. The RPS is written as rpsInfo and each of its nodes as a repeated d2dInfo
 * element, which is read directly into a CopyOnWriteArrayList.
 */
package com.ca.arcflash.rps.tools;

import com.ca.arcflash.rps.common.RPSD2DServerInfo;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType
class RPSMapEntryType {
    @XmlElement(name = "rpsInfo")
    public RPSD2DServerInfo key;

    @XmlElement(name = "d2dInfo")
    public CopyOnWriteArrayList<RPSD2DServerInfo> value;
}
