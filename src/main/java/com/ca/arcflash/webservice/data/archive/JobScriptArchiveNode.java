/*
 * Serializable JAXB bean that names one backup session for a job script: the node name, the
 * session's path and number, and an int code kept in nVolumeApp. Fields start null or 0 and the
 * setters store their arguments unchecked, so a node built without setters has no path and session
 * number 0.
 */
package com.ca.arcflash.webservice.data.archive;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** One node (session) of a file copy job script. */
@XmlAccessorType(XmlAccessType.FIELD)
public class JobScriptArchiveNode implements Serializable {
	private static final long serialVersionUID = 264006611L;
	private String pwszNodeName;
	private String pwszSessPath;
	private int ulSessNum;
	private int nVolumeApp;

	public String getPwszNodeName() {
		return pwszNodeName;
	}

	public void setPwszNodeName(String pwszNodeName) {
		this.pwszNodeName = pwszNodeName;
	}

	public String getPwszSessPath() {
		return pwszSessPath;
	}

	public void setPwszSessPath(String pwszSessPath) {
		this.pwszSessPath = pwszSessPath;
	}

	public int getUlSessNum() {
		return ulSessNum;
	}

	public void setUlSessNum(int ulSessNum) {
		this.ulSessNum = ulSessNum;
	}

	public int getNVolumeApp() {
		return nVolumeApp;
	}

	public void setNVolumeApp(int nVolumeApp) {
		this.nVolumeApp = nVolumeApp;
	}
}
