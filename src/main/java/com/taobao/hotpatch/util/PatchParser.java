/*
 * Turns an annotated patch object into Dexposed hooks. parse checks that the patch is a
 * WriteHelper that wants parsing. It then picks a class loader: the patch's own, or that of the
 * Atlas bundle named in the patch's BUNDLE_NAME field, waiting for the bundle to start if needed.
 * With that loader it fills the patch's @findClass fields and hooks each public annotated method
 * onto the same-named method of the named class. At call time excuteCallback runs the patch method
 * and feeds results and argument changes back through the WriteHelper's state.
 */
package com.taobao.hotpatch.util;

import android.annotation.SuppressLint;
import android.taobao.atlas.framework.Atlas;
import android.taobao.atlas.framework.BundleImpl;
import android.taobao.atlas.runtime.BundleLifecycleHandler;
import android.text.TextUtils;
import android.util.Log;

import com.taobao.android.dexposed.XC_MethodHook;
import com.taobao.android.dexposed.XC_MethodReplacement;
import com.taobao.android.dexposed.XposedBridge;
import com.taobao.android.dexposed.XposedHelpers;
import com.taobao.updatecenter.hotpatch.IPatch;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

public class PatchParser {

	/**
	 * Patch methods keyed by name, looked up in excuteCallback by the hooked method's name.
	 * Overloads share one key, so the last one parsed wins.
	 */
	private HashMap<String, Method> methodMap = new HashMap<String, Method>();
	/**
	 * null when the patch is not a WriteHelper, and then parse does nothing.
	 */
	private WriteHelper mInstance;

	public PatchParser(IPatch instance) {
		if (instance instanceof WriteHelper) {
			mInstance = (WriteHelper) instance;
		} else {
			mInstance = null;
		}
	}

	/**
	 * Reads a field named BUNDLE_NAME reflectively. It returns null when the patch has no such
	 * field or the field cannot be read.
	 */
	private String getBundleName() {
		try {
			return (String) XposedHelpers.getObjectField(mInstance,
					"BUNDLE_NAME");
		} catch (Throwable t) {
			return null;
		}
	}

	private boolean isParse() {
		if (mInstance == null) {
			return false;
		}
		try {
			return mInstance.isNeed_parse();
		} catch (Throwable t) {
			return false;
		}
	}

	public void parse() {
		if (!isParse()) {
			return;
		}
		String bundleName = getBundleName();
		if (TextUtils.isEmpty(bundleName)) {
			startParse(mInstance.getClass().getClassLoader());
		} else {
			startInBundle(bundleName);
		}
	}

	private void startInBundle(final String bundleName) {
		// A non-null bundle is parsed at once with its class loader.
		BundleImpl target = (BundleImpl)Atlas.getInstance().getBundle(bundleName);
		if(target != null){
			startParse(target.getClassLoader());
			return;
		}
		// bundle not loaded yet: parse once it has been started
		BundleListener listener = new BundleLifecycleHandler() {

			@SuppressLint("NewApi")
			@Override
			public void bundleChanged(BundleEvent event) {

				if (event.getType() != BundleEvent.STARTED) {
					return;
				}

				String location = event.getBundle().getLocation();

				// Matches by bundle location. The listener stays registered, so each STARTED event
				// for this bundle parses and hooks again.
				if (location.equals(bundleName)) {
					startParse(((BundleImpl) event.getBundle())
							.getClassLoader());
				}
			}
		};
		Atlas.getInstance().addBundleListener(listener);
	}

	private boolean startParse(final ClassLoader cl) {

		// Fields are filled before any hook is installed, so the classes are already set when a
		// patch method first runs.
		loadClasses(mInstance, cl);
		Method[] methods = mInstance.getClass().getMethods();
		for (Method m : methods) {
			parseMethod(mInstance, m);
		}
		return true;

	}

	/**
	 * Only the first annotation counts. A method with any annotation is recorded in methodMap, but
	 * it is hooked only when that first annotation is before, after or replace.
	 */
	private boolean parseMethod(Object patch, Method method) {

		Log.d("respatch", method.toGenericString());
		Annotation[] annotations = method.getAnnotations();
		if (annotations.length == 0) {
			return false;
		}

		Class<? extends Annotation> aopType = annotations[0].annotationType();
		String methodName = method.getName();
		Class<?>[] params = method.getParameterTypes();
		Class<?> hookClass = null;
		XC_MethodHook methodHook = null;
		methodMap.put(methodName, method);

		if (aopType.equals(before.class)) {
			try {
				// Class.forName here resolves through PatchParser's own class loader, not the
				// loader passed to startParse.
				hookClass = Class.forName(method.getAnnotation(before.class).className());
			} catch (ClassNotFoundException e) {
				return false;
			}

			methodHook = new XC_MethodHook() {
				protected void beforeHookedMethod(MethodHookParam param)
						throws Throwable {
					// The hooked call sees only the changes excuteCallback makes to param (its
					// args and result).
					param = (MethodHookParam) (excuteCallback(param));
				};

			};
		} else if (aopType.equals(after.class)) {
			try {
				hookClass = Class.forName(method.getAnnotation(after.class).className());
			} catch (ClassNotFoundException e) {
				return false;
			}
			methodHook = new XC_MethodHook() {
				protected void afterHookedMethod(MethodHookParam param)
						throws Throwable {
					param = (MethodHookParam) (excuteCallback(param));
				};

			};

		} else if (aopType.equals(replace.class)) {
			try {
				hookClass = Class.forName(method.getAnnotation(replace.class).className());
			} catch (ClassNotFoundException e) {
				return false;
			}
			methodHook = new XC_MethodReplacement() {
				protected Object replaceHookedMethod(MethodHookParam param)
						throws Throwable {
					Object result = excuteCallback(param);
					// Either way the patch method's return value becomes the result: through param
					// when the patch called setResult, and directly otherwise.
					return result == param ? param.getResult() : result;
				};
			};
		}

		if (hookClass == null) {
			return false;
		}

		// The target must have the patch method's name and accept its parameter types. When no
		// method matches, nothing is hooked.
		Method hookMethod = getHookMethod(hookClass, methodName, params);
		if (hookMethod == null) {
			return false;
		}
		XposedBridge.hookMethod(hookMethod, methodHook);
		return true;
	}

	private void loadClasses(Object patch, ClassLoader cl) {

		// Only public fields are scanned. Each annotated field receives the Class loaded from cl,
		// and a name that does not load is skipped.
		Field[] fields = patch.getClass().getFields();
		for (Field f : fields) {
			String className = null;
			if (f.getAnnotation(findClass.class) != null) {
				className = f.getAnnotation(findClass.class).className();
			}
			if (TextUtils.isEmpty(className)) {
				continue;
			}

			Class<?> c = null;
			try {
				c = cl.loadClass(className);
			} catch (ClassNotFoundException e) {
				continue;
			}

			if (c != null) {
				try {
					f.set(patch, c);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}

	}

	private Method getHookMethod(Class<?> hookClass, String methodName,
			Class<?>[] params) {

		if (params.length == 0) {
			return XposedHelpers.findMethodBestMatch(hookClass, methodName, new Class[0]);
		}
		return XposedHelpers.findMethodBestMatch(hookClass, methodName, params);
	}

	/**
	 * Invokes the patch method with the hooked call's arguments. setArgs in the patch replaces
	 * those arguments. setResult in the patch makes its return value the hooked call's result.
	 * Returns null on a reflection failure; an exception the patch method throws is rethrown.
	 */
	private Object excuteCallback(final XC_MethodHook.MethodHookParam param) throws Throwable {
		
		Method m = (Method) param.method;
		Method origMethod = methodMap.get(m.getName());
		if(origMethod == null){
			return null;
		}
		try {
		// Per-call state lives on the one shared WriteHelper. setResult raises the early-return
		// flag, so the flag must be cleared after it and before invoke.
		mInstance.mInstance = param.thisObject;
		mInstance.setResult(param.getResult());
		mInstance.setEarlyReturn(false);
		mInstance.setSetArgs(false);
		Object result = origMethod.invoke(
				mInstance, param.args);
			if (mInstance.isSetArgs()) {
				param.args = mInstance.getArgs();
			}
			if (mInstance.isEarlyReturn()) {
				param.setResult(result);
				mInstance.setEarlyReturn(false);
				return param;
			} else {
				return result;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}

		return null;
	}

}
