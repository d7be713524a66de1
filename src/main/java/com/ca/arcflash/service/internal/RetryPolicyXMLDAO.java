/*
 * Unmarshals the retry policies XML with JAXB and indexes the policies by job type.
 */
package com.ca.arcflash.service.internal;

import com.ca.arcflash.webservice.data.backup.RetryPolicy;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Reads the retry policies file: a RetryPolicies element holding one RetryPolicy element per
 * job type.
 */
public class RetryPolicyXMLDAO {

	/**
	 * Root binding; fields are bound directly, and each RetryPolicy child element goes into list.
	 */
	@XmlRootElement(name = "RetryPolicies")
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class RetryPolicies {
		@XmlElement(name = "RetryPolicy")
		public List<RetryPolicy> list = new ArrayList<RetryPolicy>();
	}

	/** @return the policies by job type */
	public Map<String, RetryPolicy> get(String fileName) throws Exception {
		File f = new File(fileName);
		// Checked first, so that a missing path or a directory throws FileNotFoundException
		// instead of a JAXB error.
		if (!f.isFile())
			throw new java.io.FileNotFoundException(fileName);
		Map<String, RetryPolicy> map = new HashMap<String, RetryPolicy>();
		// Entries that are null or lack a job type are skipped; when a job type repeats, the later
		// element wins.
		for (RetryPolicy p : JAXB.unmarshal(f, RetryPolicies.class).list)
			if (p != null && p.getJobType() != null)
				map.put(p.getJobType(), p);
		return map;
	}
}
