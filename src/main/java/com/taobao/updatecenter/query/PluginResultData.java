/*
 * Holds a plugin query result: a flag for whether a plugin is available plus three plugin lists
 * (mixed, updates and new plugins), kept in plain fields with getters and setters that store and
 * return them as given; nothing here fills them or checks that the lists agree with each other.
 */
package com.taobao.updatecenter.query;

import android.taobao.common.i.IMTOPDataObject;

import java.util.ArrayList;

public class PluginResultData implements IMTOPDataObject {
    private boolean hasAvailablePlugin;

    public ArrayList<PluginListItem> getMixPluginList() {
        return mixPluginList;
    }

    public void setMixPluginList(ArrayList<PluginListItem> mixPluginList) {
        this.mixPluginList = mixPluginList;
    }

    /**
     * Each list is null until set; the getters return the stored list itself, so changes made
     * through them affect this object.
     */
    private ArrayList<PluginListItem> mixPluginList;
    private ArrayList<PluginListItem> updateList;
    private ArrayList<PluginListItem> newPluginList;

    public boolean isHasAvailablePlugin() {
        return hasAvailablePlugin;
    }

    public void setHasAvailablePlugin(boolean hasAvailablePlugin) {
        this.hasAvailablePlugin = hasAvailablePlugin;
    }

    public ArrayList<PluginListItem> getUpdateList() {
        return updateList;
    }

    public void setUpdateList(ArrayList<PluginListItem> updateList) {
        this.updateList = updateList;
    }

    public ArrayList<PluginListItem> getNewPluginList() {
        return newPluginList;
    }

    public void setNewPluginList(ArrayList<PluginListItem> newPluginList) {
        this.newPluginList = newPluginList;
    }
}
