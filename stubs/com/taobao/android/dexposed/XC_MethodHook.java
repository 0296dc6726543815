/*
 * Stand-in for the method-hook engine's callback type (the engine itself is native and
 * device-level). XposedBridge.invokeHooked runs these around a hooked method's call.
 */
package com.taobao.android.dexposed;

import java.lang.reflect.Member;

public abstract class XC_MethodHook {

	protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
	}

	protected void afterHookedMethod(MethodHookParam param) throws Throwable {
	}

	/**
	 * Unlike dexposed's, this param has no throwable for hooks to set.
	 */
	public static class MethodHookParam {
		public Member method;
		public Object thisObject;
		public Object[] args;
		private Object result;
		boolean returnEarly;

		public Object getResult() {
			return result;
		}

		/** Set before the call, the result also keeps the original method from running. */
		public void setResult(Object result) {
			this.result = result;
			this.returnEarly = true;
		}
	}
}
