/*
 * Keeps one shared list of listener registrations and a cache of web service proxies keyed by
 * listener URL. initialize sets the DAO and loads the saved list; add and remove then change the
 * list and save it. Each report wraps its event in a Call that dispatch runs, outside the lock,
 * against a snapshot of the list. Proxies are built on demand, and one is dropped when its send
 * fails.
 */
package com.ca.arcflash.listener.manager;

import com.ca.arcflash.listener.service.IFlashListener;
import com.ca.arcflash.listener.service.event.ActivityLogEvent;
import com.ca.arcflash.listener.service.event.DataSyncEvent;
import com.ca.arcflash.listener.service.event.DatastoreStatusChangeEvent;
import com.ca.arcflash.listener.service.event.DatastoreStatusChangeEventArg;
import com.ca.arcflash.listener.service.event.FlashEvent;
import com.ca.arcflash.listener.service.event.JobEvent;
import com.ca.arcflash.listener.service.event.JobHistoryEvent;
import com.ca.arcflash.listener.service.event.SessionReportEvent;
import com.ca.arcflash.webservice.data.listener.FlashListenerInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

import org.apache.log4j.Logger;

/**
 * Keeps the listeners (consoles) this server reports to and sends each event to every one of
 * them while active. A report returns 0 when every listener took it (or there is none to send
 * to), 1 otherwise.
 */
public class ListenerManager {
	private static final Logger logger = Logger.getLogger(ListenerManager.class);
	private static final ListenerManager instance = new ListenerManager();

	private IListenerDao dao;
	private final List<FlashListenerInfo> listeners = new ArrayList<FlashListenerInfo>();
	/**
	 * Keyed by the URL as stored, without "?wsdl". Entries are dropped on a failed send, on
	 * removal and on destroy, and the next report rebuilds them.
	 */
	private final Map<String, IFlashListener> ports = new HashMap<String, IFlashListener>();
	/**
	 * Volatile so activate, inactivate and dispatch can use it without the lock.
	 */
	private volatile boolean active;
	/**
	 * ORed into each listener that is added, so it can set a listener's flag but never clear it.
	 */
	private boolean inCloud;

	private interface Call {
		int send(IFlashListener port);
	}

	public static ListenerManager getInstance() {
		return instance;
	}

	/**
	 * Replaces all state: cached proxies are dropped, and the list becomes the saved one, or empty
	 * when load returns null.
	 */
	public synchronized void initialize(IListenerDao dao, boolean active, boolean inCloud) {
		this.dao = dao;
		this.inCloud = inCloud;
		this.active = active;
		listeners.clear();
		ports.clear();
		List<FlashListenerInfo> saved = dao.load();
		if (saved != null)
			listeners.addAll(saved);
	}

	public void activate() {
		active = true;
	}

	public void inactivate() {
		active = false;
	}

	/**
	 * Keeps the list, so a later activate reaches the same listeners through new proxies.
	 */
	public synchronized void destroy() {
		active = false;
		ports.clear();
	}

	public synchronized void addFlashListener(FlashListenerInfo info) {
		// Any entry with the same URL, or the same UUID when one is given, is dropped first, so
		// re-registering replaces it and moves it to the end.
		remove(info);
		info.setInCloud(info.isInCloud() || inCloud);
		listeners.add(info);
		save();
	}

	public synchronized void removeFlashListener(FlashListenerInfo info) {
		if (remove(info))
			save();
	}

	public int reportDatastoreStatus(DatastoreStatusChangeEventArg arg, FlashEvent source) {
		// Copies the source event's kind and server UUID. The new event gets its own time, and a
		// null source throws NullPointerException.
		final DatastoreStatusChangeEvent event = new DatastoreStatusChangeEvent(source.getSource(),
				source.getServerUuid(), arg);
		return dispatch(new Call() {
			public int send(IFlashListener port) {
				return port.handleDatastoreStatusChangeEvent(event);
			}
		});
	}

	public int reportJobEvent(final JobEvent event) {
		return dispatch(new Call() {
			public int send(IFlashListener port) {
				return port.handleJobEvent(event);
			}
		});
	}

	public int reportActivityLogEvent(final ActivityLogEvent event) {
		return dispatch(new Call() {
			public int send(IFlashListener port) {
				return port.handleActivityLogEvent(event);
			}
		});
	}

	public int reportJobHistoryEvent(final JobHistoryEvent event) {
		return dispatch(new Call() {
			public int send(IFlashListener port) {
				return port.handleJobHistoryEvent(event);
			}
		});
	}

	public int reportDataSyncEvent(final DataSyncEvent event) {
		return dispatch(new Call() {
			public int send(IFlashListener port) {
				return port.handleDataSyncEvent(event);
			}
		});
	}

	public int reportSessionReportEvent(final SessionReportEvent event) {
		return dispatch(new Call() {
			public int send(IFlashListener port) {
				return port.handleRPODataSyncEvent(event);
			}
		});
	}

	public boolean isActive() {
		// dispatch checks only the flag; this also needs at least one listener.
		return active && !getListeners().isEmpty();
	}

	/**
	 * Copied under the lock so sends run unlocked; a listener added during a dispatch is reached
	 * only from the next report.
	 */
	private synchronized List<FlashListenerInfo> getListeners() {
		return new ArrayList<FlashListenerInfo>(listeners);
	}

	private int dispatch(Call call) {
		if (!active)
			return 0;
		// Every listener is tried even after a failure. For answers of 0, 2 and an exception
		// (including a proxy that cannot be built), all three listeners are called and the result
		// is 1.
		int ret = 0;
		for (FlashListenerInfo info : getListeners()) {
			try {
				if (call.send(getPort(info)) != 0)
					ret = 1;
			} catch (Exception e) {
				logger.error("Failed to report event to listener " + info.getUrl() + ": " + e.getMessage());
				synchronized (this) {
					ports.remove(info.getUrl());
				}
				ret = 1;
			}
		}
		return ret;
	}

	/**
	 * Synchronized, so fetching a new proxy's WSDL holds the lock, and add, remove and other sends
	 * wait for it.
	 */
	private synchronized IFlashListener getPort(FlashListenerInfo info) throws Exception {
		IFlashListener port = ports.get(info.getUrl());
		if (port == null) {
			String url = info.getUrl();
			if (!url.toLowerCase().endsWith("wsdl"))
				url += "?wsdl";
			Service service = Service.create(new URL(url),
					new QName(IFlashListener.NAMESPACE, IFlashListener.SERVICE_NAME));
			port = service.getPort(IFlashListener.class);
			ports.put(info.getUrl(), port);
		}
		return port;
	}

	private boolean remove(FlashListenerInfo info) {
		boolean removed = false;
		// Walks backwards so that removing by index skips nothing, and removes every match, not
		// just the first; callers hold the lock.
		for (int i = listeners.size() - 1; i >= 0; i--) {
			FlashListenerInfo l = listeners.get(i);
			if (same(l.getUrl(), info.getUrl()) || (info.getUuid() != null && same(l.getUuid(), info.getUuid()))) {
				listeners.remove(i);
				ports.remove(l.getUrl());
				removed = true;
			}
		}
		return removed;
	}

	/**
	 * Null equals only null; otherwise case is ignored.
	 */
	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	private void save() {
		if (dao != null)
			dao.save(new ArrayList<FlashListenerInfo>(listeners));
	}
}
