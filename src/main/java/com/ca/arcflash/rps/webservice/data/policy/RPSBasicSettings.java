/*
 * No setters here, so JAXB field binding is the only writer. mergeStartDayOfWeek and
 * mergeStartTime are kept as given, with no check against mergeStartType. A missing time stays
 * null, and a missing type or day reads 0.
 */
package com.ca.arcflash.rps.webservice.data.policy;

import java.util.Date;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Basic settings of a plan: merge schedule (type as in RPSJobScheduleSetting, day of week, start time) and catalog.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RPSBasicSettings {
	private int mergeStartType;
	private int mergeStartDayOfWeek;
	private Date mergeStartTime;
	private boolean enableCatalogGenerating;

	public int getMergeStartType() {
		return mergeStartType;
	}

	public int getMergeStartDayOfWeek() {
		return mergeStartDayOfWeek;
	}

	public Date getMergeStartTime() {
		return mergeStartTime;
	}

	public boolean isEnableCatalogGenerating() {
		return enableCatalogGenerating;
	}
}
