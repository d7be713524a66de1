/*
 * Turns models into JSON and back through one Jackson ObjectMapper shared by every call and
 * thread, configured in the static block before any method can use it.
 */
package com.ca.arcflash.rps.common;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * JSON text of the models that travel in job scripts and job infos. A failure gives null.
 */
public class JsonUtil {
	private static final Logger logger = Logger.getLogger(JsonUtil.class);
	private static final ObjectMapper mapper = new ObjectMapper();
	static {
		// Properties in the text that the target class lacks are skipped instead of failing the
		// whole read.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	public static String getStringFromObj(Object obj) {
		if (obj == null)
			return null;
		try {
			return mapper.writeValueAsString(obj);
		} catch (Exception e) {
			logger.error("Failed to write JSON of " + obj.getClass().getName(), e);
			return null;
		}
	}

	public static <T> T getObjFromString(String json, Class<T> clazz) {
		// Null, empty or all-whitespace text gives null without a parse.
		if (json == null || json.trim().isEmpty())
			return null;
		try {
			return mapper.readValue(json, clazz);
		} catch (Exception e) {
			logger.error("Failed to read JSON as " + clazz.getName(), e);
			return null;
		}
	}
}
