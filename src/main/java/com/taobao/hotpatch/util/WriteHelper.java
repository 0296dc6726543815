/*
 * Base class for patch objects. It holds the per-call state that PatchParser's callback writes and
 * reads: the hooked call's this, the current result, replacement arguments and two flags.
 * setResult and setArgs each raise their flag, which the callback checks after the patch method
 * returns.
 */
package com.taobao.hotpatch.util;

public abstract class WriteHelper {

	protected Object mInstance = new Object();
	private Object mResult = new Object();
	private boolean isEarlyReturn = false;
	private boolean need_parse = true;
	private Object[] args;
	private boolean isSetArgs = false;

	
	public boolean isSetArgs() {
		return isSetArgs;
	}

	public void setSetArgs(boolean isSetArgs) {
		this.isSetArgs = isSetArgs;
	}



	public Object[] getArgs() {
		return args;
	}



	public void setArgs(Object... args) {
		this.args = args;
		isSetArgs = true;
	}



	public boolean isNeed_parse() {
		return need_parse;
	}



	public Object getResult() {
		return mResult;
	}

	public void setResult(Object mResult) {
		this.mResult = mResult;
		isEarlyReturn = true;
	}


	public boolean isEarlyReturn() {
		return isEarlyReturn;
	}

	public void setEarlyReturn(boolean isEarly) {
		this.isEarlyReturn = isEarly;
	}
	
}
