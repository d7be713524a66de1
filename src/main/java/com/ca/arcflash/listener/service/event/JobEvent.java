/*
 * FlashEvent subclass carrying a list of JobEventArg entries. The list starts empty and neither
 * constructor fills it, so senders add through getJobMonitors or replace the list with the setter.
 */
package com.ca.arcflash.listener.service.event;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Job monitors of one server.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class JobEvent extends FlashEvent {
	private static final long serialVersionUID = 1L;
	private List<JobEventArg> jobMonitors = new ArrayList<JobEventArg>();

	public JobEvent() {
	}

	public JobEvent(Source source, String serverUuid) {
		super(source, serverUuid);
	}

	public List<JobEventArg> getJobMonitors() {
		return jobMonitors;
	}

	/**
	 * Replaces the list outright, null included.
	 */
	public void setJobMonitors(List<JobEventArg> jobMonitors) {
		this.jobMonitors = jobMonitors;
	}
}
