/*
 * Builds a SOAPFault through SOAPFactory and wraps it, so callers can throw one exception type
 * that carries both the text and a FlashServiceErrorCode.
 */
package com.ca.arcflash.webservice;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPFault;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

/**
 * The SOAP fault a web service call ends with: the fault code is a FlashServiceErrorCode value
 * (no namespace, so getFault().getFaultCode() gives it back as is), the fault string the message.
 */
public class AxisFault extends SOAPFaultException {
	private static final long serialVersionUID = 1L;

	public AxisFault(SOAPFault fault) {
		super(fault);
	}

	/**
	 * A null message becomes an empty fault string, and a null code becomes
	 * Common_ErrorOccursInService ("1"). A failure to build the fault is rethrown as a
	 * WebServiceException that keeps the message.
	 */
	public static AxisFault fromAxisFault(String message, String errorCode) {
		try {
			SOAPFault fault = SOAPFactory.newInstance().createFault(message == null ? "" : message,
					new QName(errorCode == null ? FlashServiceErrorCode.Common_ErrorOccursInService : errorCode));
			return new AxisFault(fault);
		} catch (SOAPException e) {
			throw new WebServiceException(message, e);
		}
	}
}
