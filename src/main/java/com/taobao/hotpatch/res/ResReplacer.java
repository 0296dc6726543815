/*
 * Redirects resource lookups for a chosen set of ids to a second Resources object built over an
 * external resource file. ReplaceResources builds that Resources from a new AssetManager with the
 * current display metrics and configuration. It stores the Resources and the id map in static
 * fields. On its first successful call it installs Dexposed hooks on the Resources and TypedArray
 * getters. Each hook reads the static fields when it runs, so a later ReplaceResources call swaps
 * the map and the replacement resources without hooking again.
 */
package com.taobao.hotpatch.res;

import android.app.Application;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.taobao.android.dexposed.XC_MethodHook;
import com.taobao.android.dexposed.XposedBridge;
import com.taobao.android.dexposed.XposedHelpers;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;

public class ResReplacer {

	/**
	 * Maps an id as the app asks for it to the id of its replacement inside mRepResources. After
	 * ReplaceResources this is the caller's own map object, not a copy.
	 */
	private static HashMap<Integer, Integer> mReplacementMap = new HashMap<Integer, Integer>();
	/**
	 * Resources over the patch file. Every hook reads it at call time, so replacing it takes
	 * effect at once.
	 */
	private static Resources mRepResources;
	/**
	 * Set after the first install, so repeated ReplaceResources calls never install the hooks a
	 * second time.
	 */
	private static boolean mIsHooked = false;

	/**
	 * Returns false without changing any state when the path is empty or the file does not exist.
	 * Otherwise it swaps in new patch Resources and the new map and returns true. Reflection
	 * failures propagate as exceptions.
	 */
	public static boolean ReplaceResources(Application application,
			Resources previousResources, String resourceFile,
			HashMap<Integer, Integer> reMap) throws Exception {

		if (TextUtils.isEmpty(resourceFile)) {
			return false;
		}

		File respatchFile = new File(resourceFile);
		if (!respatchFile.exists()) {
			return false;
		}

		// The AssetManager is created through reflection and given the patch file with its hidden
		// addAssetPath method, so it sees only the patch's resources.
		AssetManager newAssetManager = AssetManager.class.newInstance();
		XposedHelpers.callMethod(newAssetManager, "addAssetPath", new Object[] {resourceFile });

		// MIUI ships its own Resources subclass, which has to be built and hooked instead
		boolean isMiuiResource = previousResources != null && previousResources.getClass().getName().equals("android.content.res.MiuiResources");
		Class<?> miuiResourceClass = null;
		if (isMiuiResource) {
			miuiResourceClass = Class.forName("android.content.res.MiuiResources");
			Constructor<?> miuiCons = miuiResourceClass.getDeclaredConstructor(
			        AssetManager.class, DisplayMetrics.class, Configuration.class);
			miuiCons.setAccessible(true);
			// Reusing the previous display metrics and configuration makes qualifier selection in
			// the patch (density, locale, orientation) match the app's current resources.
			// previousResources must not be null on either branch, since its metrics are read.
			mRepResources = (Resources) miuiCons.newInstance(
			        newAssetManager, previousResources.getDisplayMetrics(),
			        previousResources.getConfiguration());
		} else {
			mRepResources = new Resources(newAssetManager,
					                previousResources.getDisplayMetrics(),
					                previousResources.getConfiguration());
		}
		
		// Stored by reference, so later changes the caller makes to reMap, and unreplaceRes
		// clearing it, both reach the live hooks.
		mReplacementMap = reMap;

		// Hook targets are chosen once, with the MIUI flag of the first successful call.
		if (!mIsHooked) {
			hookResources(isMiuiResource,miuiResourceClass);
			hookTypedArray();

			mIsHooked = true;
		}
		return true;
	}
	
    /**
     * Installs before-hooks on the Resources getters for layout, drawable, color, color state list
     * and both getText overloads. On a map hit, a hook sets the result from mRepResources, which
     * skips the original method. Example: with 0x7f030001 mapped to 0x7f030010,
     * getLayout(0x7f030001) returns mRepResources.getLayout(0x7f030010).
     */
    public static void hookResources(boolean isMiuiResource,Class<?> miuiResourceClass) {

		
		if (isMiuiResource) {
			// On MIUI this only logs the public method signatures of its Resources class. Nothing
			// is hooked in this loop.
			Method[] ms = miuiResourceClass.getMethods();
			for(int i=0;i<ms.length;i++){
				Log.d("respatch", ms[i].toGenericString());
			}
		}

		// A hook on Resources.class applies to every Resources instance, mRepResources included.
		// The lookup on it therefore passes through the same hook, which only changes the outcome
		// when a replacement id is itself a key.
		XposedBridge.findAndHookMethod(Resources.class, "getLayout", int.class,
				new XC_MethodHook() {
					@Override
					protected void beforeHookedMethod(MethodHookParam param)
							throws Throwable {
						
						
						
						int id = (Integer) param.args[0];
						if (mReplacementMap.containsKey(id)) {
							try {
								param.setResult(mRepResources
										.getLayout(mReplacementMap.get(id)));
								Log.d("respatch","getLayout succeed id " + Integer.toHexString(id));
							} catch (Resources.NotFoundException e) {
								Log.d("respatch","getLayout failed id " + Integer.toHexString(id));
							}
						}
					}

				});
		XposedBridge.findAndHookMethod(Resources.class, "getDrawable",
				int.class, new XC_MethodHook() {
					@Override
					protected void beforeHookedMethod(MethodHookParam param)
							throws Throwable {
						int id = (Integer) param.args[0];
						if (mReplacementMap.containsKey(id)) {
							try {
								param.setResult(mRepResources
										.getDrawable(mReplacementMap.get(id)));
								Log.d("respatch","getDrawable succeed id " + Integer.toHexString(id));
							} catch (Resources.NotFoundException e) {
								Log.d("respatch","getDrawable failed id " + Integer.toHexString(id));

							}
						}
					}

				});
		XposedBridge.findAndHookMethod(Resources.class, "getColor", int.class,
				new XC_MethodHook() {
					@Override
					protected void beforeHookedMethod(MethodHookParam param)
							throws Throwable {
						int id = (Integer) param.args[0];
						if (mReplacementMap.containsKey(id)) {
							try {
								param.setResult(mRepResources
										.getColor(mReplacementMap.get(id)));
								Log.d("respatch","getColor succeed id " + Integer.toHexString(id));

							} catch (Resources.NotFoundException e) {
								Log.d("respatch","getColor failed id " + Integer.toHexString(id));
							}
						}
					}

				});
		XposedBridge.findAndHookMethod(Resources.class, "getColorStateList",
				int.class, new XC_MethodHook() {
					@Override
					protected void beforeHookedMethod(MethodHookParam param)
							throws Throwable {
						int id = (Integer) param.args[0];

						if (mReplacementMap.containsKey(id)) {
							try {
								param.setResult(mRepResources
										.getColorStateList(mReplacementMap
												.get(id)));
								Log.d("respatch","getColorStateList succeed id " + Integer.toHexString(id));
							} catch (Resources.NotFoundException e) {
								Log.d("respatch","getColorStateList failed id " + Integer.toHexString(id));
							}

						}
					}

				});
		// Unlike the other getters, getText is hooked on the MIUI class when one was detected.
		XposedBridge.findAndHookMethod(isMiuiResource ? miuiResourceClass
				: Resources.class, "getText", int.class,
				new XC_MethodHook() {
					@Override
					protected void beforeHookedMethod(MethodHookParam param)
							throws Throwable {
						int id = (Integer) param.args[0];
						if (mReplacementMap.containsKey(id)) {
							try {
								param.setResult(mRepResources.getText(mReplacementMap.get(id)));
								Log.d("respatch","getText succeed id " + Integer.toHexString(id));

							} catch (Resources.NotFoundException e) {
								Log.d("respatch","getText failed id " + Integer.toHexString(id));
							}
						}
					}

				});
		XposedBridge
				.findAndHookMethod(isMiuiResource ? miuiResourceClass
						: Resources.class, "getText", int.class,
						CharSequence.class, new XC_MethodHook() {
							@Override
							protected void beforeHookedMethod(
									MethodHookParam param) throws Throwable {
								int id = (Integer) param.args[0];
								if (mReplacementMap.containsKey(id)) {
									CharSequence defValue = (CharSequence) param.args[1];
									
									// A replacement equal to the caller's default is discarded.
									// This includes the case where the patch lacks the id and
									// getText returns the default, and then the original method
									// runs with the unmapped id.
									CharSequence target = mRepResources
											.getText(mReplacementMap.get(id), defValue);
									if(!target.equals(defValue)){
										param.setResult(target);
									}
									
								}
							}

						});
	}

	/**
	 * Clears the shared map, which is the caller's reMap object, so no hook matches any more. The
	 * hooks stay installed and mRepResources is kept.
	 */
	public static void unreplaceRes() {
		mReplacementMap.clear();
	}

	/**
	 * Hooks TypedArray getters so that attributes in layouts and styles that reference mapped ids
	 * also resolve through mRepResources. Each hook turns the attribute index into the referenced
	 * resource id with getResourceId(index, 0), then maps that id the same way the Resources hooks
	 * do.
	 */
	public static void hookTypedArray() {

		// Runs after the original and logs returned ids that are mapped. The id is left as it is:
		// callers pass it to the app's Resources, whose hooks map it.
		XposedBridge.findAndHookMethod(TypedArray.class, "getResourceId",
				int.class, int.class,new XC_MethodHook(){
					
					@Override
					protected void afterHookedMethod(MethodHookParam param) throws Throwable {
						int result = (Integer) param.getResult();
						if (mReplacementMap.containsKey(result)) {
							Log.d("respatch", "getResourceId = " + Integer.toHexString(result));
						}
						
					}
					
				});

		XposedBridge.findAndHookMethod(TypedArray.class, "getColor", int.class,
				int.class, new XC_MethodHook() {
					@Override
					protected void beforeHookedMethod(MethodHookParam param)
							throws Throwable {

						TypedArray typedArray = (TypedArray) param.thisObject;
						int id = (Integer) param.args[0];
						// An attribute that holds a raw value rather than a reference yields 0,
						// which matches only if 0 is a map key. Otherwise the original getter
						// runs.
						int colorId = typedArray.getResourceId(id, 0);
						Log.d("respatch", "getColor id = " + Integer.toHexString(colorId));

						if (mReplacementMap.containsKey(colorId)) {
							try {
								// On a hit the caller's default color argument is ignored. On
								// NotFoundException the original TypedArray.getColor runs instead.
								param.setResult(mRepResources.getColor(mReplacementMap.get(colorId)));
							} catch (Resources.NotFoundException e) {
								Log.d("respatch", "getColor failed id = " + Integer.toHexString(colorId));
							}

						}

					}
				});
		XposedBridge.findAndHookMethod(TypedArray.class, "getColorStateList",
				int.class, new XC_MethodHook() {
					@Override
					protected void beforeHookedMethod(MethodHookParam param)
							throws Throwable {

						TypedArray typedArray = (TypedArray) param.thisObject;
						int id = (Integer) param.args[0];
						int colorId = typedArray.getResourceId(id, 0);
						Log.d("respatch", "getColorStateList id = " + Integer.toHexString(colorId));

						if (mReplacementMap.containsKey(colorId)) {
							try {
								param.setResult(mRepResources
										.getColorStateList(mReplacementMap.get(colorId)));
							} catch (Resources.NotFoundException e) {
								Log.d("respatch", "getColorStateList failed id = " + Integer.toHexString(colorId));

							}

						}

					}
				});
		XposedBridge.findAndHookMethod(TypedArray.class, "getDrawable",
				int.class, new XC_MethodHook() {
					@Override
					protected void beforeHookedMethod(MethodHookParam param)
							throws Throwable {

						TypedArray typedArray = (TypedArray) param.thisObject;
						int id = (Integer) param.args[0];
						int drawableId = typedArray.getResourceId(id, 0);
						Log.d("respatch", "getDrawable id = " + Integer.toHexString(drawableId));


						if (mReplacementMap.containsKey(drawableId)) {
							try {
								param.setResult(mRepResources.getDrawable(mReplacementMap.get(drawableId)));
							} catch (Resources.NotFoundException e) {
								Log.d("respatch", "getDrawable failed id = " + Integer.toHexString(drawableId));

							}
						}

					}
				});
		XposedBridge.findAndHookMethod(TypedArray.class, "getString",
				int.class, new XC_MethodHook() {
					@Override
					protected void beforeHookedMethod(MethodHookParam param)
							throws Throwable {

						TypedArray typedArray = (TypedArray) param.thisObject;
						int id = (Integer) param.args[0];
						// A string attribute is looked up by the id it references, so literal
						// strings written inline in XML are never replaced.
						int idstring = typedArray.getResourceId(id, 0);
						Log.d("respatch", "getString id = " + Integer.toHexString(idstring));

						if (mReplacementMap.containsKey(idstring)) {
							try {
								param.setResult(mRepResources.getString(mReplacementMap.get(idstring)));
							} catch (Resources.NotFoundException e) {
								Log.d("respatch", "getString failed id = " + Integer.toHexString(idstring));

							}
						}

					}
				});
		XposedBridge.findAndHookMethod(TypedArray.class, "getText", int.class,
				new XC_MethodHook() {
					@Override
					protected void beforeHookedMethod(MethodHookParam param)
							throws Throwable {

						TypedArray typedArray = (TypedArray) param.thisObject;
						int id = (Integer) param.args[0];
						int idtext = typedArray.getResourceId(id, 0);
						Log.d("respatch", "getText id = " + Integer.toHexString(idtext));

						if (mReplacementMap.containsKey(idtext)) {
							try {
								param.setResult(mRepResources.getText(mReplacementMap.get(idtext)));
							} catch (Resources.NotFoundException e) {
								Log.d("respatch", "getText failed id = " + Integer.toHexString(idtext));

							}
						}

					}
				});
		XposedBridge.findAndHookMethod(TypedArray.class, "getTextArray",
				int.class, new XC_MethodHook() {
					@Override
					protected void beforeHookedMethod(MethodHookParam param)
							throws Throwable {

						TypedArray typedArray = (TypedArray) param.thisObject;
						int id = (Integer) param.args[0];
						int idtextarray = typedArray.getResourceId(id, 0);
						Log.d("respatch", "getTextArray id = " + Integer.toHexString(idtextarray));

						if (mReplacementMap.containsKey(idtextarray)) {
							try {
								param.setResult(mRepResources
										.getTextArray(mReplacementMap.get(idtextarray)));
							} catch (Resources.NotFoundException e) {
								Log.d("respatch", "getTextArray failed id = " + Integer.toHexString(idtextarray));

							}
						}

					}
				});

	}

}
