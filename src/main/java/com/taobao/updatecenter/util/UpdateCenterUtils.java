/*
 * Static helpers for the patch loader: two checks of the running device, logging under one tag,
 * and reading a patch archive's package info without installing it.
 */
package com.taobao.updatecenter.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public class UpdateCenterUtils {
    /**
     * PatchMainTest finds log lines by this tag.
     */
    private static final String TAG = "HOTPATCH";

    /**
     * Dalvik reports a java.vm.version of 1.x; ART reports 2.x.
     */
    public static boolean isDalvikMode() {
        String vmVersion = System.getProperty("java.vm.version");
        // A missing property counts as not Dalvik: "1.6.0" passes and "2.1.0" does not.
        return vmVersion != null && vmVersion.startsWith("1.");
    }

    /**
     * The method-hook engine supports the Dalvik-era levels, 2.3 (API 9) to 4.4 (API 19).
     */
    public static boolean isSupportSDKVersion() {
        // The range is inclusive: API 9 and API 19 pass, and API 21 fails.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT;
    }

    public static void logAndUsertrack(boolean success, String msg, Throwable t) {
        if (success) {
            Log.i(TAG, "hotpatch success " + msg, t);
        } else {
            Log.e(TAG, "hotpatch failed: " + msg, t);
        }
    }

    /**
     * The patch package's info with its meta-data, or null when it can't be read.
     */
    public static PackageInfo getPakageInfoByAtlas(Context context, String apk) {
        try {
            // Only the manifest and its meta-data are read. The catch turns a parse error into
            // null, which is also what PackageManager returns for an archive it can't parse.
            return context.getPackageManager().getPackageArchiveInfo(apk, PackageManager.GET_META_DATA);
        } catch (Throwable t) {
            logAndUsertrack(false, "package info: " + apk, t);
            return null;
        }
    }
}
