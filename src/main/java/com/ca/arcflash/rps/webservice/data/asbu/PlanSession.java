/*
 * Middle level of the tape session tree, grouping one plan's AgentSession entries under its
 * planId. planId has no getter but still goes out through field binding.
 */
package com.ca.arcflash.rps.webservice.data.asbu;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Sessions of one plan that can go to tape, by agent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PlanSession {
	private String planId;
	private List<AgentSession> agentSessions;

	public void setPlanId(String planId) {
		this.planId = planId;
	}

	public List<AgentSession> getAgentSessions() {
		return agentSessions;
	}

	public void setAgentSessions(List<AgentSession> agentSessions) {
		this.agentSessions = agentSessions;
	}
}
