/*
 * Carries a data store's ID, name, common path with its credentials, its parameters and own
 * password, and feature codes with the file server port. Accessors use DS-prefixed names like
 * getDSID, but JAXB binds the fields, so the XML element names are dsID, dsName, dsParams and
 * dsPsw.
 */
package com.ca.arcflash.rps.webservice.data.ds;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A data store as a file server for reverse replication: path, credentials, options and port.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataStoreFileServer {
	private String dsID;
	private String dsName;
	private String commonPath;
	private String pathUsername;
	/**
	 * Credentials for commonPath, held as plain text. dsPsw below is a separate value, and this
	 * class copies neither into the other.
	 */
	private String pathPsw;
	private String dsParams;
	private String dsPsw;
	/**
	 * The five feature fields are longs, not booleans or enums, and this class stores whatever
	 * code it is given.
	 */
	private long enableGDD;
	private long enableEncrypt;
	private long enableCmprs;
	private long encryptAlg;
	private long cmprsAlg;
	/**
	 * Being a long, it is not checked to fit 0 to 65535; a caller that opens a socket with it must
	 * check the range.
	 */
	private long fileServerPort;

	public String getDSID() {
		return dsID;
	}

	public void setDSID(String dsID) {
		this.dsID = dsID;
	}

	public String getDSName() {
		return dsName;
	}

	public void setDSName(String dsName) {
		this.dsName = dsName;
	}

	public String getCommonPath() {
		return commonPath;
	}

	public void setCommonPath(String commonPath) {
		this.commonPath = commonPath;
	}

	public String getPathUsername() {
		return pathUsername;
	}

	public void setPathUsername(String pathUsername) {
		this.pathUsername = pathUsername;
	}

	public String getPathPsw() {
		return pathPsw;
	}

	public void setPathPsw(String pathPsw) {
		this.pathPsw = pathPsw;
	}

	public String getDSParams() {
		return dsParams;
	}

	public void setDSParams(String dsParams) {
		this.dsParams = dsParams;
	}

	public String getDSPsw() {
		return dsPsw;
	}

	public void setDSPsw(String dsPsw) {
		this.dsPsw = dsPsw;
	}

	public long getEnableGDD() {
		return enableGDD;
	}

	public void setEnableGDD(long enableGDD) {
		this.enableGDD = enableGDD;
	}

	public long getEnableEncrypt() {
		return enableEncrypt;
	}

	public void setEnableEncrypt(long enableEncrypt) {
		this.enableEncrypt = enableEncrypt;
	}

	public long getEnableCmprs() {
		return enableCmprs;
	}

	public void setEnableCmprs(long enableCmprs) {
		this.enableCmprs = enableCmprs;
	}

	public long getEncryptAlg() {
		return encryptAlg;
	}

	public void setEncryptAlg(long encryptAlg) {
		this.encryptAlg = encryptAlg;
	}

	public long getCmprsAlg() {
		return cmprsAlg;
	}

	public void setCmprsAlg(long cmprsAlg) {
		this.cmprsAlg = cmprsAlg;
	}

	public long getFileServerPort() {
		return fileServerPort;
	}

	public void setFileServerPort(long fileServerPort) {
		this.fileServerPort = fileServerPort;
	}
}
