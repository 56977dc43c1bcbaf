/*
 * Caches Play install referrer details as a JSON string, fetching them again each time the app's
 * versionCode rises. init stores the context, closes any earlier client and compares the
 * versionCode with the VERSION_KEY preference. When it is higher, it connects asynchronously, and
 * on success getArgs writes the details under "DETAIL", records the version and closes the
 * connection. Otherwise it loads the earlier JSON from that preference. getReferrerDetail returns
 * "" until the callback has finished or when nothing is cached, so callers that read it right
 * after init may see an empty value.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.topfun.tool.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reads the Google Play install referrer once per app version and caches it.
 */
public class PlayInstallReferrerHelper {
    private static final String TAG = "PlayInstallReferrerHelper";
    /**
     * Set by init and used by every preference and package lookup; the class does nothing useful
     * before init runs.
     */
    public Context mContent = null;
    private static PlayInstallReferrerHelper instance = null;

    private InstallReferrerClient referrerClient = null;
    /**
     * Holds JSON with the keys referrerUrl, referrerClickTime, installTime and
     * instantExperienceLaunched, or "".
     */
    private String detailJsongStr = "";

    public static PlayInstallReferrerHelper getInstance() {
        if (instance == null) {
            instance = new PlayInstallReferrerHelper();
        }
        return instance;
    }

    public void init(Context context) {
        LogUtils.LogD(TAG, "start");
        mContent = context;
        // Closes a connection left by an earlier init, so only one client exists at a time.
        if (referrerClient != null) {
            end();
        }
        // With versionCode 12, a fresh install has stored version 0, so this is true. After
        // markFirstStart stores 12 it becomes false, and an update to 13 makes it true again.
        if (isFirstStart()) {
            LogUtils.LogD(TAG, "isFirstStart == true.run install referrer response!!!");
            referrerClient = InstallReferrerClient.newBuilder(context).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // This callback arrives after startConnection returns. On either failure code
                    // the version is not recorded, so the next init tries again.
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // Connection established.
                            LogUtils.LogD(TAG, "Connection established.");
                            getArgs();
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            // API not available on the current Play Store app.
                            LogUtils.LogE(TAG, "API not available on the current Play Store app.");
                            end();
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            // Connection couldn't be established.
                            LogUtils.LogE(TAG, "Connection couldn't be established.");
                            end();
                            break;
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    LogUtils.LogD(TAG, "onInstallReferrerServiceDisconnected.");
                }
            });
        } else {
            LogUtils.LogD(TAG, "isFirstStart == false.do not need install referrer response.");
            getCache();
        }
    }

    /**
     * Runs only after an OK connection, when referrerClient is set.
     */
    private void getArgs() {
        try {
            SharedPreferences prefs = mContent.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            ReferrerDetails response = referrerClient.getInstallReferrer();
            String referrerUrl = response.getInstallReferrer();
            // Both timestamps are in seconds, as the method names show.
            long referrerClickTime = response.getReferrerClickTimestampSeconds();
            long installTime = response.getInstallBeginTimestampSeconds();
            boolean instantExperienceLaunched = response.getGooglePlayInstantParam();
            Map<String, Object> detail = new HashMap<>();
            detail.put("referrerUrl", referrerUrl);
            detail.put("referrerClickTime", referrerClickTime);
            detail.put("installTime", installTime);
            detail.put("instantExperienceLaunched", instantExperienceLaunched);
            JSONObject jsonObject = new JSONObject(detail);
            detailJsongStr = jsonObject.toString();
            // The details are committed before markFirstStart, so the version is only marked once
            // its cached details exist.
            prefs.edit().putString("DETAIL", detailJsongStr).commit();
            LogUtils.LogD(TAG, String.format("getArgs from api: %s", detailJsongStr));
            markFirstStart();
            end();
        } catch (RemoteException e) {
            // On a remote failure the version stays unmarked, so the next init queries the API
            // again.
            detailJsongStr = "";
            e.printStackTrace();
            end();
        }
    }

    /**
     * An empty or missing cache leaves detailJsongStr unchanged.
     */
    private void getCache() {
        SharedPreferences prefs = mContent.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        String temp = prefs.getString("DETAIL", "");
        if (temp.length() > 0) {
            detailJsongStr = temp;
            LogUtils.LogD(TAG, String.format("getArgs from cache: %s", detailJsongStr));
        }
    }

    public String getReferrerDetail() {
        LogUtils.LogD(TAG, String.format("getReferrerDetail: %s", detailJsongStr));
        return detailJsongStr;
    }

    /**
     * Can be called more than once; after the first call referrerClient is null and the rest do
     * nothing.
     */
    public void end() {
        if (referrerClient != null) {
            referrerClient.endConnection();
            referrerClient = null;
        }
    }

    // 判断是否首次启动
    public boolean isFirstStart() {
        // Returns false without a context or package info, which sends init down the cache path.
        if (mContent == null) {
            LogUtils.LogE(TAG, "isFirstStart mContent == null");
            return false;
        }
        PackageInfo info = null;
        try {
            info = mContent.getPackageManager().getPackageInfo(mContent.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (info == null) {
            LogUtils.LogE(TAG, "isFirstStart info == null");
            return false;
        }
        int nowVersion = info.versionCode;

        SharedPreferences prefs = mContent.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // A missing key reads as 0, so any real versionCode counts as a first start.
        int startedVersion = prefs.getInt("VERSION_KEY", 0);

        return nowVersion > startedVersion;
    }

    /**
     * Records the current versionCode, so isFirstStart returns false until the version rises.
     */
    public void markFirstStart() {
        if (mContent == null) {
            LogUtils.LogE(TAG, "markFirstStart mContent == null");
            return;
        }
        PackageInfo info = null;
        try {
            info = mContent.getPackageManager().getPackageInfo(mContent.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (info == null) {
            LogUtils.LogE(TAG, "markFirstStart info == null");
            return;
        }
        int nowVersion = info.versionCode;
        SharedPreferences prefs = mContent.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        prefs.edit().putInt("VERSION_KEY", nowVersion).commit();
    }
}
