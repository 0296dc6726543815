/*
 * Builds a Resources object over a fresh AssetManager that stacks the app APK, any bundle archive
 * paths and a patch file, then installs it process-wide through ResourceInjector. Lookups on
 * PatchResources pass each id through the static replacementMap before delegating to the
 * superclass, and ids absent from the map pass through unchanged. When the current Resources is a
 * vendor subclass found by class name, that class is instantiated instead and its lookups are
 * redirected by method hooks. TypedArray getters are hooked so attribute-resolved ids are also
 * mapped, and ids in the patch range are served from ResourceInjector.patchResources.
 * ReplaceResources must run first, because every hook reads the map and
 * ResourceInjector.patchResources.
 */
package com.taobao.hotpatch.res;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Movie;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;

import com.taobao.android.dexposed.XC_MethodHook;
import com.taobao.android.dexposed.XposedBridge;
import com.taobao.android.dexposed.XposedHelpers;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Used only when the existing Resources is not the vendor subclass; each getter override below
 * rewrites the id and defers to Resources.
 */
public class PatchResources extends Resources {
	/**
	 * Maps an original id to its replacement id and is shared by every instance and every hook.
	 * ReplaceResources replaces it wholesale with the caller's array and unreplaceRes empties it,
	 * so any lookup made after that falls back to the original id.
	 */
	@SuppressLint("UseSparseArrays")
	public static SparseArray<Integer> replacementMap = new SparseArray<Integer>();

	/**
	 * Copies the display metrics and configuration from res so the new object matches the current
	 * screen and locale; res must be non-null.
	 */
	public PatchResources(AssetManager asset, Resources res) {
		super(asset, res.getDisplayMetrics(), res.getConfiguration());
	}

	/**
	 * Resources has no no-arg constructor, so a super call is required to compile; the throw means
	 * no instance is ever produced here.
	 */
	private PatchResources() {
		super((AssetManager) null, (DisplayMetrics) null,
				(Configuration) null);
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns false with no side effects when patchPath is empty or names no existing file. It
	 * returns false after side effects when injection fails. Reflection exceptions propagate to
	 * the caller.
	 */
	public static boolean ReplaceResources(Application application,
			Resources res, String patchPath, SparseArray<Integer> reMap) throws Exception {
		if (TextUtils.isEmpty(patchPath)) {
			return false;
		}
		if (!new File(patchPath).exists()) {
			return false;
		}

		// Base APK first, then bundle archives, with patchPath added last.
		List<String> assetPaths = new ArrayList<String>();
		assetPaths.add(application.getApplicationInfo().sourceDir);
		assetPaths.addAll(getExtraPath());
		assetPaths.add(patchPath);
		

		// The AssetManager no-arg constructor and addAssetPath are hidden platform API, so the
		// instance is created reflectively and each path is added through XposedHelpers.
		AssetManager asset = AssetManager.class.newInstance();
		for(String path:assetPaths){
			XposedHelpers.callMethod(asset, "addAssetPath", new Object[]{path});
		}
		
		Resources patchResources = null;
		// Matches the exact class name only, so a further subclass of the vendor class takes the
		// PatchResources branch.
		boolean isMiui = res != null && res.getClass().getName().equals("android.content.res.MiuiResources");
		Class<?> miuiResClass = null;
		if(isMiui) {
			miuiResClass = Class.forName("android.content.res.MiuiResources");
			Constructor<?> miuiCons = miuiResClass.getDeclaredConstructor(AssetManager.class,DisplayMetrics.class, Configuration.class);
			miuiCons.setAccessible(true);
			// The vendor constructor is invoked reflectively with the same metrics and
			// configuration. This object does not get PatchResources' overrides, which is why
			// hookMiuiResources is called below.
			patchResources = (Resources) miuiCons.newInstance(asset,res.getDisplayMetrics(),res.getConfiguration());
		} else {
			patchResources = new PatchResources(asset, res);
		}

		// Set before Inject and before any hook is installed, since the overrides and hooks all
		// read this static field. If Inject then fails, the new map stays in place.
		replacementMap = reMap;

		if (!ResourceInjector.Inject(application, patchResources)) {
			return false;
		}
		// Vendor hooks go in only after injection succeeded.
		if (isMiui) {
			hookMiuiResources(miuiResClass, replacementMap);
		}
		hookTypedArray();

		return true;

	}
	
	/**
	 * Asks a framework class loaded by name for its bundles and collects each bundle's archive
	 * file path. Any Throwable (class absent, reflection failure, null list) ends collection and
	 * returns whatever was gathered, possibly an empty list.
	 */
	private static List<String> getExtraPath(){
		List<String> assetPaths = new ArrayList<String>();
		try {
			Class<?> Framework = Class.forName("android.taobao.atlas.framework.Framework"); 
			List<?> bundles = (List<?>) XposedHelpers.callStaticMethod(Framework, "getBundles", new Object[]{});
			for(Object b:bundles){
				Object archive = XposedHelpers.getObjectField(b, "archive");
				File file = (File) XposedHelpers.callMethod(archive, "getArchiveFile", new Object[]{});
				assetPaths.add(file.getAbsolutePath());
			}
		}catch(Throwable t){}
		return assetPaths;
		
	}

	/**
	 * Every override resolves its id with replacementMap.get(id, id). For example, with a map of
	 * {0x7f020001 -> 0x7e020001}, a call with 0x7f020001 loads 0x7e020001 from the combined
	 * AssetManager, and any other id is used as given.
	 */
	public XmlResourceParser getAnimation(int id) throws NotFoundException {
		return super
				.getAnimation(replacementMap.get(id, Integer.valueOf(id)));
	}

	public boolean getBoolean(int id) throws NotFoundException {
		return super.getBoolean(replacementMap.get(id,
				Integer.valueOf(id)));
	}

	public int getColor(int id) throws NotFoundException {
		return super.getColor(replacementMap.get(id,
				Integer.valueOf(id)));
	}

	public ColorStateList getColorStateList(int id) throws NotFoundException {
		return super.getColorStateList(replacementMap.get(id,
				Integer.valueOf(id)));
	}

	public float getDimension(int id) throws NotFoundException {
		return super.getDimension(replacementMap.get(id,
				Integer.valueOf(id)));
	}

	public int getDimensionPixelOffset(int id) throws NotFoundException {
		return super.getDimensionPixelOffset(replacementMap.get(id,
				Integer.valueOf(id)));
	}

	public int getDimensionPixelSize(int id) throws NotFoundException {
		return super.getDimensionPixelSize(replacementMap.get(id,
				Integer.valueOf(id)));
	}

	public android.graphics.drawable.Drawable getDrawable(int id)
			throws NotFoundException {
		return super.getDrawable(replacementMap.get(id,
				Integer.valueOf(id)));
	}

	public android.graphics.drawable.Drawable getDrawableForDensity(int id,
			int density) throws NotFoundException {
		// Only the id is mapped; density passes through untouched.
		return super.getDrawableForDensity(replacementMap.get(id,
				Integer.valueOf(id)), density);
	}

	public float getFraction(int id, int base, int pbase) {
		return super.getFraction(replacementMap.get(id,
				Integer.valueOf(id)), base, pbase);
	}

	public int getInteger(int id) throws NotFoundException {
		return super.getInteger(replacementMap.get(id,
				Integer.valueOf(id)));
	}

	public int[] getIntArray(int id) throws NotFoundException {
		return super.getIntArray(replacementMap.get(id,
				Integer.valueOf(id)));
	}

	public XmlResourceParser getLayout(int id) throws NotFoundException {
		// Logs the mapped id in hex, which repeats the map lookup done on the next line.
		Log.d("respatch", "getLayout mapped id = " + Integer.toHexString(replacementMap
				.get(id, Integer.valueOf(id))));
		return super.getLayout(replacementMap.get(id,
				Integer.valueOf(id)));
	}

	public Movie getMovie(int id) throws NotFoundException {
		return super.getMovie(replacementMap.get(id,
				Integer.valueOf(id)));
	}

	public CharSequence getQuantityText(int id, int quantity)
			throws NotFoundException {
		return super.getQuantityText(replacementMap.get(id,
				Integer.valueOf(id)), quantity);
	}

	public String[] getStringArray(int id) throws NotFoundException {
		return super.getStringArray(replacementMap.get(id,
				Integer.valueOf(id)));
	}

	public CharSequence getText(int id) throws NotFoundException {
		return super.getText(replacementMap.get(id,
				Integer.valueOf(id)));
	}

	public CharSequence getText(int id, CharSequence def) {
		return super.getText(replacementMap.get(id,
				Integer.valueOf(id)), def);
	}

	public CharSequence[] getTextArray(int id) throws NotFoundException {
		return super.getTextArray(replacementMap.get(id,
				Integer.valueOf(id)));
	}

	public XmlResourceParser getXml(int id) throws NotFoundException {
		return super
				.getXml(replacementMap.get(id, Integer.valueOf(id)));
	}

	/**
	 * Clears the shared array in place. Because ReplaceResources stored the caller's reMap by
	 * reference, the caller's array and the one captured by hookMiuiResources are emptied too.
	 * Installed hooks stay active, but they map every id to itself.
	 */
	public static void unreplaceRes() {
		replacementMap.clear();
	}
	
	
	/**
	 * Hooks TypedArray getters process-wide. getResourceId has its result rewritten through the
	 * map. The other getters check the attribute's resource id and, for ids in the patch range,
	 * short-circuit with a value from ResourceInjector.patchResources. Otherwise the original
	 * getter runs.
	 */
	public static void hookTypedArray(){
		
		XposedBridge.findAndHookMethod(TypedArray.class, "getResourceId", new Object[]{int.class,int.class,new XC_MethodHook(){

			@Override
			protected void afterHookedMethod(MethodHookParam param)
					throws Throwable {
				// Runs after the original, so the default argument is mapped too when the
				// attribute has no reference; for example, default 0 stays 0 unless 0 is a key.
				int result = ((Integer)param.getResult()).intValue();
				Log.d("respatch", "getResourceId = " + Integer.toHexString(result));
				param.setResult(replacementMap.get(result,result));
				
			}
		
		}});
		XposedBridge.findAndHookMethod(TypedArray.class, "getColor", new Object[]{int.class,int.class,new XC_MethodHook(){

			@Override
			protected void beforeHookedMethod(MethodHookParam param)
					throws Throwable {
				TypedArray typedArray = (TypedArray) param.thisObject;
				try {
					// This call goes through the getResourceId hook above, so the id is already
					// mapped before isPatchId sees it. The default is 0, and 0 fails isPatchId, so
					// non-reference attributes fall through to the original getColor.
					int id = typedArray.getResourceId(((Integer)param.args[0]).intValue(), 0);
					Log.d("respatch", "getColor id = " + Integer.toHexString(id));
					// A NotFoundException from the patch lookup is swallowed and no result is set,
					// so the original getColor runs with its own default.
					if(isPatchId(id)) {
						param.setResult(ResourceInjector.patchResources.getColor(id));
					}
				} catch (NotFoundException e) {
				}
				
			}
		
		}});
		
		XposedBridge.findAndHookMethod(TypedArray.class, "getColorStateList", new Object[]{int.class,new XC_MethodHook(){

			@Override
			protected void beforeHookedMethod(MethodHookParam param)
					throws Throwable {
				TypedArray typedArray = (TypedArray) param.thisObject;
				int id = typedArray.getResourceId(((Integer)param.args[0]).intValue(), 0);
				Log.d("respatch", "getColorStateList id = " + Integer.toHexString(id));
				if(isPatchId(id)) {
					// Looks the value up once for the log and again for the result.
					Log.d("respatch", "getColorStateList test = " + ResourceInjector.patchResources.getColorStateList(id));
					param.setResult(ResourceInjector.patchResources.getColorStateList(id));
				}
			}
		
		}});
		
		XposedBridge.findAndHookMethod(TypedArray.class, "getDrawable", new Object[]{int.class,new XC_MethodHook(){

			@Override
			protected void beforeHookedMethod(MethodHookParam param)
					throws Throwable {
				TypedArray typedArray = (TypedArray) param.thisObject;
				int id = typedArray.getResourceId(((Integer)param.args[0]).intValue(), 0);
				Log.d("respatch", "getDrawable id = " + Integer.toHexString(id));
				if(isPatchId(id)) {
					Log.d("respatch", "getDrawable test = " + ResourceInjector.patchResources.getDrawable(id));
					param.setResult(ResourceInjector.patchResources.getDrawable(id));
				}	
			}
		
		}});
		
		// getString and getText resolve through patchResources' string lookups rather than the
		// TypedArray's own data when the id is in the patch range.
		XposedBridge.findAndHookMethod(TypedArray.class, "getString", new Object[]{int.class,new XC_MethodHook(){

			@Override
			protected void beforeHookedMethod(MethodHookParam param)
					throws Throwable {
				TypedArray typedArray = (TypedArray) param.thisObject;
				int id = typedArray.getResourceId(((Integer)param.args[0]).intValue(), 0);
				Log.d("respatch", "getString id = " + Integer.toHexString(id));
				if(isPatchId(id)) {
					Log.d("respatch", "getString test = " + ResourceInjector.patchResources.getString(id));
					param.setResult(ResourceInjector.patchResources.getString(id));
				}
				
			}
		
		}});
		
		XposedBridge.findAndHookMethod(TypedArray.class, "getText", new Object[]{int.class,new XC_MethodHook(){

			@Override
			protected void beforeHookedMethod(MethodHookParam param)
					throws Throwable {
				TypedArray typedArray = (TypedArray) param.thisObject;
				int id = typedArray.getResourceId(((Integer)param.args[0]).intValue(), 0);
				Log.d("respatch", "getText id = " + Integer.toHexString(id));
				if(isPatchId(id)) {
					Log.d("respatch", "getText test = " + ResourceInjector.patchResources.getText(id));
					param.setResult(ResourceInjector.patchResources.getText(id));
				}
			}
		
		}});
		
		XposedBridge.findAndHookMethod(TypedArray.class, "getTextArray", new Object[]{int.class,new XC_MethodHook(){

			@Override
			protected void beforeHookedMethod(MethodHookParam param)
					throws Throwable {
				TypedArray typedArray = (TypedArray) param.thisObject;
				int id = typedArray.getResourceId(((Integer)param.args[0]).intValue(), 0);
				Log.d("respatch", "getTextArray id = " + Integer.toHexString(id));
				if(isPatchId(id)) {
					Log.d("respatch", "getTextArray test = " + ResourceInjector.patchResources.getTextArray(id));
					param.setResult(ResourceInjector.patchResources.getTextArray(id));
				}
			}
		
		}});
	
	}
	
	
	
	
	/**
	 * Hooks getLayout, getDrawable, getColor and getColorStateList on the Resources base class.
	 * These affect every Resources instance in the process, not only the vendor one. The two
	 * getText overloads are hooked on the vendor class itself. Each hook overwrites the id
	 * argument before the original runs. The replacementMap parameter is captured by the hooks, so
	 * later in-place changes to that array are seen, but a later reassignment of the static field
	 * is not.
	 */
	public static void hookMiuiResources(Class<?> miuiClass,final SparseArray<Integer> replacementMap){
		
		if(miuiClass == null) {
			return;
		}
		
		// Logs each public method signature of the vendor class; hooking does not depend on this
		// loop.
		Method[] methods = miuiClass.getMethods();
		for(int i=0; i<methods.length;i++){
			Log.d("respatch", methods[i].toGenericString());
		}
		
		XposedBridge.findAndHookMethod(Resources.class, "getLayout", new Object[]{int.class,new XC_MethodHook(){

			@Override
			protected void beforeHookedMethod(MethodHookParam param)
					throws Throwable {
				int id = (Integer) param.args[0];
				Log.d("respatch", "getLayout miui id = " + Integer.toHexString(id));
				// Replacing args[0] in a before-hook makes the original method run with the mapped
				// id.
				param.args[0] =  replacementMap.get(id,id);
			}
		
		}});
		
        XposedBridge.findAndHookMethod(Resources.class, "getDrawable", new Object[]{int.class,new XC_MethodHook(){

			@Override
			protected void beforeHookedMethod(MethodHookParam param)
					throws Throwable {
				int id = (Integer) param.args[0];
				Log.d("respatch", "getDrawable miui id = " + Integer.toHexString(id));
				param.args[0] =  replacementMap.get(id,id);
			}
        	
        }});
        
        XposedBridge.findAndHookMethod(Resources.class, "getColor", new Object[]{int.class,new XC_MethodHook(){

			@Override
			protected void beforeHookedMethod(MethodHookParam param)
					throws Throwable {
				int id = (Integer) param.args[0];
				Log.d("respatch", "getColor miui id = " + Integer.toHexString(id));
				param.args[0] =  replacementMap.get(id,id);
			}
        	
        }});
        
        XposedBridge.findAndHookMethod(Resources.class, "getColorStateList", new Object[]{int.class,new XC_MethodHook(){

			@Override
			protected void beforeHookedMethod(MethodHookParam param)
					throws Throwable {
				int id = (Integer) param.args[0];
				Log.d("respatch", "getColorStateList miui id = " + Integer.toHexString(id));
				param.args[0] =  replacementMap.get(id,id);
			}
        	
        }});
        
        // Both getText overloads are hooked separately because findAndHookMethod matches one exact
        // parameter list.
        XposedBridge.findAndHookMethod(miuiClass, "getText", new Object[]{int.class,new XC_MethodHook(){

			@Override
			protected void beforeHookedMethod(MethodHookParam param)
					throws Throwable {
				int id = (Integer) param.args[0];
				Log.d("respatch", "getText miui id = " + Integer.toHexString(id));
				param.args[0] =  replacementMap.get(id,id);
			}
        	
        }});
        
        XposedBridge.findAndHookMethod(miuiClass, "getText", new Object[]{int.class,CharSequence.class,new XC_MethodHook(){

			@Override
			protected void beforeHookedMethod(MethodHookParam param)
					throws Throwable {
				int id = (Integer) param.args[0];
				Log.d("respatch", "getText miui id = " + Integer.toHexString(id));
				param.args[0] =  replacementMap.get(id,id);
			}
        	
        }});
        
        

	}
	
	
	// Patch resources live in package id 0x7e (0x7e000000 - 0x7effffff)
	private static boolean isPatchId(int id){
		// Both bounds are exclusive, so 0x7e000000 through 0x7effffff pass. For example,
		// 0x7e010002 passes, 0x7f010002 fails the upper bound, and 0 fails the lower one.
		if(2113929215<id && id<2130706432){
			return true;
		}else
			return false;
	}

}
