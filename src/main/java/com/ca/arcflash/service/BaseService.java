/*
 * Keeps the native facade in a volatile static field, so a facade set at start is seen by every
 * thread; it stays null until initialNativeFacade runs.
 */
package com.ca.arcflash.service;

import com.ca.arcflash.rps.jni.RPSNativeFacade;

/**
 * Holds the native facade the start sets for the services.
 */
public class BaseService {
	private static volatile RPSNativeFacade nativeFacade;

	public static void initialNativeFacade(RPSNativeFacade facade) {
		nativeFacade = facade;
	}

	public static RPSNativeFacade getNativeFacade() {
		return nativeFacade;
	}
}
