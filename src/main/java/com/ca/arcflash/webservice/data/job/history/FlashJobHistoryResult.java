package com.ca.arcflash.webservice.data.job.history;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Result of a job history query. */
@XmlAccessorType(XmlAccessType.FIELD)
public class FlashJobHistoryResult implements Serializable {
	private static final long serialVersionUID = 3531472555L;
}
