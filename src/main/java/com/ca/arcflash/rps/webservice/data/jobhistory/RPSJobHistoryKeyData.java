package com.ca.arcflash.rps.webservice.data.jobhistory;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Key data of one job history entry.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RPSJobHistoryKeyData {
}
