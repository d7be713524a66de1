/*
 * Wraps a JAXB context bound to one class and converts objects of that class to and from XML files
 * or strings. The factory builds the context once, and each call creates its own marshaller or
 * unmarshaller from it. The file methods pass failures on as exceptions, while the string methods
 * log them and return null.
 */
package com.ca.arcflash.rps.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;

public class RPSContext {
	private static final Logger logger = Logger.getLogger(RPSContext.class);
	/**
	 * Used by serializedToDisk to reject objects of any other type before anything is written.
	 */
	private Class classesToBeBound;
	JAXBContext jaxbContext = null;

	public static RPSContext newInstance(Class c) throws JAXBException { 
		return new RPSContext(c);
	}

	private RPSContext(Class classesToBeBound) throws JAXBException {
		this.classesToBeBound = classesToBeBound;
		jaxbContext = JAXBContext.newInstance(classesToBeBound);
	}

	/**
	 * Checks the object's type, creates the parent directories found before the last backslash,
	 * then marshals to the file. For example "C:\cfg\a.xml" creates "C:\cfg" first; a name with no
	 * backslash skips directory creation.
	 */
	public void serializedToDisk(Object o, String fileName) throws JAXBException, ClassNotFoundException, FileNotFoundException {
		if (!classesToBeBound.isInstance(o)) {
			throw new ClassNotFoundException(o.getClass().toString() + "is not found");
		}

		int nIndex = fileName.lastIndexOf("\\");
		if (nIndex != -1) {
			String dir = fileName.substring(0, nIndex);
			File d = new File(dir);
			if (!d.exists()) {
				d.mkdirs();
			}
		}

		File f = new File(fileName);
		Marshaller marshaller = jaxbContext.createMarshaller();
		marshaller.marshal(o, f);
		return;
	}

	/**
	 * The explicit existence check turns a missing file into a FileNotFoundException that names
	 * the file, rather than a JAXB error.
	 */
	public Object deserializedFromDisk(String fileName) throws JAXBException, FileNotFoundException {
		File f = new File(fileName);
		if (!f.exists()) {
			throw new FileNotFoundException(fileName + " not found");
		}

		Unmarshaller unMarshaller = jaxbContext.createUnmarshaller();
		return unMarshaller.unmarshal(f);
	}

	/**
	 * Returns null both for null input and for a marshalling failure, so callers cannot tell these
	 * two cases apart.
	 */
	public String serialize2String(Object obj) {
		if (obj == null) {
			return null;
		}
		Marshaller mar = null;
		try {
			mar = jaxbContext.createMarshaller();
			StringWriter writer = new StringWriter();
			mar.marshal(obj, writer);
			String out = writer.toString();
			writer.close();
			return out;
		} catch (Exception e) {
			logger.error("Failed to marshall object to string.", e);
		}
		return null;
	}

	/**
	 * Returns null for null input and for a parse failure, which is logged; otherwise returns the
	 * unmarshalled object.
	 */
	public Object deserializeFromString(String strValue) {
		if (strValue == null) {
			return null;
		}

		Unmarshaller unmar = null;
		try {
			unmar = jaxbContext.createUnmarshaller();
			StringReader reader = new StringReader(strValue);
			Object ret = unmar.unmarshal(reader);
			reader.close();
			return ret;
		} catch (Exception e) {
			logger.error("Failed to unmarshall string to object.", e);
		}
		return null;
	}
}
