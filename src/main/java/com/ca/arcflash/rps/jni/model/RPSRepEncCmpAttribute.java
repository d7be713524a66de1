/*
 * Holds the encryption, compression and dedup choices of one data store, together with its data
 * password, its name and its display name. Every field is stored as given, with no checks.
 */
package com.ca.arcflash.rps.jni.model;

/** Encryption, compression and dedup settings of a replication data store. */
public class RPSRepEncCmpAttribute {
	/**
	 * The enable flags are long numbers, not booleans; the class accepts any value, so what counts
	 * as "on" is decided by the code that reads them.
	 */
	private long enableEncrypt;
	/**
	 * Algorithm choices are numeric codes passed through unchanged; the field and accessor names
	 * keep the spelling "Encypt".
	 */
	private long encyptAlg;
	private String dataPassword;
	private long enableCmprs;
	private long cmprsAlg;
	private long enableGDD;
	/**
	 * A data store has both a name and a separate display name; the two fields start with
	 * capitals, and their accessors are getDSName and getDSDisplayName.
	 */
	private String DSName;
	private String DSDisplayName;

	public long getEnableEncrypt() {
		return enableEncrypt;
	}

	public void setEnableEncrypt(long enableEncrypt) {
		this.enableEncrypt = enableEncrypt;
	}

	public long getEncyptAlg() {
		return encyptAlg;
	}

	public void setEncyptAlg(long encyptAlg) {
		this.encyptAlg = encyptAlg;
	}

	public String getDataPassword() {
		return dataPassword;
	}

	public void setDataPassword(String dataPassword) {
		this.dataPassword = dataPassword;
	}

	public long getEnableCmprs() {
		return enableCmprs;
	}

	public void setEnableCmprs(long enableCmprs) {
		this.enableCmprs = enableCmprs;
	}

	public long getCmprsAlg() {
		return cmprsAlg;
	}

	public void setCmprsAlg(long cmprsAlg) {
		this.cmprsAlg = cmprsAlg;
	}

	public long getEnableGDD() {
		return enableGDD;
	}

	public void setEnableGDD(long enableGDD) {
		this.enableGDD = enableGDD;
	}

	public String getDSName() {
		return DSName;
	}

	public void setDSName(String DSName) {
		this.DSName = DSName;
	}

	public String getDSDisplayName() {
		return DSDisplayName;
	}

	public void setDSDisplayName(String DSDisplayName) {
		this.DSDisplayName = DSDisplayName;
	}

}
