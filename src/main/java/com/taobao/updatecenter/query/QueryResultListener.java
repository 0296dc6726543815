/*
 * notifyToDownload may bring support false and a null info; queryNextGroup means no update.
 */
package com.taobao.updatecenter.query;

/**
 * Told by HotPatchBusiness what the gateway answered; the caller decides what follows.
 */
public interface QueryResultListener {

	void notifyToDownload(String group, boolean support, HotPatchInfo info);

	void queryNextGroup(String group);
}
