package com.ca.arcflash.webservice.data.job.history;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Filter of a job history query. */
@XmlAccessorType(XmlAccessType.FIELD)
public class FlashJobHistoryFilter implements Serializable {
	private static final long serialVersionUID = 3201523877L;
}
