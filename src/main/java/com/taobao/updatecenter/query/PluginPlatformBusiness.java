/*
 * Fetches the plugin category list, plugin update info and hotpatch update info from the remote
 * API, keeps the latest category list in memory, and mirrors it to a JSON file on external storage
 * or reads a bundled preset copy. The singleton registers itself as its own request listener, so
 * network results enter onSuccess/onError here and are forwarded by request type to one of two
 * caller-set listeners. Cache reads and writes run on a PluginCacheTask; a read parses the file
 * text in onPostExecute and hands it back with the cache or preset request type, which also makes
 * the parsed response the current content. cachePluginContent only writes once some content has
 * been received.
 */
package com.taobao.updatecenter.query;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.taobao.apirequest.ApiID;
import android.taobao.apirequest.ApiProperty;
import android.taobao.apirequest.ApiResult;
import android.taobao.util.NetWork;
import android.taobao.util.TaoLog;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.business.BaseRemoteBusiness;
import com.taobao.business.IRemoteBusinessRequestListener;
import com.taobao.business.RemoteBusinessExt;
import com.taobao.updatecenter.hotpatch.HotPatchManager;
import com.taobao.wswitch.business.ConfigContainer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.util.EncodingUtils;

public class PluginPlatformBusiness extends RemoteBusinessExt implements IRemoteBusinessRequestListener {

    private static final String TAG = "PluginPlatformBusiness";

    private Application mContext;
    private File CACHE_FILE = null;
    /**
     * Set by queryPluginCategoryListR and cleared by the next cache write, which then stamps the
     * saved data with the current time and configured cache version; static, so every task sees
     * the same flag.
     */
    private static boolean refreshCache = false;

    /**
     * Update and download results go to getPluginUpdateListListener; category, cache, preset and
     * hotpatch results go to getPluginCategoryListListener.
     */
    private IRemoteBusinessRequestListener getPluginCategoryListListener, getPluginUpdateListListener;

    /**
     * Last parsed cache or preset file contents, or null when the file was empty, unreadable or
     * unparseable.
     */
    private GetPluginCategoryListResponse mCachePluginContent = null;
    /**
     * Most recent category list from any source; it is the only content writeCache saves and
     * removeData edits.
     */
    private GetPluginCategoryListResponse mNewPluginContent = null;

    public static final String CONFIG_GROUP_SYSTEM = "client_wswitch_12278902";

    public static final int REQ_TYPE_QUERY_PLUGIN_UPDATE_LIST = 1;
    public static final int REQ_TYPE_DOWNLOAD_PLUGIN = 2;
    public static final int REQ_TYPE_QUERY_PLUGIN_CATEGORY_LIST = 3;
    public static final int REQ_TYPE_QUERY_PLUGIN_CATEGORY_CACHE_LIST = 4;
    public static final int REQ_TYPE_QUERY_PLUGIN_CATEGORY_PRESET_LIST = 5;
    public static final int REQ_TYPE_QUERY_HOTPATCH_UPDATE_LIST = 6;

    public static final String HOTPATCH_GROUP = "android_taobao_hotpatch";

    /**
     * Holder idiom: the instance is built on the first getInstance call and takes its Application
     * from HotPatchManager at that moment.
     */
    private static class SingletonHolder {
        private static final PluginPlatformBusiness INSTANCE = new PluginPlatformBusiness(HotPatchManager.getInstance().getAppication());
    }

    public static PluginPlatformBusiness getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private PluginPlatformBusiness(Application context) {
        super(context);
        mContext = context;
        // Prefers the app-specific external files directory; if no cache file exists there yet,
        // falls back to a shared taobao_plugin folder on external storage and creates an empty
        // file there so later reads find one.
        CACHE_FILE = new File(mContext.getExternalFilesDir(null), "plugin_cache.dat");
        if(CACHE_FILE == null || !CACHE_FILE.exists()) {
            CACHE_FILE = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),"taobao_plugin/plugin_cache.dat");
            try {
                CACHE_FILE.getParentFile().mkdirs();
                CACHE_FILE.createNewFile();
            } catch (IOException e) {
                TaoLog.Loge(TAG, e.getMessage());
            }
        }
        // Routes the results of this object's own requests back into onSuccess/onError below.
        super.setRemoteBusinessRequestListener(this);
    }

    /**
     * Reads the cache file off the main thread; the parsed result is passed to mRequestListener as
     * REQ_TYPE_QUERY_PLUGIN_CATEGORY_CACHE_LIST.
     */
    public void queryPluginCategoryCacheListR(){
        PluginCacheTask cacheTask = new PluginCacheTask();
        cacheTask.getCache(false);
    }

    /**
     * Same as the cache read but loads the copy bundled in assets and reports it as
     * REQ_TYPE_QUERY_PLUGIN_CATEGORY_PRESET_LIST.
     */
    public void queryPluginCategoryPresetListR(){
        PluginCacheTask cacheTask = new PluginCacheTask();
        cacheTask.getCache(true);
    }

    public ApiID queryPluginCategoryListR(){
        // Marks that the next cache write should stamp a fresh time and cache version.
        refreshCache = true;
        GetPluginCategoryListRequest request = new GetPluginCategoryListRequest();
        // If the package lookup fails the request is still sent, just without version and API
        // level.
        try {
            PackageInfo packInfo = mApplication.getPackageManager().getPackageInfo(mApplication.getPackageName(), 0);
            request.setMainVersion(packInfo.versionName);
            request.setApiLevel(String.valueOf(android.os.Build.VERSION.SDK_INT));
        } catch (PackageManager.NameNotFoundException e) {
            TaoLog.Loge(TAG, e.getMessage());
        }
        ApiProperty property = new ApiProperty();
        property.setPost(true);
        // The returned ApiID identifies the request; the response is typed as
        // GetPluginCategoryListResponse.
        return startRequest(BASE_URL, property, null, REQ_TYPE_QUERY_PLUGIN_CATEGORY_LIST, request, GetPluginCategoryListResponse.class, RequestMode.SERIAL);
    }

    /**
     * Asks for hotpatch info for one item, tagged with the hotpatch group and the device brand and
     * model; the response is parsed as GetPluginUpdateInfoResponse and, being of the hotpatch
     * type, goes to the category list listener.
     */
    public void queryHotPatchUpdateInfo(PluginListItem pluginListItem) {
        GetHotpatchUpdateInfoRequest request = new GetHotpatchUpdateInfoRequest();
        try {
            PackageInfo packInfo = mApplication.getPackageManager().getPackageInfo(mApplication.getPackageName(), 0);
            request.setMainVersion(packInfo.versionName);
            request.setApiLevel(String.valueOf(android.os.Build.VERSION.SDK_INT));
            List<PluginListItem> list = new ArrayList<PluginListItem>();
            list.add(pluginListItem);
            request.setPluginList(list);
            request.setGroup(HOTPATCH_GROUP);
            request.setBrand(android.os.Build.MANUFACTURER);
            request.setModel(android.os.Build.MODEL);
            // Network status is sent as "10" on wifi and "1" for any other connection type,
            // including an unknown one.
            String network = "10";
            if(!"wifi".equals(NetWork.getNetConnType(mContext))) {
                network = "1";
            }
            request.setNetStatus(network);
        } catch (PackageManager.NameNotFoundException e) {
            TaoLog.Loge(TAG, e.getMessage());
        }
        ApiProperty property = new ApiProperty();
        property.setPost(true);
        startRequest(BASE_URL, property, null, REQ_TYPE_QUERY_HOTPATCH_UPDATE_LIST, request, GetPluginUpdateInfoResponse.class, RequestMode.SERIAL);
    }

    /**
     * With hasUpdateForNotificationClick true, queries the server for update info on one item;
     * otherwise skips the network and at once reports a REQ_TYPE_DOWNLOAD_PLUGIN success on the
     * caller's thread.
     */
    public void queryPluginUpdateInfoR(PluginListItem pluginListItem, boolean hasUpdateForNotificationClick){
        if (hasUpdateForNotificationClick) {
            GetPluginUpdateInfoRequest request = new GetPluginUpdateInfoRequest();
            try {
                PackageInfo packInfo = mApplication.getPackageManager().getPackageInfo(mApplication.getPackageName(), 0);
                request.setMainVersion(packInfo.versionName);
                request.setApiLevel(String.valueOf(android.os.Build.VERSION.SDK_INT));
                List<PluginListItem> list = new ArrayList<PluginListItem>();
                list.add(pluginListItem);
                request.setPluginList(list);
                String network = "10";
                if(!"wifi".equals(NetWork.getNetConnType(mContext))) {
                    network = "1";
                }
                request.setNetStatus(network);
            } catch (PackageManager.NameNotFoundException e) {
                TaoLog.Loge(TAG, e.getMessage());
            }
            ApiProperty property = new ApiProperty();
            property.setPost(true);
            startRequest(BASE_URL, property, null, REQ_TYPE_QUERY_PLUGIN_UPDATE_LIST, request, GetPluginUpdateInfoResponse.class, RequestMode.SERIAL);
        }else{
            // The response object here is the PluginListItem itself, not a server response, so the
            // update listener receives different response types for the two request types.
            this.onSuccess(this,mContext,REQ_TYPE_DOWNLOAD_PLUGIN,pluginListItem);
        }
    }

    public void setGetPluginCategoryListListener(IRemoteBusinessRequestListener getPluginCategoryListListener) {
        this.getPluginCategoryListListener = getPluginCategoryListListener;
    }

    public void setGetPluginUpdateListListener(IRemoteBusinessRequestListener getPluginUpdateListListener) {
        this.getPluginUpdateListListener = getPluginUpdateListListener;
    }

    /**
     * Dispatch only: an error changes no state, so the previous content stays current.
     */
    @Override
    public void onError(BaseRemoteBusiness baseRemoteBusiness, Object context, int requestType, ApiID apiID, ApiResult apiResult) {
        switch (requestType){
            case REQ_TYPE_QUERY_PLUGIN_UPDATE_LIST:
                if(getPluginUpdateListListener != null){
                    getPluginUpdateListListener.onError(baseRemoteBusiness,context,requestType,apiID, apiResult);
                }
                break;
            case REQ_TYPE_DOWNLOAD_PLUGIN:
                if(getPluginUpdateListListener != null){
                    getPluginUpdateListListener.onError(baseRemoteBusiness,context,requestType,apiID, apiResult);
                }
                break;
            case REQ_TYPE_QUERY_PLUGIN_CATEGORY_LIST:
                if(getPluginCategoryListListener != null){
                    getPluginCategoryListListener.onError(baseRemoteBusiness,context,requestType,apiID, apiResult);
                }
                break;
            case REQ_TYPE_QUERY_PLUGIN_CATEGORY_CACHE_LIST:
                if(getPluginCategoryListListener != null){
                    getPluginCategoryListListener.onError(baseRemoteBusiness,context,requestType,apiID, apiResult);
                }
                break;
            case REQ_TYPE_QUERY_PLUGIN_CATEGORY_PRESET_LIST:
                if(getPluginCategoryListListener != null){
                    getPluginCategoryListListener.onError(baseRemoteBusiness,context,requestType,apiID, apiResult);
                }
                break;
            case REQ_TYPE_QUERY_HOTPATCH_UPDATE_LIST:
                if(getPluginCategoryListListener != null){
                    getPluginCategoryListListener.onError(baseRemoteBusiness,context,requestType,apiID, apiResult);
                }
                break;
        }
    }

    /**
     * Besides forwarding, the three category types replace mNewPluginContent with the response, so
     * whichever of server, cache or preset arrived last is what cachePluginContent saves and
     * removeData edits.
     */
    @Override
    public void onSuccess(BaseRemoteBusiness baseRemoteBusiness, Object context, int requestType, Object response) {
        switch (requestType){
            case REQ_TYPE_QUERY_PLUGIN_UPDATE_LIST:
                if(getPluginUpdateListListener != null){
                    getPluginUpdateListListener.onSuccess(baseRemoteBusiness,context,requestType,response);
                }
                break;
            case REQ_TYPE_DOWNLOAD_PLUGIN:
                if(getPluginUpdateListListener != null){
                    getPluginUpdateListListener.onSuccess(baseRemoteBusiness,context,requestType,response);
                }
                break;
            case REQ_TYPE_QUERY_PLUGIN_CATEGORY_LIST:
                // The cast needs a GetPluginCategoryListResponse or null.
                mNewPluginContent = (GetPluginCategoryListResponse) response;
                if(getPluginCategoryListListener != null){
                    getPluginCategoryListListener.onSuccess(baseRemoteBusiness,context,requestType,response);
                }
                break;
            case REQ_TYPE_QUERY_PLUGIN_CATEGORY_CACHE_LIST:
                // A failed cache read delivers null, which also clears the current content.
                mNewPluginContent = (GetPluginCategoryListResponse) response;
                if(getPluginCategoryListListener != null){
                    getPluginCategoryListListener.onSuccess(baseRemoteBusiness,context,requestType,response);
                }
                break;
            case REQ_TYPE_QUERY_PLUGIN_CATEGORY_PRESET_LIST:
                mNewPluginContent = (GetPluginCategoryListResponse) response;
                if(getPluginCategoryListListener != null){
                    getPluginCategoryListListener.onSuccess(baseRemoteBusiness,context,requestType,response);
                }
                break;
            case REQ_TYPE_QUERY_HOTPATCH_UPDATE_LIST:
                if(getPluginCategoryListListener != null){
                    getPluginCategoryListListener.onSuccess(baseRemoteBusiness,context,requestType,response);
                }
                break;
        }
    }

    /**
     * One instance serves one operation: isGet picks reading or writing, and an AsyncTask can run
     * only once, so each public call creates a new task.
     */
    public class PluginCacheTask extends AsyncTask<String, String, String> {
        private boolean isGet = true;

        /**
         * Chooses the bundled asset over the cache file for reads.
         */
        private boolean getPresetData = true;

        /**
         * Above Honeycomb it uses the thread pool executor so the read can run alongside other
         * AsyncTasks; the file path is the task argument.
         */
        public void getCache(boolean preset) {
            isGet = true;
            getPresetData = preset;
            if(CACHE_FILE == null){
                return;
            }
            String url = CACHE_FILE.getAbsolutePath();
            if (TextUtils.isEmpty(url)) {
                return;
            }
            if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB){
                executeOnExecutor(THREAD_POOL_EXECUTOR, url);
            }else{
                execute(url);
            }
        }

        /**
         * A write takes no argument; writeCache uses CACHE_FILE directly.
         */
        public void saveCache() {
            isGet = false;
            if(CACHE_FILE == null){
                return;
            }
            if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB){
                executeOnExecutor(THREAD_POOL_EXECUTOR);
            }else{
                execute();
            }
        }

        /**
         * Runs on a worker thread; returns the file text for reads and null for writes.
         */
        @Override
        protected String doInBackground(String... strings) {
            if (isGet) {
                return readCache(strings[0]);
            } else {
                writeCache();
                return null;
            }
        }
        /**
         * Returns null on a read failure; the preset branch ignores the path.
         */
        private String readCache(String url){
            String result = null;
            if(getPresetData){
                result = getFromAssets(url);
            }else{
                result = getFromSDCard(url);
            }
            return result;
        }

        private void writeCache() {
            if(mNewPluginContent == null){
                return;
            }
            PluginCategoryResultData resultData = mNewPluginContent.getData();
            if(resultData == null){
                return;
            }
            // Only a write after queryPluginCategoryListR stamps time and version; content loaded
            // from cache or preset is written with the stamps it already carries.
            if(refreshCache) {
                resultData.setCacheModifiedTimeMillis(System.currentTimeMillis());
                refreshCache = false;
                int version = getCfgCacheVersion();
                resultData.setCacheVersion(version);
            }
            // The whole response, not just its data, is serialised, so the file parses back as
            // GetPluginCategoryListResponse in onPostExecute.
            writeFile(CACHE_FILE, JSON.toJSONString(mNewPluginContent));
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (isGet) {
                try {
                    // Cleared first so a failed parse never leaves the previous file's content in
                    // place.
                    mCachePluginContent = null;
                    if (!TextUtils.isEmpty(s)) {
                        mCachePluginContent = JSONObject.parseObject(s, GetPluginCategoryListResponse.class);
                    }
                } catch(Exception e){
                    TaoLog.Loge(TAG, e.getMessage());
                }finally{
                    if(mRequestListener != null){
                        if(getPresetData){
                            mRequestListener.onSuccess(PluginPlatformBusiness.this
                                    , null, REQ_TYPE_QUERY_PLUGIN_CATEGORY_PRESET_LIST, mCachePluginContent);
                        }else{
                            mRequestListener.onSuccess(PluginPlatformBusiness.this
                                    , null, REQ_TYPE_QUERY_PLUGIN_CATEGORY_CACHE_LIST, mCachePluginContent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the cache version from the remote switch config, defaulting to "0"; a non-numeric
     * value is logged and yields 0, e.g. "3" gives 3 and "v3" gives 0.
     */
    public static int getCfgCacheVersion(){
        String version = (String) ConfigContainer.getInstance().getConfig(CONFIG_GROUP_SYSTEM
                , "plugin_platform_cache_version"
                , "0");
        int v = 0;
        try{
            v = Integer.parseInt(version);
        }catch(NumberFormatException e){
            TaoLog.Logd(TAG,e.getMessage());
        }
        return v;
    }

    /**
     * Reads the whole file in 1 KB chunks and decodes it with the platform default charset; any
     * read error, including a missing file, returns null. A freshly created empty file yields an
     * empty string, which onPostExecute treats as no cache.
     */
    public String getFromSDCard(String myUri) {
        File file = new File(myUri);
        FileInputStream input = null;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            input = new FileInputStream(file);
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = input.read(buf)) != -1) {
                output.write(buf, 0, len);
            }
        } catch (Exception e) {
            TaoLog.Loge(TAG, e.getMessage());
            return null;
        }finally{
            try {
                if(input != null){
                    input.close();
                }
                output.close();
            }catch (IOException e) {
                TaoLog.Loge(TAG, e.getMessage());
                // A close failure also returns null, replacing the text read so far.
                return null;
            }
        }
        return output.toString();
    }

    // Preset data always comes from the bundled asset; fileName is not used.
    public String getFromAssets(String fileName){
        String result = "";
        try {
            InputStream in = mContext.getResources().getAssets().open("pluginplatform/plugin_cache.dat");
            // Sizes the buffer from available(), reads once and decodes as UTF-8; any failure
            // returns null.
            int lenght = in.available();
            byte[] buffer = new byte[lenght];
            in.read(buffer);
            in.close();
            result = EncodingUtils.getString(buffer, "UTF-8");
        } catch (Exception e) {
            TaoLog.Loge(TAG, e.getMessage());
            return null;
        }
        return result;
    }

    /**
     * Drops every plugin whose name equals the given item's from each category of
     * mNewPluginContent, then drops categories left empty; content must already be loaded. E.g.
     * categories A{x,y} and B{x} with x removed become A{y}. Synchronized against other removeData
     * calls.
     */
    public synchronized void removeData(PluginListItem data) {
        PluginCategoryResultData resultData = mNewPluginContent.getData();
        final List<PluginCategoryData> cateList = resultData.getCateList();
        Set<String> removeCates = new HashSet<String>();
        for(PluginCategoryData cate:cateList){
            List<PluginListItem> plugins = cate.getPluginList();
            List<PluginListItem> newPlugins = new ArrayList<PluginListItem>();
            for(PluginListItem item:plugins){
                if(data.getName().equals(item.getName())){
                    continue;
                }
                newPlugins.add(item);
            }
            // An emptied category keeps its old list here; it is dropped below by id, so
            // categories sharing that id are dropped together.
            if(newPlugins.isEmpty()){
                removeCates.add(cate.getId());
            }else{
                cate.setPluginList(newPlugins);
            }
        }
        // When no category emptied, the in-place list updates above are the only change.
        if(removeCates.isEmpty()){
            return;
        }
        List<PluginCategoryData> newCateList = new ArrayList<PluginCategoryData>();
        for(PluginCategoryData cate:cateList){
            if(removeCates.contains(cate.getId())){
                continue;
            }
            newCateList.add(cate);
        }
        resultData.setCateList(newCateList);
    }

    /**
     * Saves mNewPluginContent on a worker thread; does nothing until some content has been loaded.
     */
    public void cachePluginContent() {
        PluginCacheTask cacheTask = new PluginCacheTask();
        cacheTask.saveCache();
    }

    /**
     * Skips silently unless external storage is mounted; the file is deleted and recreated before
     * writing, and the string is encoded with the platform default charset.
     */
    private void writeFile(File file, String str) {
        String sdState = Environment.getExternalStorageState();
        if (!sdState.equals(Environment.MEDIA_MOUNTED)) {
            return;
        }
        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            FileOutputStream fw = new FileOutputStream(file);
            try {
                byte[] buf = str.getBytes();
                fw.write(buf);
            } finally {
                fw.close();
            }
        } catch (Exception e) {
            TaoLog.Loge(TAG, e.getMessage());
        }
    }
}
