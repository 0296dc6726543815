/*
 * Stand-in for the method-hook engine (native and device-level). It records the hooks; as a JVM
 * cannot send a method's calls to them, invokeHooked does what the engine's native side does when
 * a hooked method is called, and runs and tests call hooked methods through it.
 */
package com.taobao.android.dexposed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class XposedBridge {
	private static final HashMap<Member, List<XC_MethodHook>> hooks = new HashMap<Member, List<XC_MethodHook>>();

	private XposedBridge() {
	}

	/**
	 * dexposed returns an Unhook; this returns nothing.
	 */
	public static synchronized void hookMethod(Member method, XC_MethodHook callback) {
		List<XC_MethodHook> callbacks = hooks.get(method);
		if (callbacks == null) {
			callbacks = new ArrayList<XC_MethodHook>();
			hooks.put(method, callbacks);
		}
		callbacks.add(callback);
	}

	/** The last argument is the callback, the ones before it the method's parameter types. */
	public static void findAndHookMethod(Class<?> clazz, String methodName,
			Object... parameterTypesAndCallback) {
		// dexposed also takes class-name strings as types; this casts each to Class.
		int last = parameterTypesAndCallback.length - 1;
		Class<?>[] types = new Class<?>[last];
		for (int i = 0; i < last; i++) {
			types[i] = (Class<?>) parameterTypesAndCallback[i];
		}
		hookMethod(XposedHelpers.findMethodBestMatch(clazz, methodName, types),
				(XC_MethodHook) parameterTypesAndCallback[last]);
	}

	/**
	 * Calls a method as the engine does once it is hooked: the before-hooks, then the original
	 * unless a result was set, then the after-hooks; returns the result.
	 */
	public static Object invokeHooked(Method method, Object thisObject, Object... args) throws Throwable {
		List<XC_MethodHook> callbacks;
		synchronized (XposedBridge.class) {
			callbacks = new ArrayList<XC_MethodHook>(hooks.getOrDefault(method, Arrays.asList()));
		}
		XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
		param.method = method;
		param.thisObject = thisObject;
		param.args = args;
		// dexposed skips later before-hooks once a result is set and runs after-hooks in reverse;
		// this runs all of them, in order.
		for (XC_MethodHook callback : callbacks) {
			callback.beforeHookedMethod(param);
		}
		if (!param.returnEarly) {
			method.setAccessible(true);
			try {
				param.setResult(method.invoke(thisObject, param.args));
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
		for (XC_MethodHook callback : callbacks) {
			callback.afterHookedMethod(param);
		}
		return param.getResult();
	}
}
