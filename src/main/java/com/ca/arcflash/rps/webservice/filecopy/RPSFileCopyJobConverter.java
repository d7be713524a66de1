/*
 * Fills an ArchiveJobScript field by field for a single node. Its inputs are the plan's file copy
 * or file archive configuration, the caller's session group and the node's client info. Fields the
 * plan does not set get fixed values such as empty strings or zero.
 */
package com.ca.arcflash.rps.webservice.filecopy;

import com.ca.arcflash.common.BucketNameEncoder;
import com.ca.arcflash.common.CommonUtil;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.common.RPSSessionGroup;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.webservice.data.archive.ArchiveCloudDestInfo;
import com.ca.arcflash.webservice.data.archive.ArchiveConfiguration;
import com.ca.arcflash.webservice.data.archive.ArchiveDiskDestInfo;
import com.ca.arcflash.webservice.data.archive.ArchiveJobScript;
import com.ca.arcflash.webservice.data.archive.ArchivePolicy;
import com.ca.arcflash.webservice.data.archive.FileCopyPolicy;
import com.ca.arcflash.webservice.data.archive.JobScriptArchiveNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the job script of a file copy (8), file copy purge (9) or file archive (70) job of a node
 * from its plan: the node's session to read, and the destination (drive folder of the node, or
 * cloud bucket "arcserve-<node>-<bucket>") with the plan's settings, passwords decrypted.
 */
public class RPSFileCopyJobConverter {

	public ArchiveJobScript convert(RPSPolicy policy, long jobType, long shrmemid, String d2dServerName,
			RPSSessionGroup sessionGroup, String backupSessionPath, String backupSessionId, String dataStoreHashKey,
			RPSD2DServerInfo clientInfo, String rpsServerName, String dataStoreName) {
		// the purge (9) purges what the plan's file archive settings keep, as RPSFileCopyPurgeService reads them
		ArchiveConfiguration config = jobType == 70L || jobType == 9L ? policy.getFileArchiveConfiguration()
				: policy.getFileCopyConfiguration();
		// Works on the configuration object the plan holds, so the plan passed in carries
		// decrypted passwords afterwards.
		RPSFileCopyUtil.commonDecrypt(config);
		// The client name wins when set; otherwise the caller's server name is used for the node
		// name, the comment and the destination names.
		String host = clientInfo != null && !StringUtil.isEmptyOrNull(clientInfo.getClientName()) ? clientInfo.getClientName() : d2dServerName;

		ArchiveJobScript script = new ArchiveJobScript();
		script.setUlVersion(1);
		// The casts keep only the low 32 bits of the job type and the shared memory id.
		script.setUsJobType((int) jobType);
		script.setUlShrMemID((int) shrmemid);
		script.setDwCompressionLevel(config.getCompressionLevel() == null ? 0 : config.getCompressionLevel().intValue());
		if (sessionGroup != null) {
			script.setBackupDestinationPath(sessionGroup.getSessionRootPath());
			script.setBackupUserName(sessionGroup.getUserName());
			script.setbackupPassword(sessionGroup.getPassword());
		} else {
			script.setBackupDestinationPath("");
			script.setBackupUserName("");
			script.setbackupPassword("");
		}
		script.setUsRestPoint(config.getFileVersionRetentionCount());

		JobScriptArchiveNode node = new JobScriptArchiveNode();
		node.setPwszNodeName(host);
		node.setPwszSessPath(backupSessionPath == null ? "" : backupSessionPath);
		// A session id such as " 12 " gives 12; null, empty or non-numeric text gives 0 rather
		// than failing.
		int sessNum = 0;
		try {
			sessNum = StringUtil.isEmptyOrNull(backupSessionId) ? 0 : Integer.parseInt(backupSessionId.trim());
		} catch (NumberFormatException e) {
			sessNum = 0;
		}
		node.setUlSessNum(sessNum);
		node.setNVolumeApp(config.getArchiveSources() == null ? 0 : config.getArchiveSources().length);
		List<JobScriptArchiveNode> nodes = new ArrayList<JobScriptArchiveNode>(1);
		nodes.add(node);
		script.setNNodeItems(1);
		script.setPAFNodeList(nodes);
		script.setPwszAfterJob("");
		script.setPwszBeforeJob("");
		// Joins the job type text, node, data store and server names, e.g. "<type text> node1
		// ds1@rps1".
		script.setPwszComments(RPSCommonUtil.jobType2String(jobType) + " " + host + " " + dataStoreName + "@" + rpsServerName);
		script.setPwszPrePostUser("");
		script.setPwszPrePostPassword("");
		script.setlEncryption(config.isbEncryption() ? 1 : 0);
		script.setEncryptionPassword(config.isbEncryption() ? config.getEncryptionPassword() : "");

		if (config.isbArchiveToDrive()) {
			ArchiveDiskDestInfo disk = new ArchiveDiskDestInfo();
			// Without client info, the host name is appended to the drive path in place of the
			// client's backup destination.
			String backupDest = clientInfo != null ? clientInfo.getBackupDestination() : host;
			disk.setArchiveDiskDestPath(RPSCommonUtil.appendHostNameToDestination(config.getStrArchiveToDrivePath(), backupDest));
			disk.setArchiveDiskUserName(config.getStrArchiveDestinationUserName());
			disk.setArchiveDiskPassword(config.getStrArchiveDestinationPassword());
			script.setDiskDestInfo(disk);
			// When both drive and cloud are on, the cloud block runs later and its vendor type
			// overwrites this 4.
			script.setDwArchiveDestType(4L);
		}
		if (config.isbArchiveToCloud() && config.getCloudConfig() != null) {
			ArchiveCloudDestInfo cloud = config.getCloudConfig();
			String bucket = cloud.getcloudBucketName();
			if (!StringUtil.isEmptyOrNull(bucket)) {
				// For host "node1" and bucket "b" the name becomes "arcserve-node1-b"; it is set
				// on the plan's own cloud configuration, which the script then holds.
				cloud.setcloudBucketName("arcserve-" + host + "-" + bucket);
				try {
					// If encoding throws, the encoded name keeps whatever it held before.
					cloud.setEncodedCloudBucketName("arcserve-" + BucketNameEncoder.encodeWithUTF8(host + "-" + bucket));
				} catch (Exception e) {
					// the plain name stays usable
				}
			}
			script.setCloudDestInfo(cloud);
			script.setDwArchiveDestType(cloud.getcloudVendorType());
		}
		script.setDwArchiveLogDays(10);
		script.setPwszCatalogDirPath(StringUtil.isEmptyOrNull(config.getStrCatalogPath()) ? CommonUtil.D2DInstallPath
				: config.getStrCatalogPath());
		script.setPwszCatalogDirUserName(config.getStrCatalogDirUserName());
		script.setPwszCatalogDirPassword(config.getStrCatalogDirPassword());
		// The policy lists are created empty, and only when the plan has sources; otherwise they
		// stay as the new script left them.
		if (config.getArchiveSources() != null && config.getArchiveSources().length > 0) {
			script.setpArchivePolicy(new ArrayList<ArchivePolicy>());
			script.setpFileCopyPolicy(new ArrayList<FileCopyPolicy>());
		}
		return script;
	}
}
