/*
 * Web service contract with one operation per event type. ListenerManager builds a proxy for it
 * from a listener's WSDL and calls the operation that matches each report.
 */
package com.ca.arcflash.listener.service;

import com.ca.arcflash.listener.service.event.ActivityLogEvent;
import com.ca.arcflash.listener.service.event.DataSyncEvent;
import com.ca.arcflash.listener.service.event.DatastoreStatusChangeEvent;
import com.ca.arcflash.listener.service.event.JobEvent;
import com.ca.arcflash.listener.service.event.JobHistoryEvent;
import com.ca.arcflash.listener.service.event.SessionReportEvent;

import javax.jws.WebService;

/**
 * The operations a listener (the console) serves to receive events; the same ones this server's
 * agent endpoint serves to its agents. Each returns 0 when the event was taken.
 */
@WebService(name = "IFlashListener", targetNamespace = IFlashListener.NAMESPACE)
public interface IFlashListener {
	/**
	 * Together with SERVICE_NAME, this forms the QName that ListenerManager.getPort looks up, so
	 * both must match what the listener's WSDL declares.
	 */
	String NAMESPACE = "http://service.listener.arcflash.ca.com/";
	String SERVICE_NAME = "FlashListenerService";

	int handleJobEvent(JobEvent event);

	int handleActivityLogEvent(ActivityLogEvent event);

	int handleJobHistoryEvent(JobHistoryEvent event);

	int handleDataSyncEvent(DataSyncEvent event);

	/**
	 * The operation that receives SessionReportEvent, called from
	 * ListenerManager.reportSessionReportEvent.
	 */
	int handleRPODataSyncEvent(SessionReportEvent event);

	int handleDatastoreStatusChangeEvent(DatastoreStatusChangeEvent event);
}
