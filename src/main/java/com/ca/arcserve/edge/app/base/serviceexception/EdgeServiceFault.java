/*
 * Carries a refused console call's message, an optional cause and its fault detail bean. The
 * @WebFault annotation names that bean class, and getFaultInfo hands the bean back, which is the
 * pairing JAX-WS uses to map a SOAP fault to this exception.
 */
package com.ca.arcserve.edge.app.base.serviceexception;

import javax.xml.ws.WebFault;

/** The fault the management console's web service ends a refused call with. */
@WebFault(faultBean = "com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFaultBean")
public class EdgeServiceFault extends Exception {
	private static final long serialVersionUID = 1L;
	/**
	 * Final and set by both constructors, so it never changes after construction, though it is
	 * null if null was passed.
	 */
	private final EdgeServiceFaultBean faultInfo;

	public EdgeServiceFault(String message, EdgeServiceFaultBean faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	public EdgeServiceFault(String message, EdgeServiceFaultBean faultInfo, Throwable cause) {
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	public EdgeServiceFaultBean getFaultInfo() {
		return faultInfo;
	}
}
