/*
 * Wraps the given Instrumentation and intercepts only activity creation.
 * ResourceInjector.patchResources is static state read at each creation, so activities created
 * while it is null keep their own Resources.
 */
package com.taobao.hotpatch.res;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Bundle;

import com.taobao.android.dexposed.XposedHelpers;

/**
 * Takes the app's Instrumentation's place, so each activity created after the swap gets
 * ResourceInjector.patchResources, and a theme built from them, before its onCreate runs on the
 * original Instrumentation.
 */
public class InstrumentationHook extends Instrumentation {
	private final Instrumentation mBase;

	public InstrumentationHook(Instrumentation base, Context context) {
		mBase = base;
	}

	@Override
	public void callActivityOnCreate(Activity activity, Bundle icicle) {
		// Read on every call, so clearing patchResources later stops any further swaps.
		if (ResourceInjector.patchResources != null) {
			XposedHelpers.setObjectField(activity, "mResources", ResourceInjector.patchResources);
			// cleared so that getTheme builds the theme from the patch resources
			XposedHelpers.setObjectField(activity, "mTheme", null);
		}
		// Forwarded only after the swap, so onCreate already sees the patch resources.
		mBase.callActivityOnCreate(activity, icicle);
	}
}
