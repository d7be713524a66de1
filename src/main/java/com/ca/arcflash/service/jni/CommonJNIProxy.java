/*
 * Builds a java.lang.reflect.Proxy for a delegate interface. Its handler matches each interface
 * method, by name and parameter types, to a public static method on the JNI class, caches the
 * match and invokes it with no receiver. The proxy answers Object's methods itself. Return types
 * play no part in the match.
 */
package com.ca.arcflash.service.jni;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Dynamic proxy for a delegate interface: each call goes to the static (native) method of the
 * same name and parameter types on the JNI class that the JNIType names.
 */
public class CommonJNIProxy implements InvocationHandler {

	public enum JNIType {
		RPSWSJNI("com.ca.arcflash.rps.jni.RPSWSJNI");

		private final String className;

		JNIType(String className) {
			this.className = className;
		}

		public String getClassName() {
			return className;
		}
	}

	private final Class<?> target;
	private final Map<Method, Method> methods = new ConcurrentHashMap<Method, Method>();

	private CommonJNIProxy(Class<?> target) {
		this.target = target;
	}

	public static Object newInstance(JNIType type, Class<?> delegateInterface) {
		try {
			// The class is loaded when the proxy is created, so a missing class fails here,
			// wrapped as IllegalArgumentException, not at the first call.
			Class<?> target = Class.forName(type.getClassName());
			return Proxy.newProxyInstance(delegateInterface.getClassLoader(),
					new Class<?>[] { delegateInterface }, new CommonJNIProxy(target));
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("No JNI class for " + type, e);
		}
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// equals, hashCode and toString come from Object and are answered by identity here, since
		// the JNI class has no static methods for them.
		if (method.getDeclaringClass() == Object.class) {
			if ("equals".equals(method.getName()))
				return proxy == args[0];
			if ("hashCode".equals(method.getName()))
				return System.identityHashCode(proxy);
			return "CommonJNIProxy[" + target.getName() + "]";
		}
		Method m = methods.get(method);
		if (m == null) {
			// getMethod finds only public methods; a missing one throws NoSuchMethodException out
			// of this call.
			m = target.getMethod(method.getName(), method.getParameterTypes());
			if (!Modifier.isStatic(m.getModifiers()))
				throw new UnsupportedOperationException(target.getName() + "." + m.getName() + " is not static");
			// Cached only after the static check. Two threads resolving the same method at once
			// both store the same result.
			methods.put(method, m);
		}
		try {
			// No receiver because the target is static; args is null for no-argument methods,
			// which Method.invoke accepts.
			return m.invoke(null, args);
		} catch (InvocationTargetException e) {
			// Unwrapped, so that callers see the native method's own exception rather than the
			// reflection wrapper.
			throw e.getCause();
		}
	}
}
