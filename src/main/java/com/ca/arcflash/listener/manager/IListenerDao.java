/*
 * Loads and saves the listener list. ListenerManager treats a null load as no listeners and saves
 * the whole list after each change.
 */
package com.ca.arcflash.listener.manager;

import com.ca.arcflash.webservice.data.listener.FlashListenerInfo;

import java.util.List;

/**
 * Keeps the registered listeners across restarts.
 */
public interface IListenerDao {

	List<FlashListenerInfo> load();

	void save(List<FlashListenerInfo> listeners);
}
