/*
 * Holds a patch package's download URL and size, both as strings, and exposes them read-only.
 */
package com.taobao.updatecenter.query;

import mtopsdk.mtop.domain.IMTOPDataObject;

public class HotPatchInfo implements IMTOPDataObject {
    private String packageUrl;

    private String size;

    public String getPackageUrl() {
        return packageUrl;
    }

    public String getSize() {
        return size;
    }
}
