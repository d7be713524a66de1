/*
 * Holds a notice as a type string plus a map of named string parameters, both bound to XML by
 * field and sent whole.
 */
package com.ca.arcflash.webservice.edge.data.notify;

import java.io.Serializable;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** A notice sent to the management console: its type and named parameters. */
@XmlAccessorType(XmlAccessType.FIELD)
public class NotifyMessage implements Serializable {
	private static final long serialVersionUID = 1L;
	private String type;
	/**
	 * Created together with the object, so addParameter never meets a null map; a HashMap also
	 * accepts a null name or value.
	 */
	private HashMap<String, String> parameters = new HashMap<String, String>();

	public void setType(String type) {
		this.type = type;
	}

	/** Sets the parameter, replacing a value of the same name. */
	public void addParameter(String name, String value) {
		parameters.put(name, value);
	}

	/**
	 * Returns null both for a name never added and for one added with a null value.
	 */
	public String getParameter(String name) {
		return parameters.get(name);
	}
}
