/*
 * Describes a cloud destination: the vendor URL, type and name, the bucket and region, account
 * credentials, certificate, contract and project ids, and proxy settings. Each accessor reads or
 * writes one field, and JAXB binds the fields directly. As a result, the mixed getter casing, such
 * as getcloudVendorURL or getRRSFlag, has no effect on the XML names, which come from the field
 * names. ArchiveConfiguration, ArchiveDestinationConfig and ArchiveJobScript all hold instances of
 * this class.
 */
package com.ca.arcflash.webservice.data.archive;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Cloud destination of a file copy or archive: vendor, bucket, account and proxy. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ArchiveCloudDestInfo implements Serializable {
	/**
	 * Changing this value breaks deserialization of stored instances of every class that holds
	 * this one.
	 */
	private static final long serialVersionUID = 538283025L;
	private String cloudVendorURL;
	private String accountName;
	private String id;
	/**
	 * cloudBucketName and encodedCloudBucketName are stored separately. Neither is derived from
	 * the other here, so a caller that changes one must set the other itself.
	 */
	private String cloudBucketName;
	private String encodedCloudBucketName;
	private String cloudBucketRegionName;
	/**
	 * The certificate password and path are plain strings, kept as given without checks.
	 */
	private String cloudCertificatePassword;
	private String cloudCertificatePath;
	/**
	 * Vendor type and sub-vendor type are raw long codes whose meanings are not defined here. Both
	 * default to 0 when unset.
	 */
	private long cloudVendorType;
	private long cloudSubVendorType;
	/**
	 * This name field is independent of the type codes above; nothing here keeps them consistent.
	 */
	private String cloudVendorName;
	private String cloudVendorUserName;
	private String cloudVendorPassword;
	private String contractNumber;
	private String projectId;
	private String cloudProxyPassword;
	/**
	 * Stored as a long without a range check, so values outside the TCP port range are kept as
	 * given; 0 means unset.
	 */
	private long cloudProxyPort;
	/**
	 * The proxy flags are independent of the server, user and password fields. When cloudUseProxy
	 * is false, those values stay stored, because nothing here clears them.
	 */
	private boolean cloudProxyRequireAuth;
	private String cloudProxyServerName;
	private String cloudProxyUserName;
	private boolean cloudUseProxy;
	/**
	 * A long rather than a boolean. Its XML element name comes from this field name, not from the
	 * getRRSFlag accessor.
	 */
	private long rRSFlag;

	/**
	 * Lower-case after "get"; JavaBeans tools derive property names from such accessors, but JAXB
	 * field binding ignores them.
	 */
	public String getcloudVendorURL() {
		return cloudVendorURL;
	}

	public void setcloudVendorURL(String cloudVendorURL) {
		this.cloudVendorURL = cloudVendorURL;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getcloudBucketName() {
		return cloudBucketName;
	}

	public void setcloudBucketName(String cloudBucketName) {
		this.cloudBucketName = cloudBucketName;
	}

	public String getEncodedCloudBucketName() {
		return encodedCloudBucketName;
	}

	public void setEncodedCloudBucketName(String encodedCloudBucketName) {
		this.encodedCloudBucketName = encodedCloudBucketName;
	}

	public String getcloudBucketRegionName() {
		return cloudBucketRegionName;
	}

	public void setcloudBucketRegionName(String cloudBucketRegionName) {
		this.cloudBucketRegionName = cloudBucketRegionName;
	}

	public String getcloudCertificatePassword() {
		return cloudCertificatePassword;
	}

	public void setcloudCertificatePassword(String cloudCertificatePassword) {
		this.cloudCertificatePassword = cloudCertificatePassword;
	}

	public String getcloudCertificatePath() {
		return cloudCertificatePath;
	}

	public void setcloudCertificatePath(String cloudCertificatePath) {
		this.cloudCertificatePath = cloudCertificatePath;
	}

	public long getcloudVendorType() {
		return cloudVendorType;
	}

	public void setcloudVendorType(long cloudVendorType) {
		this.cloudVendorType = cloudVendorType;
	}

	public long getCloudSubVendorType() {
		return cloudSubVendorType;
	}

	public void setCloudSubVendorType(long cloudSubVendorType) {
		this.cloudSubVendorType = cloudSubVendorType;
	}

	public String getCloudVendorName() {
		return cloudVendorName;
	}

	public void setCloudVendorName(String cloudVendorName) {
		this.cloudVendorName = cloudVendorName;
	}

	public String getcloudVendorUserName() {
		return cloudVendorUserName;
	}

	public void setcloudVendorUserName(String cloudVendorUserName) {
		this.cloudVendorUserName = cloudVendorUserName;
	}

	public String getcloudVendorPassword() {
		return cloudVendorPassword;
	}

	public void setcloudVendorPassword(String cloudVendorPassword) {
		this.cloudVendorPassword = cloudVendorPassword;
	}

	public String getContractNumber() {
		return contractNumber;
	}

	public void setContractNumber(String contractNumber) {
		this.contractNumber = contractNumber;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getcloudProxyPassword() {
		return cloudProxyPassword;
	}

	public void setcloudProxyPassword(String cloudProxyPassword) {
		this.cloudProxyPassword = cloudProxyPassword;
	}

	/**
	 * The getter returns the raw long; a caller passing it to an int port parameter must narrow
	 * it.
	 */
	public long getcloudProxyPort() {
		return cloudProxyPort;
	}

	public void setcloudProxyPort(long cloudProxyPort) {
		this.cloudProxyPort = cloudProxyPort;
	}

	public boolean iscloudProxyRequireAuth() {
		return cloudProxyRequireAuth;
	}

	public void setcloudProxyRequireAuth(boolean cloudProxyRequireAuth) {
		this.cloudProxyRequireAuth = cloudProxyRequireAuth;
	}

	public String getcloudProxyServerName() {
		return cloudProxyServerName;
	}

	public void setcloudProxyServerName(String cloudProxyServerName) {
		this.cloudProxyServerName = cloudProxyServerName;
	}

	public String getcloudProxyUserName() {
		return cloudProxyUserName;
	}

	public void setcloudProxyUserName(String cloudProxyUserName) {
		this.cloudProxyUserName = cloudProxyUserName;
	}

	public boolean iscloudUseProxy() {
		return cloudUseProxy;
	}

	public void setcloudUseProxy(boolean cloudUseProxy) {
		this.cloudUseProxy = cloudUseProxy;
	}

	/**
	 * Accessor casing differs from the field; only the field name reaches the XML.
	 */
	public long getRRSFlag() {
		return rRSFlag;
	}

	public void setRRSFlag(long rRSFlag) {
		this.rRSFlag = rRSFlag;
	}
}
