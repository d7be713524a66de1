/*
 * Creates the shared native delegate lazily on first use; it uses the RPS JNI class unless
 * initialize was first called with another type.
 */
package com.ca.arcflash.service.jni;

/** Holds the common native delegate, bound at start to the JNI class of the running server. */
public class CommonNativeInstance {

	private static volatile ICommonWSJNIDelegate instance;

	public static synchronized void initialize(CommonJNIProxy.JNIType type) {
		instance = (ICommonWSJNIDelegate) CommonJNIProxy.newInstance(type, ICommonWSJNIDelegate.class);
	}

	public static ICommonWSJNIDelegate getICommonNative() {
		if (instance == null)
			initialize(CommonJNIProxy.JNIType.RPSWSJNI);
		return instance;
	}
}
