/*
 * Holds the plugin category list together with cache time, cache version and modified-time values
 * as plain fields with getters and setters; nothing in the class reads or checks them. The
 * cateList field is declared last, after the accessors that use it.
 */
package com.taobao.updatecenter.query;

import android.taobao.common.i.IMTOPDataObject;

import java.util.List;

/**
 * 插件分类数据
 */
public class PluginCategoryResultData implements IMTOPDataObject {
    //缓存时间
    private int cacheTime;

    private int cacheVersion;

    private long cacheModifiedTimeMillis;

    public int getCacheVersion() {
        return cacheVersion;
    }

    public void setCacheVersion(int cacheVersion) {
        this.cacheVersion = cacheVersion;
    }

    public long getCacheModifiedTimeMillis() {
        return cacheModifiedTimeMillis;
    }

    public void setCacheModifiedTimeMillis(long cacheModifiedTimeMillis) {
        this.cacheModifiedTimeMillis = cacheModifiedTimeMillis;
    }

    public int getCacheTime() {
        return cacheTime;
    }

    public void setCacheTime(int cacheTime) {
        this.cacheTime = cacheTime;
    }


    public List<PluginCategoryData> getCateList() {
        return cateList;
    }

    /**
     * Stores the caller's list reference, so later changes to that list show through getCateList;
     * null is accepted and returned as is.
     */
    public void setCateList(List<PluginCategoryData> cateList) {
        this.cateList = cateList;
    }

    //分类列表
    private List<PluginCategoryData> cateList;
}
