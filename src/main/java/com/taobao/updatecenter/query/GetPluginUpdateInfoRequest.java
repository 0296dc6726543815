/*
 * Request data for the plugin update list API, carrying host version, API level, network status,
 * group and a packed list of installed plugins. setPluginList turns PluginListItem objects into a
 * single string, which getPluginList returns. The group has a default here but can be replaced.
 */
package com.taobao.updatecenter.query;

import android.taobao.common.i.IMTOPDataObject;
import android.taobao.util.StringUtils;

import java.util.List;

/**
 * 更新数据request(mtop接口)
 */
public class GetPluginUpdateInfoRequest implements IMTOPDataObject {
    //分组
    private String group = "taobao_plugin";
    //主App版本号
    private String mainVersion;
    //设备支持的android api版本
    private String apiLevel;
    //插件列表
    private String pluginList;
    //网络环境
    private String netStatus;

    //接口版本号
    private static final String version = "1.1";

    //接口名
    public static final String API_NAME = "mtop.atlas.getPluginUpdateList";

    public String getApiLevel() {
        return apiLevel;
    }

    public void setApiLevel(String apiLevel) {
        this.apiLevel = apiLevel;
    }

    public String getNetStatus() {
        return netStatus;
    }

    public void setNetStatus(String netStatus) {
        this.netStatus = netStatus;
    }

    public String getMainVersion() {
        return mainVersion;
    }

    public void setMainVersion(String mainVersion) {
        this.mainVersion = mainVersion;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public static String getVersion() {
        return version;
    }

    public static String getApiName() {
        return API_NAME;
    }

    public void setPluginList(List<PluginListItem> pluginList) {
        if (pluginList == null || pluginList.isEmpty()) {
            return;
        }
        String query = "";
        for (PluginListItem item : pluginList) {
            String name = item.getName();
            String locVersion = item.getLocVersion();

            if (!StringUtils.isEmpty(name) && !StringUtils.isEmpty(locVersion)) {
                query = query + name + "@" + locVersion + ";";
            }
        }

        // strip the trailing separator
        this.pluginList = query.isEmpty() ? query : query.substring(0, query.length() - 1);
    }

    public String getPluginList() {
        return pluginList;
    }

}
