/*
 * Stand-in for the method-hook engine's reflection helpers (the engine itself is native and
 * device-level). Plain reflection: fields and methods are looked up the class hierarchy and made
 * accessible.
 */
package com.taobao.android.dexposed;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;

public final class XposedHelpers {
	/** The same lookup always gives the same Method object: callers lock on it. */
	private static final HashMap<String, Method> methodCache = new HashMap<String, Method>();

	private XposedHelpers() {
	}

	public static Field findField(Class<?> clazz, String fieldName) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldError(clazz.getName() + "#" + fieldName);
	}

	public static Object getObjectField(Object obj, String fieldName) {
		try {
			return findField(obj.getClass(), fieldName).get(obj);
		} catch (IllegalAccessException e) {
			throw new IllegalAccessError(e.getMessage());
		}
	}

	public static void setObjectField(Object obj, String fieldName, Object value) {
		try {
			findField(obj.getClass(), fieldName).set(obj, value);
		} catch (IllegalAccessException e) {
			throw new IllegalAccessError(e.getMessage());
		}
	}

	public static void setStaticObjectField(Class<?> clazz, String fieldName, Object value) {
		try {
			findField(clazz, fieldName).set(null, value);
		} catch (IllegalAccessException e) {
			throw new IllegalAccessError(e.getMessage());
		}
	}

	/**
	 * The method of that name whose parameters take the given types: an exact match first, else
	 * the first whose parameters are assignable from them, looking up the class hierarchy.
	 */
	public static synchronized Method findMethodBestMatch(Class<?> clazz, String methodName,
			Class<?>... parameterTypes) {
		String key = clazz.getName() + "#" + methodName + Arrays.toString(parameterTypes);
		Method cached = methodCache.get(key);
		if (cached != null) {
			return cached;
		}
		// Where several assignable methods fit, dexposed picks the most specific; this stub keeps
		// the first one that getDeclaredMethods lists.
		Method best = null;
		for (Class<?> c = clazz; c != null && best == null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (!m.getName().equals(methodName) || !accepts(m.getParameterTypes(), parameterTypes)) {
					continue;
				}
				if (Arrays.equals(m.getParameterTypes(), parameterTypes)) {
					best = m;
					break;
				}
				if (best == null) {
					best = m;
				}
			}
		}
		if (best == null) {
			throw new NoSuchMethodError(key);
		}
		best.setAccessible(true);
		methodCache.put(key, best);
		return best;
	}

	public static Object callMethod(Object obj, String methodName, Object... args) {
		return invoke(findMethodBestMatch(obj.getClass(), methodName, typesOf(args)), obj, args);
	}

	public static Object callStaticMethod(Class<?> clazz, String methodName, Object... args) {
		return invoke(findMethodBestMatch(clazz, methodName, typesOf(args)), null, args);
	}

	public static Object callStaticMethod(Class<?> clazz, String methodName,
			Class<?>[] parameterTypes, Object... args) {
		return invoke(findMethodBestMatch(clazz, methodName, parameterTypes), null, args);
	}

	public static Object newInstance(Class<?> clazz, Class<?>[] parameterTypes, Object... args) {
		try {
			Constructor<?> constructor = clazz.getDeclaredConstructor(parameterTypes);
			constructor.setAccessible(true);
			return constructor.newInstance(args);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static Object invoke(Method method, Object obj, Object[] args) {
		try {
			return method.invoke(obj, args);
		} catch (InvocationTargetException e) {
			// dexposed throws InvocationTargetError with the cause; this wraps the cause in a
			// RuntimeException.
			throw new RuntimeException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalAccessError(e.getMessage());
		}
	}

	/** A null argument matches any reference parameter. */
	private static Class<?>[] typesOf(Object[] args) {
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = args[i] == null ? null : args[i].getClass();
		}
		return types;
	}

	private static boolean accepts(Class<?>[] params, Class<?>[] types) {
		if (params.length != types.length) {
			return false;
		}
		for (int i = 0; i < params.length; i++) {
			if (types[i] == null ? params[i].isPrimitive() : !wrap(params[i]).isAssignableFrom(wrap(types[i]))) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> wrap(Class<?> type) {
		return MethodType.methodType(type).wrap().returnType();
	}
}
