/*
 * Holds one activity log entry's job, type, level and node, filled through setters and handed on
 * as the engine's JActLogDetails.
 */
package com.ca.arcflash.rps.webservice.util;

import com.ca.arcflash.service.jni.model.JActLogDetails;

/**
 * Details of one activity log entry: job, job type, level (0 info, 1 warning, 2 error) and the
 * node it concerns.
 */
public class RPSActLogDetail {
	private long dwJobID;
	private long dwJobType;
	private int dwLogLevel;
	private String wszAgentNodeID;

	public void setDwJobID(long dwJobID) {
		this.dwJobID = dwJobID;
	}

	public void setDwJobType(long dwJobType) {
		this.dwJobType = dwJobType;
	}

	public void setDwLogLevel(int dwLogLevel) {
		this.dwLogLevel = dwLogLevel;
	}

	public void setWszAgentNodeID(String wszAgentNodeID) {
		this.wszAgentNodeID = wszAgentNodeID;
	}

	/**
	 * Builds a new JActLogDetails on each call and copies all four fields, so a later setter call
	 * does not change one built before.
	 */
	public JActLogDetails convert2JActLogDetails() {
		JActLogDetails d = new JActLogDetails();
		d.setDwJobID(dwJobID);
		d.setDwJobType(dwJobType);
		d.setDwLogLevel(dwLogLevel);
		d.setWszAgentNodeID(wszAgentNodeID);
		return d;
	}

	/**
	 * The trailing space lets several entries be joined one after another in a log line.
	 */
	@Override
	public String toString() {
		return "[job " + dwJobID + ", type " + dwJobType + ", level " + dwLogLevel + ", node "
				+ wszAgentNodeID + "] ";
	}
}
