/*
 * Reports network state to the game through a lazily created shared instance. Both queries read
 * the active network from the ConnectivityManager of the activity that Cocos2dxHelper returns, and
 * they fall back to a default on any exception. getNetworkType returns -1 for no active network
 * and 99 for Wi-Fi. For mobile data it returns the NetworkInfo subtype, and for other network
 * types or failures it returns 0. The disconnect and reconnect methods only write a log line.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.topfun.tool.LogUtils;

import org.cocos2dx.lib.Cocos2dxHelper;

public class NetWorkHelper {
    private static final String TAG = "NetWorkHelper";
    private static NetWorkHelper instance = null;
    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static NetWorkHelper getInstance() {
        if (instance == null) {
            instance = new NetWorkHelper();
        }
        return instance;
    }

    public int getNetworkType(){
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    Cocos2dxHelper.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (null == networkInfo) {
                return -1;
            } else {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
                    return 99; //wifi
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // The subtype is Android's mobile network type number, so the callers must
                    // keep it apart from the -1, 0 and 99 codes above.
                    return networkInfo.getSubtype();
                }
            }
        } catch (Exception e) {
            LogUtils.LogD(TAG, "Fail to check network status " + e.toString());
            return 0;
        }
        LogUtils.LogD(TAG, "NetWork reachable : " + 0);
        return 0;
    }

    public boolean isNetworkReachable() {
        boolean reachable = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    Cocos2dxHelper.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A network that exists but reports itself unavailable still counts as unreachable.
            reachable = (null != networkInfo) && networkInfo.isAvailable();
        } catch (Exception e) {
            LogUtils.LogD(TAG, "Fail to check network status" + e.toString());
        }
        LogUtils.LogD(TAG, "NetWork reachable : " + reachable);
        return reachable;
    }

    public void disConnectNetwork() {
        LogUtils.LogD(TAG, "disConnectNetwork");
    }

    public void reConnectNetwork() {
        LogUtils.LogD(TAG, "reConnectNetwork");
    }
}
