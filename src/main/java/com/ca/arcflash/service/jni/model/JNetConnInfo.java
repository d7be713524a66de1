/*
 * Plain bean of directory, domain, user and password strings, set through setters; all start as
 * null.
 */
package com.ca.arcflash.service.jni.model;

/** Connection to a folder or share, as the native side takes it. */
public class JNetConnInfo {
	private String szDir;
	private String szDomain;
	private String szUsr;
	private String szPwd;

	public String getSzDir() {
		return szDir;
	}

	public void setSzDir(String szDir) {
		this.szDir = szDir;
	}

	public String getSzDomain() {
		return szDomain;
	}

	public void setSzDomain(String szDomain) {
		this.szDomain = szDomain;
	}

	public String getSzUsr() {
		return szUsr;
	}

	public void setSzUsr(String szUsr) {
		this.szUsr = szUsr;
	}

	public String getSzPwd() {
		return szPwd;
	}

	public void setSzPwd(String szPwd) {
		this.szPwd = szPwd;
	}

}
