/*
 * Plain holder of host app values that PatchMain.load copies into a PatchParam.
 */
package com.taobao.updatecenter.hotpatch;

public class HostParam {
    public String packageName;
    
    public String packageVersion;
    
    public ClassLoader classLoader;
	
	public String packageTtid;
}
