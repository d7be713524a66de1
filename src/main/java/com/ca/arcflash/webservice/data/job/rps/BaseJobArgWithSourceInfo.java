/*
 * Extends the common job argument with how to call back the agent that submitted the job: its
 * name, port, protocol, login UUID, extra addresses and a launcher value. The copy constructor
 * takes the common fields from any argument and the source fields only from one of this type.
 * getIpList never returns null.
 */
package com.ca.arcflash.webservice.data.job.rps;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;

/** Job argument that also says how to reach the agent that submitted it. */
@XmlSeeAlso({BackupJobArg.class, RestoreJobArg.class, CopyJobArg.class, IVMJobArg.class})
@XmlAccessorType(XmlAccessType.FIELD)
public class BaseJobArgWithSourceInfo extends BaseJobArg {
	private static final long serialVersionUID = 338851725L;
	private String localD2DName;
	private int localD2DPort;
	private String localD2DProtocol;
	private String d2dLoginUUID;
	private List<String> ipList;
	private long jobLauncher;

	public BaseJobArgWithSourceInfo() {
	}

	/** Copies the common fields of another argument, and its source fields if it has them. */
	protected BaseJobArgWithSourceInfo(BaseJobArg arg) {
		super(arg);
		// An argument without source fields, such as a CatalogJobArg, leaves the name, protocol
		// and login UUID null, the port and launcher 0 and the list null.
		if (arg instanceof BaseJobArgWithSourceInfo) {
			BaseJobArgWithSourceInfo src = (BaseJobArgWithSourceInfo) arg;
			localD2DName = src.localD2DName;
			localD2DPort = src.localD2DPort;
			localD2DProtocol = src.localD2DProtocol;
			d2dLoginUUID = src.d2dLoginUUID;
			// When src's list is not null it is shared, not copied, so adding through getIpList on
			// either object shows in both.
			ipList = src.ipList;
			jobLauncher = src.jobLauncher;
		}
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

	/** The node's other addresses: a list the caller may add to, never null. */
	public List<String> getIpList() {
		// Creates the list on first call when nothing was set, so callers can always add to the
		// result; setIpList(null) just puts this back to that state.
		if (ipList == null)
			ipList = new ArrayList<String>();
		return ipList;
	}

	public void setIpList(List<String> ipList) {
		this.ipList = ipList;
	}

	public long getJobLauncher() {
		return jobLauncher;
	}

	public void setJobLauncher(long jobLauncher) {
		this.jobLauncher = jobLauncher;
	}
}
