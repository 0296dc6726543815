/*
 * Carries one group's answer: whether it is served, and the update's package info, which is null
 * for an unserved group.
 */
package com.taobao.updatecenter.query;

import mtopsdk.mtop.domain.IMTOPDataObject;

public class HotPatchResultData implements IMTOPDataObject {
    // "true" when the group is served
    private String useSupport;

    private HotPatchInfo updateInfo;

    public String getUseSupport() {
        return useSupport;
    }

    public HotPatchInfo getUpdateInfo() {
        return updateInfo;
    }
}
