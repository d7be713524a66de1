/*
 * Holds an error code and its message as two strings, both bound to XML by field.
 */
package com.ca.arcserve.edge.app.base.serviceexception;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** The detail of a console fault, and of a data store status report: an error code and its message. */
@XmlAccessorType(XmlAccessType.FIELD)
public class EdgeServiceFaultBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private String code;
	private String message;

	/**
	 * JAXB builds the bean through a no-argument constructor when it reads a fault, so any other
	 * constructor added must keep this one.
	 */
	public EdgeServiceFaultBean() {
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
