/*
 * Adds optional cloud console gateway details to the source-aware job argument; spogInfo stays
 * null unless set, and with no copy constructor declared an instance is built only through the
 * empty constructor.
 */
package com.ca.arcflash.webservice.data.job.rps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** Argument of a restore job. */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RestoreJobArg extends BaseJobArgWithSourceInfo {
	private static final long serialVersionUID = 1458971760L;
	private SpogJobInfo spogInfo;

	public SpogJobInfo getSpogInfo() {
		return spogInfo;
	}

	public void setSpogInfo(SpogJobInfo spogInfo) {
		this.spogInfo = spogInfo;
	}
}
