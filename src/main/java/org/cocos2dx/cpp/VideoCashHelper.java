/*
 * Manages one rewarded video ad for a Cocos2d-x game and reports its results to native code. init
 * stores the activity, starts the ad SDK and, in test mode, applies test-device settings.
 * setAdUnitId picks the unit, loadRewardAd fetches an ad, playVideo shows it, and a dismissed ad
 * triggers loadNextAd to fetch the next one. The loaded ad and m_nLoadStatus are shared state that
 * every SDK callback updates. init must run before loading or playing, because a null activity
 * makes both report failure, and each result is posted to the GL thread before native code
 * receives it.
 */
package org.cocos2dx.cpp;

import android.util.Log;

import com.facebook.ads.AdSettings;
import com.google.android.ads.mediationtestsuite.MediationTestSuite;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.topfun.tool.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class VideoCashHelper {
	private static final String TAG = "VideoCashHelper";
    private static VideoCashHelper instance;
    /**
     * Evaluated once when the class is initialised: test mode is on only when the server config
     * tag equals 1, and later changes to that tag have no effect here.
     */
    private static boolean TEST_DEVICES_ENABLE = (AppJNIHelper.getServerConfigTag() == 1);

    /**
     * Result codes passed to native code through resultLoadingCallback and resultAwardCallback, so
     * the native side must use the same values.
     */
    public static int result_code_show = 0;
    public static int result_code_close = 1;
    public static int result_code_earn_success = 2;
    public static int result_code_error_network = 3;
    public static int result_code_error_init_ = 4;
    public static int result_code_loading_success = 5;
    public static int result_code_loading_fail = 6;

	/**
	 * Values returned by isLoaded; load_status_fail also means nothing is held, and it is the only
	 * status at which loadNextAd starts a new request.
	 */
	public static int load_status_fail = -1;
	public static int load_status_loading = 0;
	public static int load_status_success = 1;

    /**
     * Used as the ad context and for runOnUiThread; it stays null until init, and while it is null
     * loads and plays fail.
     */
    public DominoQQ97AppActivity mContent = null;
    private RewardedAd mRewardedVideoAd = null;
    private String mAd_unit_id = "";
    /**
     * One-shot gate for loading and close results: resultLoadingCallback delivers only while this
     * is true and then clears it.
     */
    private boolean mUserCallbackFlag = false;
	private int m_nLoadStatus = load_status_fail;
	private int m_nCurAdUnitType = -1;

	//广告测试设备id
	private List<String> getTestDevices()
	{
		// Builds a new list on each call; the same IDs feed the request configuration in init and
		// the mediation test suite.
		List<String> testDevices = new ArrayList<String>();
		//小米note2
		testDevices.add("9785E2FF60498531EFB089B44CF6D092");
		// 三星
		testDevices.add("CDFD8176E49F2EF3BD9A421D983C0F51");

		testDevices.add("7DA9B728EEE8672A393A9D48A6CFA1CF");
		testDevices.add("6E095C069D94333FB7D562C6C2CD3484");

		//Pixel
		testDevices.add("57B5627EE65EE243A3236117C78329CB");
		//华为mate30
		testDevices.add("5F4548D96D1A5E108506089CE100BB61");
		testDevices.add("B6032B8779FBB06EF67241E5102C7A26");
		testDevices.add("529BB00EFD07E13C834F2D8C3B521BEF");
		return testDevices;
	}
	
	
    /**
     * Created lazily on first call; the anonymous callbacks go back through this method, so they
     * reach the same object.
     */
    public static VideoCashHelper getInstance() {
        if (instance == null) {
            instance = new VideoCashHelper();
        }
        return instance;
    }    
    public void setUserCallbackFlag(boolean flag)
    {
    	this.mUserCallbackFlag = flag;
    }
    public boolean getUserCallbackFlag()
    {
    	return this.mUserCallbackFlag;
    }
    
    public void init(DominoQQ97AppActivity mContent)
    {
    	this.mContent = mContent;
		LogUtils.LogD(TAG, "VideoCashHelper init");
		// The completion listener only logs each adapter's state; loading does not wait for
		// initialization to finish.
		MobileAds.initialize(this.mContent, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus status) {
				System.out.println("MobileAds.initialize complete");
				Map<String, AdapterStatus> statusMap = status.getAdapterStatusMap();
				for (Map.Entry<String, AdapterStatus> entry : statusMap.entrySet()) {
					AdapterStatus adapterStatus = entry.getValue();
					AdapterStatus.State state = adapterStatus.getInitializationState();
					LogUtils.LogD(TAG, "key = " + entry.getKey() + ", state = " + state.name() + ", desc = " + adapterStatus.getDescription());
				}
			}
		});
		// The debug settings and test device IDs are applied only in test mode, and the request
		// configuration covers every later ad request.
		if (TEST_DEVICES_ENABLE) {
			AdSettings.setDebugBuild(true);
			AdSettings.setIntegrationErrorMode(AdSettings.IntegrationErrorMode.INTEGRATION_ERROR_CRASH_DEBUG_MODE);
    		AdSettings.turnOnSDKDebugger(mContent);
			List<String> testDevices = getTestDevices();
			MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setTestDeviceIds(testDevices).build());
		}
    }

    /**
     * The new unit ID is used by the next load request; an ad that is already loaded is kept and
     * shown as is.
     */
    public void setAdUnitId(int type,String unitid)
    {
    	this.m_nCurAdUnitType = type;
    	this.mAd_unit_id = unitid;
		LogUtils.LogD(TAG, unitid);
    }

	/**
	 * When an ad is already held, success is reported at once and no new request is made;
	 * otherwise the status becomes loading before the async request, so isLoaded returns 0 until a
	 * callback sets success or fail.
	 */
	public void loadRewardAd() {
		if (mRewardedVideoAd != null) {
			m_nLoadStatus = load_status_success;
			resultLoadingCallback(result_code_loading_success);
			return;
		} else {
			LogUtils.LogD(TAG, "loadRewardAd start loading");
			m_nLoadStatus = load_status_loading;
		}
		if (mContent != null) {
			mContent.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Runs on the UI thread; onAdLoaded stores the ad and onAdFailedToLoad clears
					// it, and each reports its outcome.
					RewardedAd.load(mContent, mAd_unit_id,
							new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
								@Override
								public void onAdLoaded(RewardedAd ad) {
									LogUtils.LogD(TAG, "loadRewardAd is loaded");
									mRewardedVideoAd = ad;
									m_nLoadStatus = load_status_success;
									resultLoadingCallback(result_code_loading_success);
								}

								@Override
								public void onAdFailedToLoad(LoadAdError e) {
									Log.d(TAG,"onRewardedAdFailedToLoad error code->" + e.getCode() +
											",errorDomain->" + e.getDomain() +",errorMessage ->" + e.getMessage());
									mRewardedVideoAd = null;
									m_nLoadStatus = load_status_fail;
									resultLoadingCallback(result_code_loading_fail);
								}
							});
				}
			});
		} else {
			// Without a context the failure is still queued, so a caller waiting on the flag gets
			// a response.
			LogUtils.LogD(TAG, "loadRewardAd init null");
			m_nLoadStatus = load_status_fail;
			resultLoadingCallback(result_code_loading_fail);
		}

	}

	/**
	 * Lets outside code overwrite the status, for example to reset it to fail so loadNextAd will
	 * request again.
	 */
	public void setLoadStatus(int status)
	{
		m_nLoadStatus = status;
	}
    public int isLoaded() {
		LogUtils.LogD(TAG, "isLoaded m_nLoadStatus = " + m_nLoadStatus);
    	return m_nLoadStatus;
    }

    /**
     * Works only in test mode: it registers each test device and then launches the suite if a
     * context exists.
     */
    public void openSuitTestVideo() {
		LogUtils.LogD(TAG, "openSuitTestVideo");
		if (TEST_DEVICES_ENABLE) {
			List<String> testDevices = getTestDevices();
			for (int i = 0; i < testDevices.size(); i++) {
				MediationTestSuite.addTestDevice(testDevices.get(i));
			}
			if (mContent != null) {
				MediationTestSuite.launch(mContent);
			}
		}
    }
    
    /**
     * With no loaded ad it returns without reporting anything, so callers should check isLoaded
     * first.
     */
    public void playVideo(){
		if (this.mRewardedVideoAd == null) {
			LogUtils.LogD(TAG,"The rewarded ad wasn't ready yet.");
			return;
		}
		LogUtils.LogD(TAG, "playVideo");
		if (mContent != null) {
			mContent.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// The callback is set before show so that failure and dismissal events reach
					// it.
					mRewardedVideoAd.setFullScreenContentCallback(new FullScreenContentCallback() {
						@Override
						public void onAdFailedToShowFullScreenContent(AdError e) {
							Log.d(TAG,"onAdFailedToShowFullScreenContent error code->" + e.getCode() +
									",errorDomain->" + e.getDomain() +",errorMessage ->" + e.getMessage());
							mRewardedVideoAd = null;
							m_nLoadStatus = load_status_fail;
							resultLoadingCallback(result_code_loading_fail);
						}
						@Override
						public void onAdShowedFullScreenContent() {
							Log.i(TAG, "onAdShowedFullScreenContent");

						}
						@Override
						public void onAdDismissedFullScreenContent() {
							Log.i(TAG, "onAdDismissedFullScreenContent");
							// Dismissal clears the ad, reports close and starts loadNextAd, so a
							// new ad is requested after each view.
							mRewardedVideoAd = null;
							m_nLoadStatus = load_status_fail;
							LogUtils.LogD(TAG, "onRewardedVideoAdClosed");
							resultLoadingCallback(result_code_close);
							VideoCashHelper.getInstance().loadNextAd();
						}
					});

					// The reward listener clears the ad and status and sends the award through
					// resultAwardCallback, which ignores the user callback flag.
					mRewardedVideoAd.show(mContent, new OnUserEarnedRewardListener() {
						@Override
						public void onUserEarnedReward(RewardItem rewardItem) {
							LogUtils.LogD(TAG, "onRewarded! currency: " + rewardItem.getType() + "  amount: " + rewardItem.getAmount());
							mRewardedVideoAd = null;
							m_nLoadStatus = load_status_fail;
							resultAwardCallback(result_code_earn_success);
						}
					});
				}
			});
		} else {
			m_nLoadStatus = load_status_fail;
			resultLoadingCallback(result_code_loading_fail);
		}

    }


    
    public void loadNextAd()
    {
		LogUtils.LogD(TAG, "loadNextAd");
		if (mContent != null) {
			mContent.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A reload happens only when the network is reachable, the network type is
					// reported as 99, and the status is fail, so a request is never repeated while
					// one is loading or an ad is held.
					if (NetWorkHelper.getInstance().isNetworkReachable() && NetWorkHelper.getInstance().getNetworkType() == 99
							&& VideoCashHelper.getInstance().isLoaded() == load_status_fail) {
						LogUtils.LogD(TAG, "loadNextAd  start");
						VideoCashHelper.this.loadRewardAd();
					}
				}
			});
		}
    }
    
    /**
     * Only logs, and only when both an ad and a context are present.
     */
    public void pause() {
        if (mRewardedVideoAd != null && mContent != null) {
            try {
            	LogUtils.LogD(TAG, "pause");
            } catch (Exception e) {
				LogUtils.LogE(TAG, e.toString());
            }
        }
    }

    public void resume() {
        if (mRewardedVideoAd != null && mContent != null) {
            try {
            	LogUtils.LogD(TAG, "resume");
            } catch (Exception e) {
				LogUtils.LogE(TAG, e.toString());
            }
        }
    }

    /**
     * Drops the ad so the next loadRewardAd makes a fresh request; m_nLoadStatus is left as it
     * was.
     */
    public void destroy() {
        if (mRewardedVideoAd != null && mContent != null) {
            try {
            	LogUtils.LogD(TAG, "destroy");
                mRewardedVideoAd = null;
            } catch (Exception e) {
				LogUtils.LogE(TAG, e.toString());
            }
        }
    }
    
    private void resultLoadingCallback(final int result)
    {   	
    	// Queued on the GL thread so the native call runs there; the flag is read when the event
    	// runs, and clearing it drops later load results until it is set again.
    	Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override  
            public void run() {
            	if (VideoCashHelper.getInstance().getUserCallbackFlag()) {
					LogUtils.LogD(TAG, "resultLoadingCallback result = " + result);
                    VideoCashHelper.nativeVideoPlayResp(result);
                    VideoCashHelper.getInstance().setUserCallbackFlag(false);
            	}
            }
        });
    }
    
    private void resultAwardCallback(final int result)
    {   	
    	// Unlike load results, an award is always delivered, whatever the user callback flag
    	// holds.
    	Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override  
            public void run() { 
				LogUtils.LogD(TAG, "resultAwardCallback result = " + result);
            	VideoCashHelper.nativeVideAwardResp(result);   	
            }
        });
    	
    }
    
    /**
     * Implemented in the native library; both methods are called only from events queued on the GL
     * thread.
     */
    private static native void nativeVideoPlayResp(int result);
    private static native void nativeVideAwardResp(int result);

}
