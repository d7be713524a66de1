/*
 * Detects which public cloud hosts the server by reading the Linux DMI identity files and matching
 * vendor strings, and stores or reads that cloud type as a registry value under the RPS root key.
 * getCloudInfo never throws, because unreadable files count as empty text, so a host that is
 * off-cloud or not running Linux ends as CLOUD_NONE. Each registry method opens and closes its own
 * key handle.
 */
package com.ca.arcflash.service.util;

import com.ca.arcflash.common.CommonRegistryKey;
import com.ca.arcflash.common.WindowsRegistry;
import com.ca.arcflash.webservice.data.ServerCloudInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

/**
 * Which public cloud this server runs in, detected from the machine's firmware (DMI) strings,
 * and the type last recorded in the registry.
 */
public class CloudUtils {
	private static final Logger logger = Logger.getLogger(CloudUtils.class);
	public static final int CLOUD_NONE = 0;
	public static final int CLOUD_AWS = 1;
	public static final int CLOUD_AZURE = 2;
	public static final int CLOUD_GOOGLE = 3;
	private static final String REG_VAL_CLOUD_TYPE = "CloudType";
	private static final String DMI = "/sys/class/dmi/id/";

	public static ServerCloudInfo getCloudInfo() {
		ServerCloudInfo info = new ServerCloudInfo();
		// The four files are joined and lowercased, so "Amazon EC2" in product_name matches
		// "amazon".
		String dmi = (read("sys_vendor") + " " + read("product_name") + " " + read("bios_version")
				+ " " + read("chassis_asset_tag")).toLowerCase();
		// The order decides when several match: Amazon wins over Google, and Google wins over the
		// fixed tag checked for Azure.
		if (dmi.contains("amazon"))
			info.setCloudType(CLOUD_AWS);
		else if (dmi.contains("google"))
			info.setCloudType(CLOUD_GOOGLE);
		else if (dmi.contains("7783-7084-3265-9085-8269-3286-77"))
			info.setCloudType(CLOUD_AZURE);
		else
			info.setCloudType(CLOUD_NONE);
		return info;
	}

	public static boolean isInCloud(int cloudType) {
		return cloudType != CLOUD_NONE;
	}

	/** @return the recorded cloud type, -1 when none is recorded */
	public static int getCloudTypeInReg() {
		WindowsRegistry registry = new WindowsRegistry();
		// Zero stands for no open handle, both as the result of openKey and for close.
		int handle = 0;
		try {
			handle = registry.openKey(CommonRegistryKey.getRPSRegistryRoot());
			String v = handle == 0 ? null : registry.getValue(handle, REG_VAL_CLOUD_TYPE);
			// A value that is not a number throws, and the catch turns it into -1.
			return v == null || v.trim().isEmpty() ? -1 : Integer.parseInt(v.trim());
		} catch (Exception e) {
			return -1;
		} finally {
			close(registry, handle);
		}
	}

	public static void setCloudTypeInReg(int cloudType) {
		WindowsRegistry registry = new WindowsRegistry();
		int handle = 0;
		try {
			String key = CommonRegistryKey.getRPSRegistryRoot();
			handle = registry.openKey(key);
			// The key is created when it cannot be opened.
			if (handle == 0)
				handle = registry.createKey(key);
			registry.setValue(handle, REG_VAL_CLOUD_TYPE, String.valueOf(cloudType));
		} catch (Exception e) {
			// Failures are only logged, so the caller is not told.
			logger.error("Failed to record cloud type " + cloudType, e);
		} finally {
			close(registry, handle);
		}
	}

	private static void close(WindowsRegistry registry, int handle) {
		if (handle != 0) {
			try {
				registry.closeKey(handle);
			} catch (Exception e) {
			}
		}
	}

	private static String read(String name) {
		try {
			// Any read error, including a missing file, yields an empty string.
			return new String(Files.readAllBytes(Paths.get(DMI + name)), StandardCharsets.UTF_8).trim();
		} catch (Exception e) {
			return "";
		}
	}
}
