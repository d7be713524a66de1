/*
 * Top of the tape session tree. Its list is null until setPlanSessions runs, and an empty list
 * holds no plans.
 */
package com.ca.arcflash.rps.webservice.data.asbu;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Sessions of this server that can go to tape, by plan.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RPSSession {
	private List<PlanSession> planSessions;

	public List<PlanSession> getPlanSessions() {
		return planSessions;
	}

	public void setPlanSessions(List<PlanSession> planSessions) {
		this.planSessions = planSessions;
	}
}
