/*
 * Holds in memory, keyed by plan ID, which plans and plan nodes are paused, as JAXB reads them
 * from an XML file. setPath must run before recoverFromDisk, which clears the map and refills it.
 * get and isPlanDisabled then read the map without taking the lock.
 */
package com.ca.arcflash.rps.webservice.data;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;

/**
 * The paused plans and paused nodes of plans, which get no scheduled jobs. The console places
 * them in Configuration\DisabledPlan.xml under the install path; recoverFromDisk reads them:
 * <pre>
 * &lt;disabledPlans&gt;&lt;plan id="planUUID" disablePlan="false"&gt;&lt;disabledNode&gt;nodeUUID&lt;/disabledNode&gt;&lt;/plan&gt;&lt;/disabledPlans&gt;
 * </pre>
 */
public class DisabledPlan {
	private static final Logger logger = Logger.getLogger(DisabledPlan.class);
	private static final DisabledPlan instance = new DisabledPlan();
	/**
	 * A concurrent map, so lookups can go on from other threads while recoverFromDisk, the only
	 * writer, holds the monitor.
	 */
	private final Map<String, Plan> plans = new ConcurrentHashMap<String, Plan>();
	private String path;

	/** A plan that is paused as a whole, or only for some of its nodes. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Plan {
		@XmlAttribute
		private String id;
		@XmlAttribute
		private boolean disablePlan;
		@XmlElement(name = "disabledNode")
		private List<String> disabledNodes;

		public String getId() {
			return id;
		}

		public boolean isDisablePlan() {
			return disablePlan;
		}

		public List<String> getDisabledNodes() {
			return disabledNodes;
		}
	}

	/**
	 * Root of the file, holding a list of plan elements. The outer class reads the Plan fields
	 * directly rather than through getters.
	 */
	@XmlRootElement(name = "disabledPlans")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class Plans {
		@XmlElement(name = "plan")
		List<Plan> plans = new ArrayList<Plan>();
	}

	private DisabledPlan() {
	}

	public static DisabledPlan getInstance() {
		return instance;
	}

	/** @param path the install path; the file is in its Configuration folder. */
	public void setPath(String path) {
		this.path = path;
	}

	private String getFile() {
		// Example: "C:\\Install" gives C:\\Install\\Configuration\\DisabledPlan.xml, and
		// "C:\\Install\\" gets no second backslash. A null or empty path gives a name relative to
		// the working directory.
		String p = path == null ? "" : path;
		if (!p.isEmpty() && !p.endsWith("\\"))
			p += "\\";
		return p + "Configuration\\DisabledPlan.xml";
	}

	/** Replaces what is kept by the file's content; a missing or unreadable file leaves none paused. */
	public synchronized void recoverFromDisk() {
		// The map is cleared first, so a missing file, or one that fails to parse, leaves nothing
		// paused rather than keeping the old state.
		plans.clear();
		File f = new File(getFile());
		if (!f.isFile())
			return;
		try {
			Plans read = (Plans) JAXBContext.newInstance(Plans.class).createUnmarshaller().unmarshal(f);
			for (Plan p : read.plans) {
				// Entries without an id are dropped, and when two entries share an id the later
				// one wins.
				if (p.id != null)
					plans.put(p.id, p);
			}
			logger.info("Paused plans read: " + plans.size());
		} catch (Exception e) {
			logger.error("Failed to read paused plans from " + f, e);
		}
	}

	/** @return the entry of the plan, or null when neither it nor any of its nodes is paused */
	public Plan get(String planId) {
		return planId == null ? null : plans.get(planId);
	}

	public boolean isPlanDisabled(String planId) {
		Plan p = get(planId);
		// A plan with only some nodes paused has an entry but gives false here; read
		// getDisabledNodes for those nodes.
		return p != null && p.disablePlan;
	}
}
