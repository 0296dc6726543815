/*
 * Response object whose getData override narrows the base return type to PluginCategoryResultData,
 * returning whatever setData stored.
 */
package com.taobao.updatecenter.query;

import android.taobao.apirequest.BaseOutDo;

/**
 * response data
 */
public class GetPluginCategoryListResponse extends BaseOutDo {
    private PluginCategoryResultData data;

    public void setData(PluginCategoryResultData data) {
        this.data = data;
    }

    @Override
    public PluginCategoryResultData getData() {
        return data;
    }
}
