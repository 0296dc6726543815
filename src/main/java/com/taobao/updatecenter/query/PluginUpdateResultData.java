/*
 * Wraps the list of plugin items from an update query, stored as given and null until set.
 */
package com.taobao.updatecenter.query;

import android.taobao.common.i.IMTOPDataObject;

import java.util.List;

public class PluginUpdateResultData implements IMTOPDataObject {

    public List<PluginListItem> getUpdateList() {
        return updateList;
    }

    public void setUpdateList(List<PluginListItem> updateList) {
        this.updateList = updateList;
    }

    private List<PluginListItem> updateList;

}
