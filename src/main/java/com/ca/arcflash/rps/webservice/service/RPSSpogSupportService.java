/*
 * Builds a JSON snapshot of this RPS node: its ID, the disk pool's total and unallocated sizes,
 * and the total and usable sizes of the E: and C: volumes. It returns the snapshot Base64-encoded.
 * One shared instance holds a Jackson mapper that every call reuses.
 */
package com.ca.arcflash.rps.webservice.service;

import com.ca.arcflash.common.Base64Util;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.jni.RPSWSJNI;
import com.ca.arcflash.rps.spog.RPSMetaInfo;

import java.nio.file.Paths;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class RPSSpogSupportService {
	private static final Logger logger = Logger.getLogger(RPSSpogSupportService.class);
	private static final RPSSpogSupportService instance = new RPSSpogSupportService();
	
	private RPSSpogSupportService(){
	}
	
	private ObjectMapper mapper = new ObjectMapper();
	
	public static final RPSSpogSupportService getInstance(){
		return instance;
	}
	
	public String getRpsMetaData(){
		String ret = "{}";
		// Only a SPOG-managed node gathers metrics; any other node gets the encoded empty object
		// "{}".
		if(RPSCommonUtil.isManageBySpog()){
			RPSMetaInfo metaInfo = new RPSMetaInfo();
			try {
				metaInfo.setServerId(RPSConfiguration.getRPSNodeID());
				metaInfo.setDiskPoolFreeSize(RPSWSJNI.getUnallocatedSpace());
				
				metaInfo.setDiskPoolSize(RPSWSJNI.getDiskPoolSize());
				
				// volume sizes in MB
				metaInfo.setHashVolumeFreeSize(Paths.get("E:").toFile().getUsableSpace()/1024/1024);
				metaInfo.setHashVolumeSize(Paths.get("E:").toFile().getTotalSpace()/1024/1024);
				metaInfo.setSystemVolumeFreeSize(Paths.get("C:").toFile().getUsableSpace()/1024/1024);
				metaInfo.setSystemVolumeSize(Paths.get("C:").toFile().getTotalSpace()/1024/1024);
				
				// If any getter or the serialization throws, ret keeps "{}", so a partial snapshot
				// is never returned.
				ret = mapper.writeValueAsString(metaInfo);
				logger.debug(ret);
			} catch (Exception e) {
				logger.error("Fail to serilize metaInfo " + metaInfo, e);
			}
		}
		// Encoding runs on every path, so callers always receive Base64 text, even for the empty
		// object.
		return Base64Util.encode(ret);
	}
}
