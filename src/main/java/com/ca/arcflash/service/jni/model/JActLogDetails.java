/*
 * Plain mutable bean: its four fields have only getters and setters, with no checks, so every
 * value set is passed on as given.
 */
package com.ca.arcflash.service.jni.model;

/** Activity log entry details handed to the native log writer. */
public class JActLogDetails {
	/**
	 * Numeric fields default to 0 and the node id to null until set.
	 */
	private long dwJobID;
	private long dwJobType;
	private int dwLogLevel;
	private String wszAgentNodeID;

	public long getDwJobID() {
		return dwJobID;
	}

	public void setDwJobID(long dwJobID) {
		this.dwJobID = dwJobID;
	}

	public long getDwJobType() {
		return dwJobType;
	}

	public void setDwJobType(long dwJobType) {
		this.dwJobType = dwJobType;
	}

	public int getDwLogLevel() {
		return dwLogLevel;
	}

	public void setDwLogLevel(int dwLogLevel) {
		this.dwLogLevel = dwLogLevel;
	}

	public String getWszAgentNodeID() {
		return wszAgentNodeID;
	}

	public void setWszAgentNodeID(String wszAgentNodeID) {
		this.wszAgentNodeID = wszAgentNodeID;
	}

}
