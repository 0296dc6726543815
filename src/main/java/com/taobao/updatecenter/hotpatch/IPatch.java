/*
 * Contract that a class loaded from a patch APK implements to receive host details once the patch
 * loads. Wrapper adapts such an instance to PatchCallback, so PatchMain can keep it in its
 * callback set and run it through callAll.
 */
package com.taobao.updatecenter.hotpatch;

public interface IPatch {
    /**
     * Called when the patch is loaded.
     * 
     * @param lpparam
     *            Information on the host package
     * @throws Throwable
     *             Everything the callback throws is caught and logged.
     */
    abstract void handlePatch(PatchCallback.PatchParam lpparam) throws Throwable;

    /**
     * Wrapper to convert a {@link IPatch} instance into a {@link PatchCallback}.
     */
    static class Wrapper extends PatchCallback {
        private final IPatch instance;

        public Wrapper(final IPatch instance) {
            this.instance = instance;
        }

        @Override
        public void handlePatch(PatchParam lpparam) throws Throwable {
            instance.handlePatch(lpparam);
        }
    }
}
