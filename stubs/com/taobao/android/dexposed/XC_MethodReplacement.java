/*
 * Stand-in for the method-hook engine's replacing callback (the engine itself is native and
 * device-level): its result takes the place of the hooked method's.
 */
package com.taobao.android.dexposed;

public abstract class XC_MethodReplacement extends XC_MethodHook {

	@Override
	protected final void beforeHookedMethod(MethodHookParam param) throws Throwable {
		// Throws propagate here; dexposed stores them via setThrowable.
		param.setResult(replaceHookedMethod(param));
	}

	protected abstract Object replaceHookedMethod(MethodHookParam param) throws Throwable;
}
