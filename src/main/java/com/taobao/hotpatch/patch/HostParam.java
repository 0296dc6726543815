/*
 * Plain mutable holder for a class loader, version string and string-keyed object map.
 */
package com.taobao.hotpatch.patch;

import java.util.HashMap;

public class HostParam {
    public ClassLoader classLoader;
    public String packageVersion;
    public HashMap<String,Object> contentMap;
}
