/*
 * Bridges the generic Callback dispatch to patch handling: call forwards to handlePatch only when
 * the Param is a PatchParam. PatchParam adds the host context, package name, version, ttid and
 * class loader, which PatchMain.load fills in before calling callAll.
 */
package com.taobao.updatecenter.hotpatch;

import android.content.Context;

public abstract class PatchCallback extends Callback {

    @Override
    protected void call(Param param) throws Throwable {
        // Any other Param type returns quietly, which callAll counts as a success.
        if (param instanceof PatchParam) {
            handlePatch((PatchParam) param);
        }
    }

    /**
     * Called when the patch is loaded.
     * 
     * @param lpparam
     *            Information on the host app
     * @throws Throwable
     *             Everything the callback throws is caught and logged.
     */
    public abstract void handlePatch(PatchParam lpparam) throws Throwable;

    public static class PatchParam extends Param {
        public Context context;
        public String packageName;
        public String packageVersion;
		public String packageTtid;
        public ClassLoader classLoader;

        public PatchParam(ReadWriteSet<PatchCallback> callbacks) {
            super(callbacks);
        }
    }
}
