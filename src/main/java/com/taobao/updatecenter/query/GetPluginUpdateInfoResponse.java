/*
 * Response object whose getData override narrows the base return type to PluginUpdateResultData,
 * returning whatever setData stored.
 */
package com.taobao.updatecenter.query;

import android.taobao.apirequest.BaseOutDo;

/**
 * response data
 */
public class GetPluginUpdateInfoResponse extends BaseOutDo {
    private PluginUpdateResultData data;

    public void setData(PluginUpdateResultData data) {
        this.data = data;
    }

    @Override
    public PluginUpdateResultData getData() {
        return data;
    }
}
