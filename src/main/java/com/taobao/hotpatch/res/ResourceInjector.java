/*
 * Installs a given Resources object as the application's resources and replaces ActivityThread's
 * Instrumentation with an InstrumentationHook wrapper. If a bundle framework's hack class can be
 * loaded, it sets that framework's delegate resources field and calls its static injection
 * methods. Otherwise it writes LoadedApk.mResources and the base ContextImpl's fields directly,
 * reaching ActivityThread by reflection. patchResources keeps the injected object for
 * PatchResources' TypedArray hooks, and the ActivityThread and LoadedApk lookups are cached in
 * static fields once found.
 */
package com.taobao.hotpatch.res;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.taobao.android.dexposed.XposedHelpers;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Map;

public class ResourceInjector {
	public static Resources patchResources;
	private static Object _sActivityThread = null;
	private static Object _mLoadedApk = null;
	/**
	 * Set only as a side effect of isInAtlas; Inject's framework branch reads it right after
	 * isInAtlas returns true.
	 */
	private static Class<?> AndroidHack = null;

	public static boolean isInAtlas() {
		try {
			AndroidHack = Class.forName("android.taobao.atlas.hack.AndroidHack"); 
		}catch(ClassNotFoundException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * In the framework branch, patchResources is set and resources are injected before the
	 * InstrumentationHook class is looked up. A false return there can therefore leave resources
	 * already swapped. The other branch converts any Exception into false.
	 */
	public static boolean Inject(Application application, Resources resource) {
		if(isInAtlas()) {
			Class<?> RuntimeVariables = null;
			try {
				RuntimeVariables = Class.forName("android.taobao.atlas.runtime.RuntimeVariables"); 
			}catch(ClassNotFoundException e) {
				return false;
			}
			XposedHelpers.setStaticObjectField(RuntimeVariables, "delegateResources", resource);
			
			patchResources = resource;
			
			XposedHelpers.callStaticMethod(AndroidHack, "injectResources", new Class[]{Application.class,Resources.class}, new Object[]{application,resource});
			
			Class<?> InstrumentationHook = null;
			try {
				InstrumentationHook = Class.forName("android.taobao.atlas.runtime.InstrumentationHook"); 
			}catch(ClassNotFoundException e) {
				return false;
			}
			XposedHelpers.callStaticMethod(AndroidHack, "injectInstrumentationHook", new Class[]{Instrumentation.class}, new Object[]{XposedHelpers.newInstance(InstrumentationHook, new Class[]{Instrumentation.class,Context.class}, new Object[]{XposedHelpers.callStaticMethod(AndroidHack, "getInstrumentation", new Object[]{}),application.getBaseContext()})});
		    return true;
		}else {
		
			patchResources = resource;
	
			try {
				if (!injectResources(application, patchResources))
					return false;
	
				// Wraps the current Instrumentation with the application's base context and
				// installs the wrapper on ActivityThread.
				injectInstrumentationHook(new InstrumentationHook(
						getInstrumentation(), application.getBaseContext()));
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}
	
	/**
	 * On the main thread this calls currentActivityThread directly. On other threads it posts
	 * ActvityThreadGetter to the main looper and blocks until notified. Any Throwable is
	 * swallowed, and the cached value, possibly null, is returned; callers treat null as failure.
	 */
	public static Object getActivityThread() throws Exception {
		try{
			Class<?> ActivityThread = Class.forName("android.app.ActivityThread");
			if (_sActivityThread == null) {
				if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
					_sActivityThread = XposedHelpers.callStaticMethod(ActivityThread, "currentActivityThread", new Object[]{});
				}else {
					// Fetch it on the main thread and wait until ActvityThreadGetter notifies
					Handler handler = new Handler(Looper.getMainLooper());
					// The post happens while the monitor is held, so the getter's synchronized
					// notify cannot run until wait releases that monitor.
					synchronized (XposedHelpers.findMethodBestMatch(ActivityThread, "currentActivityThread", new Class[]{})) {
						handler.post(new ActvityThreadGetter());
						XposedHelpers.findMethodBestMatch(ActivityThread, "currentActivityThread", new Class[]{}).wait();
					}
				}
			}
		}catch(Throwable t){
			
		}
		return _sActivityThread;
	}

	/**
	 * Runs on the main looper, stores the result in the shared cache and then notifies the thread
	 * waiting in getActivityThread.
	 */
	static class ActvityThreadGetter implements Runnable {
		@Override
		public void run() {
			Class<?> activityThreadCls = null;
			try {
				activityThreadCls = Class.forName("android.app.ActivityThread");
			} catch (ClassNotFoundException e1) {
				return;
			}
			try {
				_sActivityThread = XposedHelpers.callStaticMethod(activityThreadCls, "currentActivityThread", new Object[]{});
			} catch (Exception e) {
				e.printStackTrace();
			}
			synchronized (XposedHelpers.findMethodBestMatch(activityThreadCls, "currentActivityThread", new Class[]{})) {
				XposedHelpers.findMethodBestMatch(activityThreadCls, "currentActivityThread", new Class[]{}).notify();
			}
		}

	}

	/**
	 * Throws when ActivityThread or the LoadedApk cannot be found. It returns false only when
	 * ContextImpl is missing, and by then LoadedApk.mResources has already been replaced.
	 */
	public static boolean injectResources(Application application,
			Resources resources) throws Exception {
		Object activityThread = getActivityThread();
		if (activityThread == null) throw new Exception(
				"Failed to get ActivityThread.sCurrentActivityThread");
		Object loadedApk = getLoadedApk(activityThread,
				application.getPackageName());
		if (loadedApk == null)
			throw new Exception("Failed to get ActivityThread.mLoadedApk");
		XposedHelpers.setObjectField(loadedApk, "mResources", resources);

		Class<?> ContextImpl = null;
		try {
			ContextImpl = Class.forName("android.app.ContextImpl"); 
		}catch(ClassNotFoundException e) {
			return false;
		}
		Field mResources = XposedHelpers.findField(ContextImpl, "mResources");
		mResources.setAccessible(true);
		mResources.set(application.getBaseContext(), resources);

		Field mTheme = XposedHelpers.findField(ContextImpl, "mTheme");
		mTheme.setAccessible(true);
		// Clearing mTheme makes the context build a new theme from the injected resources the next
		// time getTheme is called.
		mTheme.set(application.getBaseContext(), null);
		return true;
	}

	/**
	 * Caches the first non-null result, so packageName only matters on the first successful call.
	 * mPackages holds weak references, and a cleared reference yields null.
	 */
	public static Object getLoadedApk(Object activityThread, String packageName) throws Exception {

		if (_mLoadedApk == null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> mPackages = (Map) XposedHelpers.getObjectField(activityThread, "mPackages");
			WeakReference<?> rf = (WeakReference<?>) mPackages.get(packageName);
			if (rf != null)
				_mLoadedApk = rf.get();
		}
		
		return _mLoadedApk;
	}

	public static Instrumentation getInstrumentation() throws Exception {
		Object activityThread = getActivityThread();
		if (activityThread == null) throw new Exception(
				"Failed to get ActivityThread.sCurrentActivityThread");
		// Returns the live mInstrumentation field, which injectInstrumentationHook overwrites.
		return (Instrumentation) XposedHelpers.getObjectField(activityThread, "mInstrumentation");
	}

	public static void injectInstrumentationHook(Instrumentation hook) throws Exception {
		Object activityThread = getActivityThread();
		if (activityThread == null)
			throw new Exception(
					"Failed to get ActivityThread.sCurrentActivityThread");
		XposedHelpers.setObjectField(activityThread, "mInstrumentation", hook);
	}

}
