package com.ca.arcflash.rps.webservice.filecopy;

import com.ca.arcflash.common.BucketNameEncoder;
import com.ca.arcflash.common.CommonUtil;
import com.ca.arcflash.common.MessageIDEnum;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.jni.RPSNativeFacadeImpl;
import com.ca.arcflash.rps.jni.model.JArchiveCatalogDetail;
import com.ca.arcflash.rps.jni.model.JArchiveFileVersionDetail;
import com.ca.arcflash.rps.webservice.util.RPSActivityLogUtil;
import com.ca.arcflash.rps.webservice.util.WebServiceMessages;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.service.jni.CommonNativeInstance;
import com.ca.arcflash.service.util.ServiceUtils;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.archive.ArchiveCloudDestInfo;
import com.ca.arcflash.webservice.data.archive.ArchiveConfiguration;
import com.ca.arcflash.webservice.data.archive.ArchiveDestinationConfig;
import com.ca.arcflash.webservice.data.archive.ArchiveDiskDestInfo;
import com.ca.arcflash.webservice.data.archive.ArchiveJobScript;
import com.ca.arcflash.webservice.data.archive.ArchivePolicy;
import com.ca.arcflash.webservice.data.archive.ArchiveSourceInfoConfiguration;
import com.ca.arcflash.webservice.data.archive.FileCopyPolicy;
import com.ca.arcflash.webservice.data.archive.JobScriptArchiveNode;
import com.ca.arcflash.webservice.data.catalog.ArchiveCatalogItem;
import com.ca.arcflash.webservice.data.catalog.ArchiveFileVerionDetail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

/**
 * Stateless holder of static methods; it is never instantiated by the code shown.
 */
public class RPSFileCopyUtil {
	private static final Logger logger = Logger.getLogger(RPSFileCopyUtil.class);
	/**
	 * Copies the plain fields of a native catalog entry and, when the entry reports versions,
	 * builds one ArchiveFileVerionDetail per version with sizes, times and server time-zone
	 * offsets filled in.
	 */
	public static ArchiveCatalogItem convert2ArchiveCatalogItem(
			JArchiveCatalogDetail detail) {
		ArchiveCatalogItem item = new ArchiveCatalogItem();
		item.setName(detail.getName());
		item.setVolumeHandle(detail.getVolumeHandle());
		item.setPath(detail.getFullPath());
		item.setFullPath(detail.getFullPath());
		item.setType(detail.getType());
		item.setChildrenCount(detail.getChildrenCount());

		// The count arrives as a string; null counts as 0, and a non-numeric string makes
		// parseLong throw NumberFormatException.
		Long lFileVersionsCount = detail.getVersionsCount() == null ? 0 : Long
				.parseLong(detail.getVersionsCount());
		item.setVersionsCount(lFileVersionsCount);

		// With zero or negative versions the item is returned with no version array set, so
		// callers must allow a null list.
		if (lFileVersionsCount <= 0) {
			return item;
		}
		// The array is sized from the reported count, not from the native list, so the list must
		// hold at least that many entries or get(iIndex) throws.
		ArchiveFileVerionDetail[] fileVersionsList = new ArchiveFileVerionDetail[lFileVersionsCount
				.intValue()];

		for (int iIndex = 0; iIndex < lFileVersionsCount; iIndex++) {

			JArchiveFileVersionDetail FileDetail = detail
					.getfileVersionsList().get(iIndex);
			fileVersionsList[iIndex] = new ArchiveFileVerionDetail();

			fileVersionsList[iIndex].setVersion(Integer.parseInt(FileDetail
					.getVersion()));
			// The size is rebuilt from its two parts as the high part shifted left 32 bits plus
			// the low part.
			fileVersionsList[iIndex].setFileSize((FileDetail.getFileSizeHigh()
					<< 32) + FileDetail.getFileSizeLow());

			// convert the filetime to java time
			long longModifytime = FileDetail.getmodDateTime();
			// 116444736000000000 is the number of 100-nanosecond ticks between the Windows
			// FILETIME epoch (1601-01-01) and the Unix epoch (1970-01-01), and dividing by 10000
			// turns ticks into milliseconds; for example, a FILETIME of 116444736000010000 becomes
			// 1 ms after 1970.
			long javaModifyTime = longModifytime - 116444736000000000l;
			javaModifyTime /= 10000;
			fileVersionsList[iIndex].setModifiedTime(new Date(javaModifyTime));

			long longArchivetime = FileDetail.getarchiveDateTime();
			long javaArchiveTime = longArchivetime - 116444736000000000l;
			javaArchiveTime /= 10000;
			fileVersionsList[iIndex]
					.setArchivedTime(new Date(javaArchiveTime));
			fileVersionsList[iIndex].setFileType(FileDetail.getFileType());
			// The offsets are computed from the Date objects just stored, so these two calls must
			// stay after the time setters.
			fileVersionsList[iIndex]
					.setArchivedTimeZoneOffset(ServiceUtils
							.getServerTimeZoneOffsetByDate(fileVersionsList[iIndex]
									.getArchivedTime()));
			fileVersionsList[iIndex]
					.setModifiedTimeZoneOffset(ServiceUtils
							.getServerTimeZoneOffsetByDate(fileVersionsList[iIndex]
									.getModifiedTime()));
		}
		item.setfileVersionsList(fileVersionsList);
		return item;
	}

	/**
	 * Replaces each non-empty password field of the configuration with its decrypted form, in
	 * place, and mirrors commonEncrypt field for field. Nothing marks whether the object is
	 * currently encrypted, so each call must be matched with the opposite call by the caller.
	 */
	public static void commonDecrypt(ArchiveConfiguration config) {
		logger.debug("common decrypt - start");
		// The data encryption password is handled only when encryption is switched on; otherwise
		// it is left untouched.
		if (config.isbEncryption()
				&& !StringUtil.isEmptyOrNull(config.getEncryptionPassword())) {
			config.setEncryptionPassword(CommonNativeInstance
					.getICommonNative()
					.decrypt(config.getEncryptionPassword()));
		}

		// Drive and cloud are exclusive here: if the drive flag is set, the cloud passwords are
		// not touched even when the cloud flag is also set.
		if (config.isbArchiveToDrive()) {
			if (!StringUtil.isEmptyOrNull(config
					.getStrArchiveDestinationPassword())) {
				config.setStrArchiveDestinationPassword(CommonNativeInstance
						.getICommonNative().decrypt(
								config.getStrArchiveDestinationPassword()));
			}
		} else if (config.isbArchiveToCloud() && config.getCloudConfig() != null) {

			if (!StringUtil.isEmptyOrNull(config.getCloudConfig()
					.getcloudVendorPassword())) {
				config.getCloudConfig().setcloudVendorPassword(
						CommonNativeInstance.getICommonNative()
								.decrypt(
										config.getCloudConfig()
												.getcloudVendorPassword()));
			}

			if (!StringUtil.isEmptyOrNull(config.getCloudConfig()
					.getcloudCertificatePassword())) {
				config.getCloudConfig()
						.setcloudCertificatePassword(
								CommonNativeInstance
										.getICommonNative()
										.decrypt(
												config.getCloudConfig()
														.getcloudCertificatePassword()));
			}

			if (!StringUtil.isEmptyOrNull(config.getCloudConfig()
					.getcloudProxyPassword())) {
				config.getCloudConfig().setcloudProxyPassword(
						CommonNativeInstance.getICommonNative().decrypt(
								config.getCloudConfig()
										.getcloudProxyPassword()));
			}
		}
		// The catalog directory password is handled whatever the destination type.
		if (!StringUtil.isEmptyOrNull(config.getStrCatalogDirPassword())) {
			config.setStrCatalogDirPassword(CommonNativeInstance
					.getICommonNative().decrypt(
							config.getStrCatalogDirPassword()));
		}
		logger.debug("common decrypt - end");
	}

	/**
	 * Encrypts the same fields, under the same conditions, that commonDecrypt decrypts, so a
	 * decrypt followed by an encrypt leaves the same set of fields transformed.
	 */
	public static void commonEncrypt(ArchiveConfiguration config) {
		logger.debug("common encrypt - start");
		if (config.isbEncryption()
				&& !StringUtil.isEmptyOrNull(config.getEncryptionPassword())) {
			config.setEncryptionPassword(CommonNativeInstance
					.getICommonNative()
					.encrypt(config.getEncryptionPassword()));
		}

		if (config.isbArchiveToDrive()) {
			if (!StringUtil.isEmptyOrNull(config
					.getStrArchiveDestinationPassword())) {
				config.setStrArchiveDestinationPassword(CommonNativeInstance
						.getICommonNative().encrypt(
								config.getStrArchiveDestinationPassword()));
			}
		} else if (config.isbArchiveToCloud() && config.getCloudConfig() != null) {

			if (!StringUtil.isEmptyOrNull(config.getCloudConfig()
					.getcloudVendorPassword())) {
				config.getCloudConfig().setcloudVendorPassword(
						CommonNativeInstance.getICommonNative().encrypt(
								config.getCloudConfig()
										.getcloudVendorPassword()));
			}

			if (!StringUtil.isEmptyOrNull(config.getCloudConfig()
					.getcloudCertificatePassword())) {
				config.getCloudConfig()
						.setcloudCertificatePassword(
								CommonNativeInstance
										.getICommonNative()
										.encrypt(
												config.getCloudConfig()
														.getcloudCertificatePassword()));
			}

			if (!StringUtil.isEmptyOrNull(config.getCloudConfig()
					.getcloudProxyPassword())) {
				config.getCloudConfig().setcloudProxyPassword(
						CommonNativeInstance.getICommonNative().encrypt(
								config.getCloudConfig()
										.getcloudProxyPassword()));
			}
		}
		if (!StringUtil.isEmptyOrNull(config.getStrCatalogDirPassword())) {
			config.setStrCatalogDirPassword(CommonNativeInstance
					.getICommonNative().encrypt(
							config.getStrCatalogDirPassword()));
		}
		logger.debug("common encrypt - end");
	}

	/**
	 * Decrypts only the destination passwords of an ArchiveDestinationConfig, in place; unlike
	 * commonDecrypt it does not touch encryption or catalog passwords.
	 */
	public static void decryptArchiveDestination(ArchiveDestinationConfig destInfo) {

		// The drive and cloud checks are independent ifs, so both sets of passwords are decrypted
		// when both flags are set.
		if ((destInfo.isbArchiveToDrive())
				&& (!StringUtil.isEmptyOrNull(destInfo
						.getStrArchiveDestinationPassword()))) {
			logger.debug("archive to drive with password");
			destInfo.setStrArchiveDestinationPassword(CommonNativeInstance
					.getICommonNative().decrypt(
							destInfo.getStrArchiveDestinationPassword()));
		}

		// The cloud config is dereferenced without a null check, so it must be present whenever
		// the cloud flag is set.
		if (destInfo.isbArchiveToCloud()) {
			logger.debug("archive to cloud");
			if (!StringUtil.isEmptyOrNull(destInfo.getCloudConfig()
					.getcloudVendorPassword())) {
				destInfo.getCloudConfig().setcloudVendorPassword(
						CommonNativeInstance.getICommonNative().decrypt(
								destInfo.getCloudConfig()
										.getcloudVendorPassword()));
			}
			if (!StringUtil.isEmptyOrNull(destInfo.getCloudConfig()
					.getcloudCertificatePassword())) {
				destInfo.getCloudConfig()
						.setcloudCertificatePassword(
								CommonNativeInstance
										.getICommonNative()
										.decrypt(
												destInfo.getCloudConfig()
														.getcloudCertificatePassword()));
			}
			if (!StringUtil.isEmptyOrNull(destInfo.getCloudConfig()
					.getcloudProxyPassword())) {
				destInfo.getCloudConfig().setcloudProxyPassword(
						CommonNativeInstance.getICommonNative().decrypt(
								destInfo.getCloudConfig()
										.getcloudProxyPassword()));
			}
		}
	}

	/**
	 * Diagnostic only: writes the job key and each trigger's key and next fire time at debug level
	 * and returns nothing.
	 */
	public static void getTriggersDetailByJob(Scheduler scheduler, JobKey jobKey) {
		try {
			List<? extends Trigger> triggers = scheduler.getTriggersOfJob(jobKey);
			if (triggers == null) {
				logger.debug("trigger list is null");
				return;
			}
			logger.debug("Job : " + jobKey.getName() + "@" + jobKey.getGroup());
			for (Trigger t : triggers) {
				logger.debug("Trigger : " + t.getKey().getName() + "@"
						+ t.getKey().getGroup()
						+ ", the next fire time : " + t.getNextFireTime());
			}

		} catch (SchedulerException e) {
			// Scheduler failures are logged and swallowed, so callers never see an exception from
			// this method.
			logger.error(e);
		}
	}

	/**
	 * Returns the part before the first backslash, for example "CORP\alice" gives "CORP"; a name
	 * with no backslash, an empty name or null gives "".
	 */
	public static String getDomainName(String fullName) {
		logger.debug("Start getDomainName");
		String strDomain = "";
		if (StringUtil.isEmptyOrNull(fullName)) {
			return strDomain;
		}

		int pos = fullName.indexOf("\\");
		if (pos != -1) {
			strDomain = fullName.substring(0, pos);
		}
		logger.debug("End getDomainName :" + strDomain);
		return strDomain;
	}

	/**
	 * Returns the part after the first backslash, for example "CORP\alice" gives "alice" and
	 * "A\B\C" gives "B\C"; a name with no backslash is returned whole, and null or empty gives "".
	 */
	public static String getUserName(String fullName) {
		logger.debug("Start getUserName");
		String strUser = "";
		if (StringUtil.isEmptyOrNull(fullName)) {
			return strUser;
		}

		int pos = fullName.indexOf("\\");
		if (pos == -1) {
			strUser = fullName;
		} else {
			strUser = fullName.substring(pos + 1);
		}
		logger.debug("End getUserName: " + strUser);
		return strUser;
	}
	/**
	 * Builds an ArchiveJobScript for one node from the configuration, resolves the actual disk
	 * path or cloud bucket name, writes a destination entry to the activity log, and has the
	 * native layer validate it. The method returns normally only when the returned codes map to no
	 * error.
	 */
	public static void validateSettings(
			ArchiveConfiguration fileCopyConfiguration, String agentBackupDest,
			String agentHostName, String agentUUID, int jobType)
			throws ServiceException {

		logger.info("inside rps filecopy service to filecopy PFC validateSettings");
		ArchiveJobScript result = new ArchiveJobScript();
		result.setUlVersion(1);
		result.setUsJobType(jobType);
		result.setUlShrMemID(0);
		result.setDwCompressionLevel(fileCopyConfiguration.getCompressionLevel()
				.intValue());
		result.setBackupDestinationPath("");
		result.setBackupUserName("");
		result.setbackupPassword("");
		result.setUsRestPoint(fileCopyConfiguration.getFileVersionRetentionCount());
		// The count of node items is 1 to match the single-node list built just below.
		result.setNNodeItems(1);
		JobScriptArchiveNode archiveNode = new JobScriptArchiveNode();
		archiveNode.setPwszNodeName(agentHostName);
		archiveNode.setPwszSessPath("");
		archiveNode.setUlSessNum(1);
		// Every archive source counts as one volume of the node; a null source array counts as 0.
		archiveNode
				.setNVolumeApp(fileCopyConfiguration.getArchiveSources() == null ? 0
						: fileCopyConfiguration.getArchiveSources().length);
		ArrayList<JobScriptArchiveNode> nodeList = new ArrayList<JobScriptArchiveNode>(
				1);
		nodeList.add(archiveNode);
		result.setPAFNodeList(nodeList);
		result.setPwszAfterJob("");
		result.setPwszBeforeJob("");
		result.setPwszComments("run filecopy job");
		result.setPwszPrePostUser("");
		result.setPwszPrePostPassword("");

		// Encryption is passed to the native layer as 1 or 0, with an empty password string when
		// it is off.
		if (fileCopyConfiguration.isbEncryption()) {
			result.setlEncryption(1);
			result.setEncryptionPassword(fileCopyConfiguration
					.getEncryptionPassword());
		} else {
			result.setlEncryption(0);
			result.setEncryptionPassword("");
		}

		String path = null;
		ArchiveDiskDestInfo diskDestInfo = null;

		// The drive path is first tried in the naming form from appendHostNameToDestination;
		// isArchiveDestinationInUse decides whether the form from
		// appendHostNameToDestinationWithAS replaces it.
		if (fileCopyConfiguration.isbArchiveToDrive()) {
			diskDestInfo = new ArchiveDiskDestInfo();
			path =
				RPSCommonUtil.appendHostNameToDestination(
						fileCopyConfiguration.getStrArchiveToDrivePath(),agentBackupDest);
			diskDestInfo.setArchiveDiskDestPath(path);
			diskDestInfo.setArchiveDiskUserName(fileCopyConfiguration
					.getStrArchiveDestinationUserName());
			diskDestInfo.setArchiveDiskPassword(fileCopyConfiguration
					.getStrArchiveDestinationPassword());
			// Destination type 4 is set for disk; if the cloud flag is also set, the cloud vendor
			// type set later overwrites it.
			result.setDwArchiveDestType(4L);
			result.setDiskDestInfo(diskDestInfo);
			// The disk info must be attached before this probe because the native call reads it
			// from the script.
			Boolean destExists = new RPSNativeFacadeImpl().isArchiveDestinationInUse(result);
			// fall back to the alternate destination naming when the first one is not in use
			if (!destExists) {
				path =
					RPSCommonUtil.appendHostNameToDestinationWithAS(
							fileCopyConfiguration.getStrArchiveToDrivePath(),agentBackupDest);
				diskDestInfo.setArchiveDiskDestPath(path);
			}
		}
		// Set again outside the branch so the script carries null disk info when the destination
		// is not a drive.
		result.setDiskDestInfo(diskDestInfo);
		result.setDwArchiveLogDays(10);

		ArchiveCloudDestInfo cloudDestInfo = null;
		// The cloud config must be non-null when the cloud flag is set, since its getters are
		// called without a check.
		if (fileCopyConfiguration.isbArchiveToCloud()) {
			cloudDestInfo = new ArchiveCloudDestInfo();
			cloudDestInfo.setcloudVendorURL(fileCopyConfiguration
					.getCloudConfig().getcloudVendorURL());
			cloudDestInfo.setAccountName(fileCopyConfiguration.getCloudConfig()
					.getAccountName());
			cloudDestInfo.setId(fileCopyConfiguration.getCloudConfig().getId());
			String bucketName = fileCopyConfiguration.getCloudConfig().getcloudBucketName();
			String encodedBucketName =
				fileCopyConfiguration.getCloudConfig().getEncodedCloudBucketName();

			// Bucket names are built as prefix + host + "-" + name; for host "srv1" and bucket
			// "data" this gives "arcserve-srv1-data", or "as-srv1-data" after the fallback below.
			String bucketNamePrefix = "arcserve-";
			if (!StringUtil.isEmptyOrNull(bucketName)) {
				cloudDestInfo.setcloudBucketName(bucketNamePrefix
						+ agentHostName + "-" + bucketName);
			}

			// The encoded name prefers the configured encoded bucket name and otherwise encodes
			// the plain one; an encoding failure is only logged and leaves the encoded name unset.
			if (!StringUtil.isEmptyOrNull(encodedBucketName)) {
				try {
					cloudDestInfo.setEncodedCloudBucketName(
							bucketNamePrefix +
							BucketNameEncoder.encodeWithUTF8(agentHostName + "-" + encodedBucketName));
				} catch (Exception e) {
					logger.error(e);
				}
			} else if (!StringUtil.isEmptyOrNull(bucketName)) {
				try {
					cloudDestInfo.setEncodedCloudBucketName(
							bucketNamePrefix +
							BucketNameEncoder.encodeWithUTF8(agentHostName + "-" + bucketName));
				} catch (Exception e) {
					logger.error(e);
				}
			}

			cloudDestInfo.setcloudBucketRegionName(fileCopyConfiguration
					.getCloudConfig().getcloudBucketRegionName());
			cloudDestInfo.setcloudCertificatePassword("");
			cloudDestInfo.setcloudCertificatePath("");
			cloudDestInfo.setcloudVendorType(fileCopyConfiguration
					.getCloudConfig().getcloudVendorType());
			cloudDestInfo.setCloudSubVendorType(fileCopyConfiguration
					.getCloudConfig().getCloudSubVendorType());
			cloudDestInfo.setcloudVendorUserName(fileCopyConfiguration
					.getCloudConfig().getcloudVendorUserName());
			cloudDestInfo.setcloudVendorPassword(fileCopyConfiguration
					.getCloudConfig().getcloudVendorPassword());
			cloudDestInfo.setContractNumber(fileCopyConfiguration
					.getCloudConfig().getContractNumber());
			cloudDestInfo.setProjectId(fileCopyConfiguration.getCloudConfig()
					.getProjectId());
			cloudDestInfo.setcloudProxyPassword(fileCopyConfiguration
					.getCloudConfig().getcloudProxyPassword());
			cloudDestInfo.setcloudProxyPort(fileCopyConfiguration
					.getCloudConfig().getcloudProxyPort());
			cloudDestInfo.setcloudProxyRequireAuth(fileCopyConfiguration
					.getCloudConfig().iscloudProxyRequireAuth());
			cloudDestInfo.setcloudProxyServerName(fileCopyConfiguration
					.getCloudConfig().getcloudProxyServerName());
			cloudDestInfo.setcloudProxyUserName(fileCopyConfiguration
					.getCloudConfig().getcloudProxyUserName());
			cloudDestInfo.setcloudUseProxy(fileCopyConfiguration
					.getCloudConfig().iscloudUseProxy());
			cloudDestInfo.setRRSFlag(fileCopyConfiguration.getCloudConfig()
					.getRRSFlag());
			// Destination type for a cloud target is the vendor type itself.
			result.setDwArchiveDestType(fileCopyConfiguration.getCloudConfig()
					.getcloudVendorType());
			// The probe uses the names built with the "arcserve-" prefix, so all bucket fields
			// must be set before this call.
			long isCloudDestExists = new RPSNativeFacadeImpl().isBucketExists(cloudDestInfo);
			// bucket with the first prefix not found: switch to the alternate prefix
			if ((int) isCloudDestExists == 0) {
				// A result of 0 rebuilds both names with the "as-" prefix, following the same
				// rules as above; any other result keeps "arcserve-".
				bucketNamePrefix = "as-";

				if (!StringUtil.isEmptyOrNull(bucketName)) {
					cloudDestInfo.setcloudBucketName(bucketNamePrefix
							+ agentHostName + "-" + bucketName);
				}

				if (!StringUtil.isEmptyOrNull(encodedBucketName)) {
					try {
						cloudDestInfo.setEncodedCloudBucketName(
								bucketNamePrefix +
								BucketNameEncoder.encodeWithUTF8(agentHostName + "-" + encodedBucketName));
					} catch (Exception e) {
						logger.error(e);
					}
				} else if (!StringUtil.isEmptyOrNull(bucketName)) {
					try {
						cloudDestInfo.setEncodedCloudBucketName(
								bucketNamePrefix +
								BucketNameEncoder.encodeWithUTF8(agentHostName + "-" + bucketName));
					} catch (Exception e) {
						logger.error(e);
					}
				}
			} else if ((int) isCloudDestExists == 500) {
				// 500 is only logged; the "arcserve-" names stay in place.
				logger.info("Returned 500 value from RPSJNI");
			}
		}
		// Null when no cloud target is set, which also decides which destination the activity log
		// reports below.
		result.setCloudDestInfo(cloudDestInfo);

		String destination = null;
		// For cloud, the log shows the bucket name as the user entered it, without prefix or host,
		// falling back to the encoded name when the plain one is null; for a drive it shows the
		// resolved path after any fallback.
		if (cloudDestInfo != null) {
			destination = fileCopyConfiguration.getCloudConfig().getcloudBucketName();
			if (destination == null) {
				destination = fileCopyConfiguration.getCloudConfig().getEncodedCloudBucketName();
			}
		} else {
			destination = path;
		}
		String msg = WebServiceMessages.getResource(
				"fcPFCDestInfo",
				new Object[] { RPSCommonUtil.jobType2String(jobType), destination });
		RPSActivityLogUtil.writeInfoALog(msg,
				MessageIDEnum.MsgID_fcpfcdestinfo,
				agentUUID, -1);
		// An empty or null catalog path defaults to the product install path.
		result.setPwszCatalogDirPath(StringUtil
				.isEmptyOrNull(fileCopyConfiguration.getStrCatalogPath()) ? CommonUtil.D2DInstallPath
				: fileCopyConfiguration.getStrCatalogPath());
		result.setPwszCatalogDirUserName(fileCopyConfiguration
				.getStrCatalogDirUserName());
		result.setPwszCatalogDirPassword(fileCopyConfiguration
				.getStrCatalogDirPassword());
		ArchiveSourceInfoConfiguration[] archiveSources =
			fileCopyConfiguration.getArchiveSources();
		List<ArchivePolicy> archivePolicyList = new ArrayList<ArchivePolicy>();
		List<FileCopyPolicy> fileCopyPolicyList = new ArrayList<FileCopyPolicy>();

		if (archiveSources != null && archiveSources.length > 0) {
			result.setpArchivePolicy(archivePolicyList);

			result.setpFileCopyPolicy(fileCopyPolicyList);
		}
		
		ArrayList<Long> errorList = null;
        try {
            // Any failure of the native call is reported as a generic processing error, so
            // errorList is non-null past this point.
            errorList = new RPSNativeFacadeImpl().validateEncryptionSettings(result);
        } catch (Exception e) {
            
            throw new ServiceException(
                    FlashServiceErrorCode.ArchiveSettings_ProcessingError);
        }
		
		// first entry: validation result, second entry: CCI error code
		long Errorcode = Long.parseLong(errorList.get(0).toString()) ;
        long CCIErrorCode = Long.parseLong(errorList.get(1).toString()) ;
        // The list must hold at least two entries. Errorcode 0 with CCI code 0 is the only pair
        // here that is meant as full success, and 0 with any other CCI code always throws, unknown
        // codes as a CCI internal error.
        if(Errorcode == 0){
            
            if(CCIErrorCode != 0){
				if (CCIErrorCode == 424) {
                    throw new ServiceException(
                            FlashServiceErrorCode.ArchiveSettings_PasswordDoesnotMatch);

				}else if (CCIErrorCode == 601) {
					throw new ServiceException(
							FlashServiceErrorCode.ArchiveSettings_NoDiskSpace);
				} else if (CCIErrorCode == 420) {
					throw new ServiceException(
							FlashServiceErrorCode.REQ_TIME_TOOSKEWED);
				} else if (CCIErrorCode == 602) {
					throw new ServiceException(
							FlashServiceErrorCode.SESSION_CREDENTIAL_CONFLICT);
				} else if (CCIErrorCode == 603) {
					throw new ServiceException(
							FlashServiceErrorCode.BAD_USERNAME);
				} else if (CCIErrorCode == 604) {
					throw new ServiceException(
							FlashServiceErrorCode.INVALID_PASSWORD);
				} else if (CCIErrorCode == 605) {
					throw new ServiceException(
							FlashServiceErrorCode.NO_NETWORK);
				} else if (CCIErrorCode == 421){
					throw new ServiceException(
							FlashServiceErrorCode.Too_Many_Buckets);
				}
				else {
					throw new ServiceException(
							FlashServiceErrorCode.ArchiveSettings_CCIInternalError);
				}
            }
        }
        else{
            // Errorcode -1 means a processing failure unless the CCI code is 601, which is
            // reported as lack of disk space.
            if(Errorcode == -1){
                if(CCIErrorCode == 601){
                    throw new ServiceException(
                            FlashServiceErrorCode.ArchiveSettings_NoDiskSpace);
                }
                else {
                throw new ServiceException(
                        FlashServiceErrorCode.ArchiveSettings_ProcessingError);
                }
            }
           
            // Errorcode 1 throws only for CCI codes 0 and 1; any other CCI code with Errorcode 1
            // reaches the success log below.
            if(Errorcode == 1){
                if(CCIErrorCode == 0){
                throw new ServiceException(
                        FlashServiceErrorCode.ArchiveSettings_AlreayEncrypted);
                }
                else if(CCIErrorCode == 1){
                    throw new ServiceException(
                            FlashServiceErrorCode.ArchiveSettings_NotEncryptedBefore);
                }
                
            }
            else if (Errorcode == 2) {
                // Access failures report the configured drive path, not the resolved path with the
                // host name added.
                throw new ServiceException(
                        FlashServiceErrorCode.ArchiveConfig_CannotAccessDestination,
                        new String[] { fileCopyConfiguration
                                .getStrArchiveToDrivePath() });
            }
            else if (Errorcode == 3) {
                throw new ServiceException(
                        FlashServiceErrorCode.INVALID_PASSWORD);
            }
            else if (Errorcode == 4) {
                throw new ServiceException(
                        FlashServiceErrorCode.BAD_USERNAME);
            }
        }
			// Reached for Errorcode 0 with CCI code 0, and also for any Errorcode or pairing not
			// matched above, for example Errorcode 5.
			msg = WebServiceMessages.getResource(
					"fcPFCSuccess",
					new Object[] { RPSCommonUtil.jobType2String(jobType) });
			RPSActivityLogUtil.writeInfoALog(msg,
					MessageIDEnum.MsgID_fcpfcsuccess, agentUUID,-1);
	}

}
