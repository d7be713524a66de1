package com.ca.arcflash.rps.webservice.data.jobhistory;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Filter of a job history query.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RPSJobHistoryFilter {
}
