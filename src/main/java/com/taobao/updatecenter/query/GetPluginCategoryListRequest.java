/*
 * Request data for the getPluginList API named in API_NAME, carrying the host's main version and
 * API level as instance fields. Group, platform and interface version are fixed static constants
 * that have only static getters. Unlike in GetPluginUpdateInfoRequest, the group here cannot be
 * changed per request.
 */
package com.taobao.updatecenter.query;

import android.taobao.common.i.IMTOPDataObject;

/**
 * 插件分类列表request
 */
public class GetPluginCategoryListRequest implements IMTOPDataObject {
    //分组
    private static final String group = "taobao_plugin";
    //主App版本号
    private String mainVersion;
    //设备支持的android api版本
    private String apiLevel;

    //平台：android
    private static final String platform = "android";
    
    public String getApiLevel() {
        return apiLevel;
    }

    public void setApiLevel(String apiLevel) {
        this.apiLevel = apiLevel;
    }

    public String getMainVersion() {
        return mainVersion;
    }

    public void setMainVersion(String mainVersion) {
        this.mainVersion = mainVersion;
    }

    public static String getGroup() {
        return group;
    }

    //接口版本号
    private static final String version = "1.0";

    //接口名
    public static final String API_NAME = "mtop.taobao.client.getPluginList";

    public static String getVersion() {
        return version;
    }

    public static String getPlatform() {
        return platform;
    }

    public static String getApiName() {
        return API_NAME;
    }

}
