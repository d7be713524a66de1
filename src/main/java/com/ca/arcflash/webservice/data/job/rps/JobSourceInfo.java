/*
 * Records how to reach the agent a queued job came from, with the same name, port, protocol and
 * login UUID fields as BaseJobArgWithSourceInfo plus VM and Linux flags, but without its address
 * list or launcher.
 */
package com.ca.arcflash.webservice.data.job.rps;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** How to reach the agent a queued job came from; kept with the job on disk. */
@XmlAccessorType(XmlAccessType.FIELD)
public class JobSourceInfo implements Serializable {
	private static final long serialVersionUID = 918825863L;
	private boolean vm;
	private boolean linux;
	private String localD2DName;
	/**
	 * An int that stays 0 when never set, so 0 cannot be told from a missing port.
	 */
	private int localD2DPort;
	private String localD2DProtocol;
	private String d2dLoginUUID;

	/**
	 * Named isVM while the field is vm; JAXB uses the field, so the element is vm.
	 */
	public boolean isVM() {
		return vm;
	}

	public void setVM(boolean vm) {
		this.vm = vm;
	}

	public boolean isLinux() {
		return linux;
	}

	public void setLinux(boolean linux) {
		this.linux = linux;
	}

	public String getLocalD2DName() {
		return localD2DName;
	}

	public void setLocalD2DName(String localD2DName) {
		this.localD2DName = localD2DName;
	}

	public int getLocalD2DPort() {
		return localD2DPort;
	}

	public void setLocalD2DPort(int localD2DPort) {
		this.localD2DPort = localD2DPort;
	}

	public String getLocalD2DProtocol() {
		return localD2DProtocol;
	}

	public void setLocalD2DProtocol(String localD2DProtocol) {
		this.localD2DProtocol = localD2DProtocol;
	}

	public String getD2dLoginUUID() {
		return d2dLoginUUID;
	}

	public void setD2dLoginUUID(String d2dLoginUUID) {
		this.d2dLoginUUID = d2dLoginUUID;
	}
}
