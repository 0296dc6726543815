/*
 * Loads a patch APK into the running app and runs its entry classes. load checks for Dalvik and a
 * supported SDK, loads the dexposed native library, reads the APK's package info and checks its
 * version rule. loadCallbacks then creates the classes named in the APK's patch_entry meta-data
 * through a DexClassLoader and registers each IPatch via hookLoadPatch into the static
 * loadedPatchCallbacks set. load snapshots that set into a PatchParam, clears the set, copies in
 * the HostParam values and dispatches with PatchCallback.callAll, so loadCallbacks must run before
 * the PatchParam is built.
 */
package com.taobao.updatecenter.hotpatch;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import com.taobao.updatecenter.util.UpdateCenterUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class PatchMain {
    /**
     * Shared across calls: filled by loadCallbacks and hookLoadPatch, then read and emptied by
     * load.
     */
    private static final ReadWriteSet<PatchCallback> loadedPatchCallbacks = new ReadWriteSet<PatchCallback>();

    /**
     * Returns false on any failed step. Otherwise it returns the result of callAll, which is true
     * when at least one patch handler ran without throwing.
     */
    public static boolean load(Context context, String apk, HostParam param) {
        // sdk not suppot return
        boolean isDalvik = UpdateCenterUtils.isDalvikMode();
        boolean isSDKSupport = UpdateCenterUtils.isSupportSDKVersion();
        Log.e("HOTPATCH", "load hotpatch:" + "isDalvik:" + isDalvik + ",isSDKSupport:" + isSDKSupport);
        if (isDalvik && isSDKSupport) {
            //try to load so
            try {
                System.loadLibrary("dexposed");
            } catch (Throwable t) {
                UpdateCenterUtils.logAndUsertrack(false, "load lib failed: ", t);
                return false;
            }

            // A null result skips the version check below. loadCallbacks then finds no patch_entry
            // and returns false, so load still fails.
            PackageInfo packageinfo = UpdateCenterUtils.getPakageInfoByAtlas(context, apk);

            //1.解析版本信息
            if (packageinfo != null && !versionMatch(param, packageinfo)) {
                UpdateCenterUtils.logAndUsertrack(false, "version not match", null);
                return false;
            }

            //2.加载插件的IPatch类
            ClassLoader cl = context.getClassLoader();
            if (!loadCallbacks(context, apk, packageinfo, cl)) {
                return false;
            }

            //3.反射调用IPatch类方法
            PatchCallback.PatchParam lpparam = new PatchCallback.PatchParam(loadedPatchCallbacks);
            // a later load calls and counts only the callbacks that it loads
            loadedPatchCallbacks.clear();

            lpparam.context = context;
            // Takes the host class loader from HostParam, not the context loader that served as
            // the patch loader's parent.
            lpparam.classLoader = param.classLoader;

            lpparam.packageName = param.packageName;

            lpparam.packageVersion = param.packageVersion;
			
			lpparam.packageTtid = param.packageTtid;

            return PatchCallback.callAll(lpparam);
        } else {
            UpdateCenterUtils.logAndUsertrack(false, "device not suppot, isDalvik " + isDalvik,
                    null);
            return false;
        }
    }

    private static boolean loadCallbacks(final Context context, final String apk,
            final PackageInfo packageinfo, ClassLoader cl) {
        File f = new File(apk);
        if (!f.exists()) {
            UpdateCenterUtils.logAndUsertrack(false, "File does not exist : " + apk, null);
            return false;
        }
        String entry = null;
        if (packageinfo != null) {
            ApplicationInfo app = packageinfo.applicationInfo;
            if (app.metaData != null) {
                entry = (String) app.metaData.get("patch_entry");
            }
        }

        if (TextUtils.isEmpty(entry)) {
            UpdateCenterUtils.logAndUsertrack(false, "patch entry not found", null);
            return false;
        }

        // Entries are separated by semicolons, and blank ones and ones starting with # are
        // skipped. For example, "com.a.P1; #com.a.P2;;com.a.P3" loads only P1 and P3.
        String[] entryClassName = entry.split(";");
        // Private app directory where DexClassLoader writes the optimized dex.
        File dexOutputDir = context.getDir("dex", Context.MODE_PRIVATE);
        // The parent is the app's loader, so patch classes can resolve the host's classes; no
        // native library path is given.
        ClassLoader loader = new DexClassLoader(apk, dexOutputDir.getPath(), null, cl);

        for (String moduleClassName : entryClassName) {
            moduleClassName = moduleClassName.trim();
            if (moduleClassName.isEmpty() || moduleClassName.startsWith("#")) {
                continue;
            }
            try {
                Class<?> moduleClass = loader.loadClass(moduleClassName);
                // Needs an accessible no-argument constructor. A failure here or in loadClass is
                // logged for that entry, and the next entry is tried.
                Object moduleInstance = moduleClass.newInstance();
                // Classes that are not IPatch are created but dropped without a log.
                if (moduleInstance instanceof IPatch) {
                    hookLoadPatch(new IPatch.Wrapper((IPatch) moduleInstance));
                }
            } catch (Throwable t) {
                UpdateCenterUtils.logAndUsertrack(false, "class not found : " + moduleClassName, t);
            }
        }
        // Counts the whole shared set, so callbacks added elsewhere through hookLoadPatch also
        // make this succeed.
        if (loadedPatchCallbacks.getSize() == 0) {
            UpdateCenterUtils.logAndUsertrack(false, "All class not found", null);
            return false;
        } else {
            return true;
        }
    }

    public static void hookLoadPatch(final PatchCallback callback) {
        // Locks on the set itself so that concurrent registrations do not interleave.
        synchronized (loadedPatchCallbacks) {
            loadedPatchCallbacks.add(callback);
        }
    }

    /**
     * Returns false if the patch APK is disabled or has no meta-data. With no match_version_regex
     * any host version passes, and an invalid regex fails.
     */
    private static boolean versionMatch(HostParam param, PackageInfo packageinfo) {
        if (packageinfo == null || param == null) {
            return false;
        }
        ApplicationInfo app = packageinfo.applicationInfo;
        if (!app.enabled) {
            return false;
        }
        if (app.metaData == null) {
            return false;
        }
        String hostversion = param.packageVersion;
        String matchversion = (String) app.metaData.get("match_version_regex");
        if (!TextUtils.isEmpty(matchversion)) {
            try {
                //4.0.*
                Pattern p = Pattern.compile(matchversion);
                Matcher m = p.matcher(hostversion);
                // find accepts a match anywhere in the version string, so the regex 4\.0\. passes
                // both 4.0.1 and 14.0.1.
                if (!m.find()) {
                    //verifty error ,not patch
                    return false;
                } else {
                    return true;
                }
            } catch (PatternSyntaxException ex) {
                return false;
            }
        }
        return true;
    }
}
