/*
 * Wraps the patch query reply, overriding getData to return it typed as HotPatchResultData.
 */
package com.taobao.updatecenter.query;

import mtopsdk.mtop.domain.BaseOutDo;

/**
 * response data
 */
public class HotPatchInfoResponse extends BaseOutDo {
    private HotPatchResultData data;

    @Override
    public HotPatchResultData getData() {
        return data;
    }
}
