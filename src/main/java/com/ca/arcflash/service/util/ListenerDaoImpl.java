/*
 * Stores the listener list as one XML file in the configuration folder, using JAXB. load and save
 * are both synchronized on the instance, so one instance does not read while it writes. save
 * writes copies with the UUID encrypted, and load decrypts it again, so callers handle the plain
 * value.
 */
package com.ca.arcflash.service.util;

import com.ca.arcflash.listener.manager.IListenerDao;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.service.jni.ICommonWSJNIDelegate;
import com.ca.arcflash.webservice.data.listener.FlashListenerInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;

/**
 * Keeps the listeners as XML in the named file of the configuration folder. The console's UUID
 * is stored encrypted.
 */
public class ListenerDaoImpl implements IListenerDao {
	private static final Logger logger = Logger.getLogger(ListenerDaoImpl.class);
	private final String fileName;
	private final ICommonWSJNIDelegate nativeDelegate;

	/**
	 * Root element Listeners with one Listener element per entry, bound by field.
	 */
	@XmlRootElement(name = "Listeners")
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Listeners {
		@XmlElement(name = "Listener")
		public List<FlashListenerInfo> list = new ArrayList<FlashListenerInfo>();
	}

	public ListenerDaoImpl(String fileName, ICommonWSJNIDelegate nativeDelegate) {
		this.fileName = fileName;
		this.nativeDelegate = nativeDelegate;
	}

	private File getFile() {
		// The path is plain concatenation, so the configuration path must end with a separator or
		// the name must start with one.
		return new File(RPSConfiguration.getConfigurationPath() + fileName);
	}

	@Override
	public synchronized List<FlashListenerInfo> load() {
		List<FlashListenerInfo> ret = new ArrayList<FlashListenerInfo>();
		File f = getFile();
		// When no file exists yet, there are no listeners.
		if (!f.isFile())
			return ret;
		try {
			// Each entry's UUID is decrypted. If reading or a decryption fails, the error is
			// logged and the entries gathered so far are returned.
			for (FlashListenerInfo info : JAXB.unmarshal(f, Listeners.class).list) {
				if (info.getUuid() != null)
					info.setUuid(nativeDelegate.decrypt(info.getUuid()));
				ret.add(info);
			}
		} catch (Exception e) {
			logger.error("Failed to read listeners from " + f, e);
		}
		return ret;
	}

	@Override
	public synchronized void save(List<FlashListenerInfo> listeners) {
		Listeners l = new Listeners();
		// Copies are encrypted so the caller's objects keep their plain UUID. The factory takes
		// only type, URL, UUID and filters, so the cloud flags are copied after it.
		for (FlashListenerInfo info : listeners) {
			FlashListenerInfo c = FlashListenerInfo.createListenerInfo(info.getType(), info.getUrl(),
					info.getUuid() == null ? null : nativeDelegate.encrypt(info.getUuid()), info.getFilters());
			c.setInCloud(info.isInCloud());
			c.setManagedByArcserveCloud(info.isManagedByArcserveCloud());
			l.list.add(c);
		}
		try {
			File f = getFile();
			// Creates the folder on the first save.
			if (f.getParentFile() != null)
				f.getParentFile().mkdirs();
			JAXB.marshal(l, f);
		} catch (Exception e) {
			logger.error("Failed to save listeners", e);
		}
	}
}
