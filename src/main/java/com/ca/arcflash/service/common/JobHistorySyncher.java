/*
 * Reads job history records past a saved count from the native delegate in pages of up to 100,
 * wraps each page as a JobHistories XML document and reports it to the listeners. The count is
 * loaded once, when the syncer is built, and saved after every accepted page, so a refused page is
 * read again on the next run.
 */
package com.ca.arcflash.service.common;

import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.jni.common.JJobHistoryFilterCol;
import com.ca.arcflash.jni.common.JJobHistoryResult;
import com.ca.arcflash.listener.manager.ListenerManager;
import com.ca.arcflash.listener.service.event.FlashEvent;
import com.ca.arcflash.listener.service.event.JobHistoryEvent;
import com.ca.arcflash.service.jni.ICommonWSJNIDelegate;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Sends the job history records written since the last sync (kept across restarts), a page at a
 * time, as XML.
 */
public class JobHistorySyncher implements Runnable {
	private static final int PAGE = 100;
	private final String nodeId;
	private final FlashEvent.Source source;
	private final ICommonWSJNIDelegate nativeDelegate;
	private long synced;

	/**
	 * The XML wrapper: a JobHistories root with one JobHistory element per record, written from
	 * the fields.
	 */
	@XmlRootElement(name = "JobHistories")
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class JobHistories {
		@XmlElement(name = "JobHistory")
		public List<JJobHistory> list = new ArrayList<JJobHistory>();
	}

	public JobHistorySyncher(String nodeId, FlashEvent.Source source, ICommonWSJNIDelegate nativeDelegate) {
		this.nodeId = nodeId;
		this.source = source;
		this.nativeDelegate = nativeDelegate;
		this.synced = PollingService.loadPoint("JobHistory");
	}

	@Override
	public synchronized void run() {
		if (!ListenerManager.getInstance().isActive())
			return; // no console to take the rows: the point stays
		while (true) {
			// the history reads newest first: the records not sent yet lead it, the oldest of them last
			JJobHistoryResult all = nativeDelegate.getJobHistory(0, 1, new JJobHistoryFilterCol());
			// A null count result counts as nothing new.
			long fresh = all == null ? 0 : all.getTotalCount() - synced, n = Math.min(fresh, PAGE);
			if (n <= 0)
				return;
			// With 130 unsent records, the first page starts at 30 and takes the 100 oldest; the
			// next takes records 0 to 29 and, being short, ends the loop.
			JJobHistoryResult result = nativeDelegate.getJobHistory(fresh - n, n, new JJobHistoryFilterCol());
			if (result == null || result.getJobHistories() == null || result.getJobHistories().isEmpty())
				return;
			JobHistories h = new JobHistories();
			h.list.addAll(result.getJobHistories());
			StringWriter w = new StringWriter();
			JAXB.marshal(h, w);
			if (ListenerManager.getInstance().reportJobHistoryEvent(new JobHistoryEvent(source, nodeId, w.toString())) != 0)
				return;
			// The count grows by the number of records sent, not by the page size asked for.
			synced += h.list.size();
			PollingService.savePoint("JobHistory", synced);
			if (h.list.size() < PAGE)
				return;
		}
	}
}
