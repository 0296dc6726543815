/*
 * Runs one hot-patch update query for a group and passes the outcome to a registered
 * QueryResultListener. queryHotPatchUpdateInfo fills a GetHotpatchUpdateInfoRequest with versions,
 * device build data and Wi-Fi state, then sends it as a GET with syncRequest. It converts the
 * reply into HotPatchInfoResponse and picks one of three listener calls, or only logs. The single
 * shared instance keeps the ttid and listener, so setTtid and setQueryResult must be called before
 * a query for them to take effect. The mtop callback methods it implements have empty bodies.
 */
package com.taobao.updatecenter.query;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

import mtopsdk.mtop.cache.CacheResponseSplitListener;
import mtopsdk.mtop.cache.SplitedCacheItem;
import mtopsdk.mtop.common.MtopCacheEvent;
import mtopsdk.mtop.common.MtopCallback;
import mtopsdk.mtop.common.MtopFinishEvent;
import mtopsdk.mtop.common.MtopHeaderEvent;
import mtopsdk.mtop.common.MtopProgressEvent;
import mtopsdk.mtop.domain.BaseOutDo;
import mtopsdk.mtop.domain.MethodEnum;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.intf.Mtop;
import mtopsdk.mtop.intf.MtopBuilder;
import mtopsdk.mtop.util.MtopConvert;

/**
 * @Description: 查询升级
 */
public class HotPatchBusiness implements MtopCallback.MtopFinishListener, MtopCallback.MtopHeaderListener,
		MtopCallback.MtopProgressListener, MtopCallback.MtopCacheListener, CacheResponseSplitListener {

	public static final int REQ_TYPE_QUERY_HOTPATCH_UPDATE_LIST = 1;
	/**
	 * Created lazily by getInstance and never reset.
	 */
	private static HotPatchBusiness instance = null;
	/**
	 * Replaced by the Application passed to each query.
	 */
	private Application mContext;
	private String mTtid;
	// 建立接口，由使用方决定后续动作
	private QueryResultListener queryResultListener;

	private static final String CONN_TYPE_WIFI = "wifi";
	private static final String CONN_TYPE_NONE = "none";

	private HotPatchBusiness() {
		super();
	}

	/**
	 * synchronized on the class, so concurrent first calls still create only one instance.
	 */
	public synchronized static HotPatchBusiness getInstance() {
		if (instance == null) {
			instance = new HotPatchBusiness();
		}
		return instance;
	}

	/**
	 * Blocks until syncRequest returns, so a failed request or parse ends with only a log line.
	 */
	public void queryHotPatchUpdateInfo(Application app, String mainVersion,
										String hotpatchVersion, String group) {
		mContext = app;

		GetHotpatchUpdateInfoRequest request = new GetHotpatchUpdateInfoRequest();

		request.setMainVersion(mainVersion);
		request.setApiLevel(String.valueOf(Build.VERSION.SDK_INT));
		request.setPatchVersion(hotpatchVersion);
		request.setGroup(group);
		request.setBrand(Build.MANUFACTURER);
		request.setModel(Build.MODEL);

		String netStatus;
		// A connected Wi-Fi network gives "10". Any other case gives "1", including a missing
		// ConnectivityManager.
		if (CONN_TYPE_WIFI.equals(getNetConnType(mContext))) {
			netStatus = "10";
		} else {
			netStatus = "1";
		}

		request.setNetStatus(netStatus);
		MtopBuilder reqInstance;
		// With no ttid set, the default Mtop instance is used with "600000" as the ttid argument.
		// Otherwise both the instance and the build call use mTtid.
		if (TextUtils.isEmpty(mTtid)) {
			reqInstance = Mtop.instance(mContext).build(request, "600000");
		} else {
			reqInstance = Mtop.instance(mContext, mTtid).build(request, mTtid);
		}
		
		reqInstance.reqMethod(MethodEnum.GET);
		MtopResponse response = reqInstance.syncRequest();

		if (response.isApiSuccess()) {
        	Log.d("hotPatch", "response result = " + response.isApiSuccess());
        	BaseOutDo outputDo = MtopConvert.jsonToOutputDO(response.getBytedata(), HotPatchInfoResponse.class);
    		if (outputDo == null) {
    			Log.d("hotPatch", "outputDo == null");
    			return;
    		}
    		HotPatchInfoResponse hotPatchInfoResponse = (HotPatchInfoResponse) outputDo;
    		HotPatchResultData result = hotPatchInfoResponse.getData();
    		if (result == null) {
    			Log.d("hotPatch", "result == null");
    			return;	
    		}
    		// Only the exact string "true" counts as support. Null, "TRUE" or "1" lead to
    		// notifyToDownload(group, false, null).
    		boolean useSupport = "true".equals(result.getUseSupport()) ;
    		if (!useSupport) {
    			if (queryResultListener != null) {
        			Log.d("hotPatch", "notifyToDownload support");
    				queryResultListener.notifyToDownload(group, false, null);
    			}
    			return;
    		}
    		HotPatchInfo updateInfo = result.getUpdateInfo();
    		// Supported but with no update info, the listener is asked to move on with
    		// queryNextGroup instead of downloading.
    		if (updateInfo == null) {
    			Log.d("hotPatch", "updateList == null");
    			if (queryResultListener != null) {
        			Log.d("hotPatch", "notifyToDownload good");
    				queryResultListener.queryNextGroup(group); 				
    			}
    			return;
    		}

    		String url = updateInfo.getPackageUrl();
    		int size = 0;
    		// An empty size stays 0. A non-numeric size throws NumberFormatException out of this
    		// method.
    		if (!TextUtils.isEmpty(updateInfo.getSize())) {
    			size = Integer.parseInt(updateInfo.getSize());
    		} 
    		// For example, url "x" with size "0" returns here without any listener call.
    		if (TextUtils.isEmpty(url) || size <= 0) {
    			Log.d("hotPatch", "empty url");
    			return;
    		} 

    		Log.d("hotPatch", "queryResultListener = "
    				+ (queryResultListener == null ? null : queryResultListener.getClass()));
    		if (queryResultListener != null) {
    			Log.d("hotPatch", "notifyToDownload good");
    			queryResultListener.notifyToDownload(group, true, updateInfo);
    		} 
            
		} else if (response.isSessionInvalid()) {
			Log.d("hotPatch", "isSessionInvalid");
		} else if (response.isSystemError() || response.isNetworkError() ||response.isExpiredRequest() ||
				response.is41XResult() || response.isApiLockedResult() || response.isMtopSdkError()) {
			Log.d("hotPatch", "response result =  wrong known");
		} else {
			Log.d("hotPatch", "response result =  wrong");
		} 
	}

	public void setTtid(String ttid) {
		mTtid = ttid;
	}
	/**
	 * A null listener is accepted, and every notify step then only logs.
	 */
	public void setQueryResult(QueryResultListener resultList) {
		queryResultListener = resultList;
	}
	/**
	 * Returns null and splits nothing.
	 */
	public List<SplitedCacheItem> onSplit(MtopResponse response) {
		return null;
	}
	@Override
	public void onCached(MtopCacheEvent event, Object object) {
	}
	@Override
	public void onFinished(MtopFinishEvent event, Object obj) {

	}

	@Override
	public void onHeader(MtopHeaderEvent event, Object obj) {

	}

	@Override
	public void onDataReceived(MtopProgressEvent event, Object obj) {
	}

	/**
	 * Only the Wi-Fi network is checked. A connected mobile network still yields "none".
	 */
	private String getNetConnType(Context context) {
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null == conn) {
			return CONN_TYPE_NONE;
		}

		NetworkInfo info = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (null != info) {
			NetworkInfo.State state = info.getState();
			if (NetworkInfo.State.CONNECTED == state) {
				return CONN_TYPE_WIFI;
			}
		}
		return CONN_TYPE_NONE;
	}

}
