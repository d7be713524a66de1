/*
 * Lowest level of the tape session tree: RPSSession lists plans, PlanSession lists agents, and
 * this class lists the archive sessions of one agent.
 */
package com.ca.arcflash.rps.webservice.data.asbu;

import com.ca.arcflash.webservice.data.archive2tape.ArchiveJobSession;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Sessions of one agent that can go to tape.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AgentSession {
	private String agentId;
	/**
	 * Null until set, so callers of getSessions must allow for null.
	 */
	private List<ArchiveJobSession> sessions;

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	public List<ArchiveJobSession> getSessions() {
		return sessions;
	}

	public void setSessions(List<ArchiveJobSession> sessions) {
		this.sessions = sessions;
	}
}
