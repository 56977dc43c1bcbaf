/*
 * Runs the Cocos2d-x game as its main Android activity and links the native game code to platform
 * features: permission prompts, album picking, saving images to the gallery, location lookup, push
 * tokens, invite links, web views, SMS and other apps. Native code calls the public methods, and
 * results go back through the static native methods, often posted with runOnGLThread. A permission
 * flow spans several callbacks: a request code passed to getPermissions is routed in
 * onRequestPermissionsResult, and a refusal posts a `what` code to permissionTipsHandler, which
 * picks the dialog to show. Some of those dialogs open settings with request codes that
 * onActivityResult handles. A startup logo fades through logo_alpha and isrung, which a background
 * thread and mHandler share, and mPipPause and mPipResume move pause and resume work between
 * onPause, onStop and onResume while picture-in-picture is active.
 */
package org.cocos2dx.cpp;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileUtils;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bellelin.poker.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.topfun.tool.LocalNotification;
import com.topfun.tool.LogUtils;
import com.xwkkx.testlibrary.EasyProtectorLib;
import com.xwkkx.testlibrary.EmulatorCheckCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.plugin.FacebookWrapper;
import org.cocos2dx.plugin.PluginWrapper;
import org.cocos2dx.plugin.WhatsApp;

/**
 * Extends Cocos2dxActivity, which supplies the members used here but not declared here:
 * mFrameLayout, runOnGLThread and the GL view set up through onCreateView.
 */
public class DominoQQ97AppActivity extends Cocos2dxActivity
{
	/**
	 * Entry points into the native game library. Some are posted with runOnGLThread, such as the
	 * token, location and save-image results; others are called straight from the thread of the
	 * Android callback, such as the push id in onNewIntent and the album result.
	 */
	public static native void nativeOnBatteryChanged(int level);
	public static native void nativeSendGoogleMsgRegid2Server(String id);
	public static native void nativeSendPushId2Svr(String push_id);
	public static native void sendSMSResultCallback(int sendSucceed);
	public static native void albumSelectionCallback(String resultInfo,int type);
	public static native void readPhoneStatusPermissionCallback(int grandSucceed);	
	private static native void nativeSaveImageResp(int result, String desc);
	public static native void nativeInviteFriendEnter(String code);
	public static native void ShowCheckEmulatorResult(boolean isEmulator, String checkInfoLog);
	public static native void nativeCheckLocationpermissions(int getResult);
	
    private WebView m_webView = null;
    
    @Override
    protected void onLoadNativeLibraries() {
        super.onLoadNativeLibraries();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.d("QQ97AppActivity","onCreate");
        super.onCreate(savedInstanceState);
        // The screen-on flag and immersive mode are applied on every creation, before the
        // once-only guard below, so a recreated instance keeps the same window setup.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideNavigationBar();
        // Assigned before the mBIsInited guard, so every instance has the application context that
        // the resource lookups and permission checks below depend on.
        context = getApplicationContext();
        // mBIsInited is static and survives activity recreation within the same process. A second
        // instance returns here and leaves mHandler and mAudioManager unset. onKeyDown then falls
        // back to default key handling because mAudioManager is null.
        if (mBIsInited) return;
        mBIsInited = true;
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The logo image covers the game's frame until onCloseLogoActivity fades it out and
        // mHandler removes it.
        mLogoView = new ImageView(this);
        mLogoView.setImageResource(R.drawable.topofun);
        mLogoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mFrameLayout.addView(mLogoView);
        LocalNotification.getInstance();
        // Created on the UI thread, so handleMessage runs there. Each message carries no data; it
        // applies the current logo_alpha. Once isrung is false it also detaches the view and nulls
        // mLogoView, which also ends the fade thread's loop.
        mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    try {
                        if (mLogoView != null) {
                            LogUtils.LogD("updatelogoAlpha","" + logo_alpha);
                        	mLogoView.setImageAlpha(logo_alpha);
                            mLogoView.invalidate();
                        }
                        // isrung turns false only when updatelogoAlpha has taken the alpha to 0,
                        // so the view is removed after its last, fully transparent frame.
                        if (!isrung) {
                            LogUtils.LogD("Google Message", "remove logo come here");
                            mFrameLayout.removeView(mLogoView);
                            mLogoView = null;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            };
            
        Intent intent=getIntent();
		// Must run in onCreate so DeviceInfoHelper learns early whether its permissions are
		// already held; code 3 in onRequestPermissionsResult also marks the request as finished.
		checkIMEIPermission();
        LogUtils.LogD("DominoQQ97AppActivity","onCreate");
        PlayInstallReferrerHelper.getInstance().init(this);
        FirebaseHelper.getInstance().init(this);
        MFirebaseMessagingService.setAppActivity(this);
        // With isOnCreate true, a found invite code is only stored in m_inviteInfomation; native
        // code reads it later through getInviteInfomation instead of being called here.
        handNewInvite(intent, true);
        VideoCashHelper.getInstance().init(this);
        // WhatsApp is given the launching intent here, while onNewIntent passes later intents only
        // to handNewInvite and the push-id lookup.
        WhatsApp.getInstance().initialize(this,getIntent());
        AppJNIHelper.init(this);
    }
    
    
    /**
     * Static entry for native callers; the work is done in AlbumActivity.createQRCode with the
     * same content and view size.
     */
    public static void createQRCode(String content,int viewwidth, int viewheight)
    {
    	System.out.println("createQRCode aaa1");
    	AlbumActivity.createQRCode(content,viewwidth,viewheight);
    	
    }
    
    /**
     * The permission set depends on the API level: 33 and up check only READ_PHONE_STATE, 29 to 32
     * check the two storage permissions, 23 to 28 check all three, and below 23 the request counts
     * as finished at once.
     */
    private void checkIMEIPermission(){
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){   	 		
    	 		System.out.println("checkIMEIPermission test1");
    	 		List<String> permissionList = new ArrayList<>();
    	 		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
    	 			System.out.println("checkIMEIPermission test2");
    	 			permissionList.add(Manifest.permission.READ_PHONE_STATE);
    	 		}else{
    	 			System.out.println("checkIMEIPermission test3");
    	 			permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
    	 			permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    	 		}

    	 	    //获取权限
    	 	    String[] permissions = new String[permissionList.size()];
    	 	    permissionList.toArray(permissions);
    	 	    // When checkPermission returns false the finished flag stays unset here; the
    	 	    // request-code-3 branch of onRequestPermissionsResult sets it later.
    	 	    if (DeviceInfoHelper.getInstance().checkPermission(permissions)) {
    	 	    	DeviceInfoHelper.getInstance().setRequestPermissionFinished(true);
    	    	}	
    	}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
    		String[] mPermissionList = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    		      
    	    if (DeviceInfoHelper.getInstance().checkPermission(mPermissionList)) {
    	    	DeviceInfoHelper.getInstance().setRequestPermissionFinished(true);
    	    }  	    
    	}else{
    		DeviceInfoHelper.getInstance().setRequestPermissionFinished(true);
    	}
    }
    
    @Override
    protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
        LogUtils.LogD("DominoQQ97AppActivity","onNewIntent");
        handNewInvite(intent, false);
        String data = getFcmExtrasData(intent);
        LogUtils.LogD(TAG,"onNewIntent fcmdata = " + data);
        // Called directly on the UI thread, not through runOnGLThread.
        nativeSendPushId2Svr(data);
	}
	
    @Override
    public void onResume() {
    	LogUtils.LogD(TAG,"onResume mPipResume:" + mPipResume);

        if (AppJNIHelper.getPipActivity() != null && AppJNIHelper.getPipActivity() != this) {
        	if (!mPipResume) {
        		mPipResume = true;
            	super.onResume();
            	LogUtils.LogD(TAG,"move fist activity to background");
            	this.moveTaskToBack(true);
        	}else {
        		mPipResume = false;
            	super.onResume();
        		LogUtils.LogD(TAG,"move second activity to top");
                Intent intent = new Intent(this, AppJNIHelper.getPipActivity().getClass());
                // REORDER_TO_FRONT brings the existing instance of the picture-in-picture activity
                // to the front instead of creating a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
        	}
        	return;
    	}
        
        // The normal path resets the toggle, so the next picture-in-picture sequence starts with
        // the send-to-back step.
        mPipResume = false;
    	super.onResume();
    	// While this activity is itself in picture-in-picture, the plugins and the ads helper are
    	// not resumed; their pause was deferred to onStop.
    	if (mPipPause) {
    		LogUtils.LogD(TAG,"cancel onResume in pipmode");
    		return;
    	}

        try {
        	hideNavigationBar();
            PluginWrapper.onResume();
            // Facebook 相关
            FacebookWrapper.onResume(this);
            LocalNotification.getInstance().onResume(false);
            VideoCashHelper.getInstance().resume();
            // Returning here finishes any open AppWebView, so a web view left in the background
            // does not stay alive behind the game.
            destroyWebViewActivity();
        } catch(Exception e) {
            LogUtils.LogE(TAG,e.toString());
        }

    }

    @Override
    public void onPause() {
    	// In picture-in-picture the game keeps drawing in the small window, so pause() is skipped
    	// here and run from onStop instead.
    	LogUtils.LogD(TAG,"onPause mPipPause:" + mPipPause);

    	super.onPause();
    	if (mPipPause) return;
    	pause();
    }
    
    
    @Override
    public boolean enterPictureInPictureMode(PictureInPictureParams params) {
        // The flag is set before super so any lifecycle callback reached during the call already
        // sees picture-in-picture. It is then overwritten with super's result, so a refused
        // request leaves it false.
        mPipPause = true;
        mPipPause = super.enterPictureInPictureMode(params);
        return mPipPause;
    }

    /**
     * Shared by onPause and the deferred pause in onStop; an exception from any plugin is logged
     * and the rest of the steps are skipped.
     */
    protected void pause() {
        try {
            PluginWrapper.onPause();
            LocalNotification.getInstance().onPause(false);
            VideoCashHelper.getInstance().pause();
        } catch(Exception e) {
            LogUtils.LogE(TAG,e.toString());
        }
    }

    @Override
    protected void onDestroy() {
    	LogUtils.LogD(TAG,"onDestroy");
    	super.onDestroy();
    	VideoCashHelper.getInstance().destroy();
    }

    @Override
    protected void onStop() {
    	LogUtils.LogD(TAG,"onStop mPipPause:" + mPipPause);
    	super.onStop();
        // This is where a picture-in-picture session really pauses: the engine, the GL view and
        // the plugins stop. Clearing mPipPause afterwards lets the next onResume take the normal
        // path.
        if (mPipPause) {
        	LogUtils.LogD(TAG,"onStop call onPause in pipmode");
        	Cocos2dxHelper.onPause();
        	Cocos2dxGLSurfaceView.getInstance().onPause();
        	pause();
    		mPipPause = false;
        }
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
       Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Arguments are red, green, blue, alpha, depth and stencil bits: an RGB565 surface with no
        // alpha channel, a 16-bit depth buffer and an 8-bit stencil buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        // The plugin layer is initialised here rather than in onCreate, because it needs the GL
        // surface view, which exists only at this point.
        PluginWrapper.init(this);
		PluginWrapper.setGLSurfaceView(glSurfaceView);
		FacebookWrapper.onCreate(this, "__FACEBOOK_ID__", "__FACEBOOK_NAMESPACE__");
        return glSurfaceView;
    }
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
    {
		LogUtils.LogD("appActivity","onActivityResult" + requestCode + " " + resultCode);
		// Plugins get the result first, and super sees it only if they did not consume it. The
		// Facebook proxy below receives every result either way.
		if(!PluginWrapper.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		
		// Facebook 
		FacebookWrapper.getProxy().onActivityResult(requestCode, resultCode, data);
    	//以下是处理返回的结果  
        if (requestCode == 1001) {
        	// On any other result, native still gets a callback, with "-1" in place of the image
        	// URL.
        	if(resultCode == RESULT_OK)
        	{
        		// The album activity returns the chosen image location under "imageUrl" and echoes
        		// the selection "type" that startAlbumSelection passed in.
        		Bundle bundle = data.getExtras();
        		String imageUrl = bundle.getString("imageUrl");
        		LogUtils.LogD("appActivity imgurl", imageUrl.toString() );
        		
        		albumSelectionCallback(imageUrl,data.getExtras().getInt("type"));
        		
        		LogUtils.LogD("appActivity","onActivityResult");

        	}
        	else
        	{
        		String imageUrl = "-1";
        		albumSelectionCallback(imageUrl,data.getExtras().getInt("type"));
        		LogUtils.LogE("appActivity","onActivityResult resultCode err");

        	}
        } else if (requestCode == 1005) {
        	// Both location dialogs open settings with request code 1005, so returning from
        	// settings runs the full permission, app-op and GPS check again.
        	checkLocationPermission();
        } else if (requestCode == 1006) {
        	LogUtils.LogE("appActivity","onActivityResult save image resultCode  = " + resultCode);
        	// Request 1006 returns from the app details settings opened by openWritePermissionDlg,
        	// which never gives RESULT_OK. Without the storage permission the save ends as failed;
        	// otherwise it is retried.
        	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        		saveImageNativeCallback(1,m_saveImageName);
        	}else{
        		startSaveImage(context);
        	}
        }
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}
	private void destroyWebViewActivity() {
		// finishAffinity ends the web view activity and any activities below it in its task that
		// share its affinity.
		if (AppWebView.actInstance != null) {
			ActivityCompat.finishAffinity(AppWebView.actInstance);
		}
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A cancelled request delivers empty arrays; it returns before super and before every
        // branch. For example, a cancelled code-3 request leaves DeviceInfoHelper unfinished and
        // calls nothing in native code.
        if(permissions.length < 1 || grantResults.length < 1){
        	LogUtils.LogD("PermissionsResult", "permissions length is 0 requestCode:" + requestCode);
			return;
		}
		LogUtils.LogD("DominoQQ97AppActivity", "onRequestPermissionsResult code : " + requestCode +" ,grantResults length is "+ grantResults.length);

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        System.out.println("grantResults[0] is->"+grantResults[0]);
        
        // Request codes used in this class: 1 album storage, 2 SMS, 3 phone state, 4 location, 5
        // storage for saving an image. Only grantResults[0] decides each branch; for code 2 that
        // is SEND_SMS, the first permission requested.
        if (requestCode == 1){ //WRITE_EXTERNAL_STORAGE

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Resumes the album selection that startAlbumSelection put off, using the type it
				// saved in sAlbumSelectionType.
				startAlbumSelection(sAlbumSelectionType);            	
            }
            else
            {
            	// Refusal posts what 1 with the tip text, so permissionTipsHandler shows
            	// openSettingActivity on the main thread.
            	Message msg = new Message();
    			msg.what = 1;
    			msg.obj = context.getResources().getString(R.string.get_phone_store_permission_tip);
    			permissionTipsHandler.sendMessage(msg); 
            }	
        }else if(requestCode == 2){//READ_SMS
        	if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            	Message msg = new Message();
    			msg.what = 1;
    			msg.obj = context.getResources().getString(R.string.get_sms_permission_tip2);
    			permissionTipsHandler.sendMessage(msg); 
            }	
        }else if(requestCode == 3){ //READ_PHONE_STATE
        	// Marked finished whatever the outcome; native code hears only of a grant, through the
        	// callback value 1.
        	DeviceInfoHelper.getInstance().setRequestPermissionFinished(true);
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        		readPhoneStatusPermissionCallback(1);
            }	
        }else if(requestCode == 4){ //位置权限回调
        	LogUtils.LogD("appActivity location", "动态申请位置权限回调");
        	// On a grant the check goes on to the GPS switch; on a refusal native code is told 0
        	// at once.
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        		LogUtils.LogD("appActivity location", "同意申请位置权限");
        		checkGpsState();
            }else{
            	LogUtils.LogD("appActivity location", "拒绝申请位置权限");
            	runWithGLThread(0);
            }
        }else if(requestCode == 5){ //保存图片写入存储请求权限回调
        	// A grant retries the save with the stored path and name; a refusal leads, through
        	// what 5, to openWritePermissionDlg, whose cancel button reports failure to native
        	// code.
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        		LogUtils.LogD("appActivity save image", "grant write storage");
        		startSaveImage(this);
            }else{
            	Message msg = new Message();
    			msg.what = 5;
    			msg.obj = context.getResources().getString(R.string.get_phone_store_permission_tip);
    			permissionTipsHandler.sendMessage(msg); 
            }
        }
    }
    
	/**
	 * Returns 1 when AlbumActivity was started and 0 when it is waiting for a permission or an
	 * exception occurred. On API 33 and up no storage permission is requested before opening the
	 * album.
	 */
	public int  startAlbumSelection(final int type)
    { 
		try{
			LogUtils.LogD("appActivity", "startAlbumSelection" + Build.VERSION.SDK_INT);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

				LogUtils.LogD("appActivity", "startAlbumSelection READ_MEDIA_IMAGES 22222");
				Intent intent=new Intent(this, AlbumActivity.class);
				intent.putExtra("type",type);
				startActivity(intent);
				LogUtils.LogD("appActivity", "startAlbumSelection normal permission 3333");
				return 1;
			} else {
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M&&
						ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){

					LogUtils.LogD("appActivity", "startAlbumSelection WRITE_EXTERNAL_STORAGE 11111");
					String[] permission=new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
					// The request is asynchronous, so the type is saved for the grant branch of
					// onRequestPermissionsResult, which starts the selection later.
					getPermissions(permission,1);
					sAlbumSelectionType=type;

					return 0;
				}
				else{
					Intent intent=new Intent(this, AlbumActivity.class);
					intent.putExtra("type",type);
					startActivity(intent);
					LogUtils.LogD("appActivity", "startAlbumSelection normal permission 11111");
					return 1;
				}
			}
		}
		catch(Exception ex){
			LogUtils.LogD("appActivity", "startAlbumSelection Exception");
			return 0;
		}

    }
	
	/**
	 * Shown through what 3 when the location permission is held but GPS is off. The positive
	 * button opens location settings with code 1005, which runs the check again on return; the
	 * negative button reports 0 to native code.
	 */
	public void openGpsPermissionDlg(){
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle("Aktifkan GPS");
    		builder.setIcon(R.drawable.ic_stat_gcm);
    		builder.setMessage("GPS blm diaktifkan, apakah ingin diaktifkan?");
    		builder.setPositiveButton("Aktifkan",  new DialogInterface.OnClickListener() {		
    			public void onClick(DialogInterface dialog, int which) {
    				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    LogUtils.LogD(TAG,"getPackageName(): " + getPackageName());
                    startActivityForResult(intent, 1005);
    			}
    		});
    		builder.setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				runWithGLThread(0);
    			}			
    		});
    		builder.create().show();
		}catch(Exception ex){
			LogUtils.LogD("openSettingActivity", "openSettingActivity Exception");
		}

	}
	
	/**
	 * Shown through what 4 when the app-op for fine location is ignored. The buttons work as in
	 * openGpsPermissionDlg: they open settings with code 1005 or report 0 to native code.
	 */
	public void openLocationPermissionDlg(){
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(R.string.get_permission);
    		builder.setIcon(R.drawable.ic_stat_gcm);
    		builder.setMessage("Silakan buka izin lokasi di setting.");
    		builder.setPositiveButton("Aktifkan", new DialogInterface.OnClickListener() {	
    			public void onClick(DialogInterface dialog, int which) {
    				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    LogUtils.LogD(TAG,"getPackageName(): " + getPackageName());
                    startActivityForResult(intent, 1005);
    			}
    		});
    		builder.setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				runWithGLThread(0);
    			}			
    		});
    		builder.create().show();
		}catch(Exception ex){
			LogUtils.LogD("openSettingActivity", "openSettingActivity Exception");
		}

	}

	/**
	 * Last step of a refused save-image request. Settings opens with code 1006, whose result
	 * rechecks the permission, while cancelling or failing to build the dialog sends result 1 with
	 * the stored image name.
	 */
	public void openWritePermissionDlg(){
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(R.string.get_permission);
    		builder.setIcon(R.drawable.ic_stat_gcm);
    		builder.setMessage(context.getResources().getString(R.string.get_phone_store_permission_tip));
    		builder.setPositiveButton(R.string.setting,  new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				Intent intent = new Intent();
    				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    		        Uri uri = Uri.fromParts("package", getPackageName(), null);
    		        intent.setData(uri);
    		        startActivityForResult(intent, 1006);
    			}
    		});
    		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				saveImageNativeCallback(1, m_saveImageName);
    			}			
    		});
    		builder.create().show();
		}catch(Exception ex){
			LogUtils.LogD("openWritePermissionDlg", "openWritePermissionDlg Exception");
			saveImageNativeCallback(1, m_saveImageName);
		}

	}
	
	/**
	 * Unlike the other dialogs, settings opens with startActivity and cancel does nothing, so this
	 * path sends no result to native code.
	 */
	public void openSettingActivity(final String showTips){
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(R.string.get_permission);
    		builder.setIcon(R.drawable.ic_stat_gcm);
    		builder.setMessage(showTips);
    		builder.setPositiveButton(R.string.setting,  new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				Intent intent = new Intent();
    				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    LogUtils.LogD(TAG,"getPackageName(): " + getPackageName());
    		        Uri uri = Uri.fromParts("package", getPackageName(), null);
    		        intent.setData(uri);
    		        startActivity(intent);
    			}
    		});
    		builder.setNegativeButton(R.string.cancel, null);
    		builder.create().show();
		}catch(Exception ex){
			LogUtils.LogD("openSettingActivity", "openSettingActivity Exception");
		}

	}
	
	/**
	 * Here the negative button opens app settings and the positive button requests SEND_SMS and
	 * READ_SMS under code 2, whose refusal shows a settings dialog with a second tip.
	 */
	public void openGetSmsPermissionDlg(){
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(R.string.get_permission);
    		builder.setIcon(R.drawable.ic_stat_gcm);
    		builder.setMessage(R.string.get_sms_permission_tip1);
    		builder.setNegativeButton(R.string.setting_simple,  new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				Intent intent = new Intent();
    				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    LogUtils.LogD(TAG,"getPackageName(): " + getPackageName());
    		        Uri uri = Uri.fromParts("package", getPackageName(), null);
    		        intent.setData(uri);
    		        startActivity(intent);
    			}
    		});
    		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				getPermissions(new String[]{Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS},2);
    			}			
    		});
    		
    		builder.create();

    		builder.show();
		}catch(Exception ex){
			LogUtils.LogD("openGetSmsPermissionDlg", "openGetSmsPermissionDlg Exception");
		}
	}

	
	/**
	 * Results come back in onRequestPermissionsResult under requestCode. If the request throws,
	 * the error is only logged and the caller gets no other signal.
	 */
	public void getPermissions(String[] permission,int requestCode){
		try{
			ActivityCompat.requestPermissions(this, permission,requestCode);
		}catch(Exception ex){
			LogUtils.LogD("getPermissions", ex.getMessage());
		}
		

	}
	
	/**
	 * Returns 1 when both SMS permissions are held or the device is below API 23. Otherwise it
	 * posts what 2 to show the SMS dialog and returns 0. An exception also gives 0.
	 */
	public int checkSmsPermissions(){
		try{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
				return 1;//不是android6.0以上的机器
			}
			if(context.checkSelfPermission(Manifest.permission.SEND_SMS)!=PackageManager.PERMISSION_GRANTED ||
					context.checkSelfPermission(Manifest.permission.READ_SMS)!=PackageManager.PERMISSION_GRANTED){
				Message msg = new Message();
				msg.what = 2;
				permissionTipsHandler.sendMessage(msg); 
				return 0;
			}
			else{
				return 1;
			}	
		}catch(Exception ex){
			return 0;
		}

	}
	
	public void openFaceBookApp(final String name , final String id){
		LogUtils.LogD("appActivity", "openFaceBookApp");
		String url = name;
		try {
			String fb_id = id;
			// An empty name becomes a fixed page URL before the app probe, so the browser fallback
			// below always has a target.
			if (url.isEmpty()) {
				url = "https://www.facebook.com/examplepage/?fref=nf";	
			}
			LogUtils.LogD("openFaceBookApp", url);
		   int versionCode = getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode;
		   LogUtils.LogD("appActivity", "startActivity1");
		   Uri uri = Uri.parse("fb://page/" + fb_id);
		   Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		   startActivity(intent);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.LogD("appActivity", "startActivity2");
			showSystemWebView(url);
		}catch (Exception e){
			LogUtils.LogD("appActivity", "startActivity3");
			showSystemWebView(url);
		}
   }
	
	/**
	 * Splits sendContent into parts no longer than one SMS and sends each part with the same sent
	 * and delivered broadcasts. Any failure, such as a missing permission, is only logged.
	 */
	public void sendSMS(String phoneNumber, String sendContent){

		try{
			LogUtils.LogD("sendSMS", "sendSMS");
			
			SmsManager sms = SmsManager.getDefault();
			Intent sentintent = new Intent("SENT_SMS_ACTION");
			final  PendingIntent sentPendingIntent;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
				sentPendingIntent = PendingIntent.getBroadcast(this, 0, sentintent,PendingIntent.FLAG_IMMUTABLE);
			}else{
				sentPendingIntent = PendingIntent.getBroadcast(this, 0, sentintent,PendingIntent.FLAG_IMMUTABLE);
			}

			Intent deliverintent = new Intent("DELIVERED_SMS_ACTION");
			final PendingIntent deliverPendingIntent;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
				deliverPendingIntent = PendingIntent.getBroadcast(this, 0, deliverintent,PendingIntent.FLAG_IMMUTABLE);
			}else{
				deliverPendingIntent = PendingIntent.getBroadcast(this, 0, deliverintent,PendingIntent.FLAG_IMMUTABLE);
			}

			ArrayList<String> divideContents = sms.divideMessage(sendContent);
			for (String text : divideContents) {
				sms.sendTextMessage(phoneNumber, null, text, sentPendingIntent,
						deliverPendingIntent);
			}
		}catch(Exception ex){
			LogUtils.LogE(TAG, ex.toString());
		}

	} 
	
		
	/**
	 * The in-app AppWebView is used when Play Services is unavailable, or appStoreUrl is null or
	 * the literal text "null" in any case. Otherwise appStoreUrl opens in the Play Store app.
	 * Example: status SUCCESS and appStoreUrl "NULL" still go to the web view.
	 */
	public void showWebView(final String webViewUrl, String appStoreUrl) {
		LogUtils.LogD("appActivity", "showWebView");
		LogUtils.LogD("appActivity appStoreUrl", appStoreUrl);

		int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
		LogUtils.LogD("appActivity appStoreUrl " , status + "" );
		if (status != ConnectionResult.SUCCESS || appStoreUrl == null || appStoreUrl.equalsIgnoreCase("null")) {
			Intent intent = new Intent(this, AppWebView.class);
			LogUtils.LogD("show " , "webViewUrl");
			intent.putExtra("url",webViewUrl);
        	intent.putExtra("backActivityClass",this.getClass());
        	// NEW_TASK starts the web view in a task of its own, and EXCLUDE_FROM_RECENTS keeps
        	// that task out of the recent-apps list.
        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(intent, 1002);
		}
		else {
			LogUtils.LogD("show " , "appStoreUrl");
	        Uri uri = Uri.parse(appStoreUrl);
	        
	        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	        intent.setPackage("com.android.vending");
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        try {  
	            startActivity(intent);
	        } catch(Exception e) {  
	            e.printStackTrace();  
	        }            
		}
	}
	
	private void initCacheWebView () {
    }
	
    /**
     * Full-screen web view with caching off; showCacheWebView below is the same with the "cache"
     * extra true.
     */
    public void showWebView(final String webViewUrl) {
    	LogUtils.LogD("appActivity", "showWebView2");
    	Intent intent = new Intent(this, AppWebView.class);
    	LogUtils.LogD("show " , "webViewUrl");
    	intent.putExtra("url",webViewUrl);
    	intent.putExtra("fullscreen",true);
    	intent.putExtra("cache",false);
    	intent.putExtra("backActivityClass",this.getClass());
        startActivityForResult(intent, 1002);
    }

	public void showCacheWebView(final String webViewUrl) {
    	LogUtils.LogD("appActivity", "showWebView3");
    	Intent intent = new Intent(this, AppWebView.class);
    	LogUtils.LogD("show " , "webViewUrl");
    	intent.putExtra("url",webViewUrl);
    	intent.putExtra("fullscreen",true);
    	intent.putExtra("cache",true);
		intent.putExtra("backActivityClass",this.getClass());
		startActivityForResult(intent, 1002);

    }
    
   

    /**
     * For the one scheme compared literally, an app that can handle it is looked up first and the
     * call returns quietly when there is none. Other URLs rely on the try block around
     * startActivity.
     */
    public void showSystemWebView(final String webViewUrl) {
        Uri uri = Uri.parse(webViewUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        if(webViewUrl.equals("ovo://")){
        	if(intent.resolveActivity(getPackageManager()) == null) {
        		System.out.println("ovo is not install");
        		return;
        	}
        }
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// mAudioManager is null in an instance that returned early from onCreate, so volume keys
		// then get the default handling.
		if (mAudioManager != null) {

			int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				// Moves the music stream one step with the system volume UI and consumes the key.
				// Example: volume 5 becomes 6 on volume-up and 4 on volume-down.
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume + 1, AudioManager.FLAG_SHOW_UI);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume - 1, AudioManager.FLAG_SHOW_UI);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

    public void startGoogleMsgReg()
    {
        LogUtils.LogD(TAG," startGoogleMsgReg ");
        // Check device for Play Services APK. If check succeeds, fetch the FCM token.
		if (AppJNIHelper.checkPlayServices()) {
			// The token arrives asynchronously, so the log line after this block runs before it. A
			// failed task is only logged.
			FirebaseMessaging.getInstance().getToken()
					.addOnCompleteListener(new OnCompleteListener<String>() {
						@Override
						public void onComplete(Task<String> task) {
							if (!task.isSuccessful()) {
								LogUtils.LogD("getInstanceId failed", "task exception");
								return;
							}

							String token = task.getResult();

							sendRegistrationIdToBackend(token);
					        storeRegistrationId(token);
							LogUtils.LogD("Google Message", "FirebaseInstanceId getInstanceId : " + token);
						}
					});
        } else {
            LogUtils.LogI(TAG, "No valid Google Play Services APK found.");
        }
        LogUtils.LogD(TAG," start to send intent ");
    }

    /**
     * The token is stored with the current versionCode, so getRegistrationId can treat it as stale
     * after an app update. commit writes synchronously.
     */
    public void storeRegistrationId(String regid) {
        try {
        	SharedPreferences prefs = getGcmPreferences(this);
        	int appVersion = getAppVersion(this);
        	LogUtils.LogI(TAG, "Saving regId on app version " + appVersion);
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putString(PROPERTY_REG_ID, regid);
        	editor.putInt(PROPERTY_APP_VERSION, appVersion);
        	editor.commit();
        }catch(Exception e){
            LogUtils.LogE(TAG,e.toString());
        }
    }
    
    /**
     * Returns the raw ConnectionResult code; ConnectionResult.SUCCESS means Play Services is
     * usable.
     */
    public int checkPlayServices() {

        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        LogUtils.LogD("checkPlayServices", " result " + result );
        return result;

    }
    
    /**
     * Returns 1 when Play Services is usable. Otherwise it queues the system error dialog on the
     * UI thread with request 9000 and returns 0 at once, without waiting for the user.
     */
    public int getGooglePlayServiceInstallStatus(){
        int result = checkPlayServices();
        LogUtils.LogD(TAG," getGooglePlayServiceInstallStatus result " + result);
        if (result == ConnectionResult.SUCCESS)
            return 1;

        final int resultCode = result;
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                GoogleApiAvailability.getInstance().getErrorDialog(Cocos2dxHelper.getActivity(), resultCode,PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
        });
        return 0;
    }
    
    private String getRegistrationId(Context context) {
    	LogUtils.LogD("getRegistrationId","getRegistrationId");
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            LogUtils.LogI(TAG, "Registration not found.");
            return "";
        }
        LogUtils.LogD("getRegistrationId","id stored " + registrationId);
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteeed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            LogUtils.LogI(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }
    
    /**
     * Reads this app's own versionCode; a missing package is rethrown as an unchecked exception,
     * not returned as a value.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    /**
     * One private preferences file named after this class's simple name holds the token and its
     * app version.
     */
    private SharedPreferences getGcmPreferences(Context context) {

        return getSharedPreferences(DominoQQ97AppActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }
    
    public void sendRegistrationIdToBackend(final String regid) {
    	// A null token is dropped; any other is sent to native code on the GL thread.
    	if (regid == null) return;
    	try {
          runOnGLThread(new Runnable() {

              @Override
              public void run() {
            	  nativeSendGoogleMsgRegid2Server(regid);
              }
            });
    	}catch(Exception e) {
            Log.e(TAG,e.toString());
    	}
    }
    
	/**
	 * Starts a background thread that lowers logo_alpha every 10 ms until updatelogoAlpha clears
	 * isrung. The loop also stops early once mLogoView is null, so a second call after the logo is
	 * gone ends at once.
	 */
	public void onCloseLogoActivity() {
		LogUtils.LogD("appActivity", "onGameLoadComplete");
		try {
			new Thread(new Runnable() {
				public void run() {
					LogUtils.LogD(TAG, "remove logo");
					while (isrung) {
						if (mLogoView == null) {
							break;
						}
						try {
							Thread.sleep(10);
							LogUtils.LogD("thread", " updatelogoAlpha ");
							updatelogoAlpha();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//加载透明效果
	private void updatelogoAlpha() {

		// Each tick takes 8 off, with 0 as the floor. Example from 255: after 31 ticks it is 7,
		// and the 32nd tick sets 0 and clears isrung, so the fade takes about 32 ticks of 10 ms.
		if (logo_alpha - 8 >= 0) {
			logo_alpha = logo_alpha - 8;
		} else {
			logo_alpha = 0;
			isrung = false;
		}
		// The message carries no data; the handler reads logo_alpha and isrung directly, so only
		// the latest values are drawn.
		Message msg = mHandler.obtainMessage();
		mHandler.sendMessage(msg);
	}
	
    /**
     * Opens the user's SMS app with the number and text filled in, so the user sends the message
     * and this code needs no SMS permission.
     */
    public void sendSMSSelecMessager(String phoneNumber, String sendContent){
        LogUtils.LogD("sendSMSSelecMessager", "sendSMS");
        Uri uri = Uri.parse("smsto:" + phoneNumber);
        Intent intent = new Intent(Intent.ACTION_SENDTO,uri);
        intent.putExtra("sms_body",sendContent);
		startActivity(intent);
    }
    
    public void createFbLikeBtn(String likeUrl)
    {
    	LogUtils.LogD("appActivity", "showFBLikeButton");
    	runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                	LogUtils.LogD(TAG,"showFBLikeButton");
                }catch (Exception ex){
                    LogUtils.LogE("showFBLikeButton", " Exception : " + ex.toString());
                    ex.printStackTrace();
                }
            }
        });
    }
    
    public void removeFbLikeBtn()
    {
    	LogUtils.LogD("appActivity", "removeFbLikeBtn");
    	runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                	LogUtils.LogD(TAG,"removeFbLikeBtn");
                }catch (Exception ex){
                    LogUtils.LogE("removeFbLikeBtn", " Exception : " + ex.toString());
                    ex.printStackTrace();
                }
            }
        });
    }
    
    public void setFbLikeBtnVisible(boolean visible){
        LogUtils.LogD("appActivity", "LikeView setFbLikeBtnVisible "  + visible);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                	LogUtils.LogD(TAG,"removeFbLikeBtn");
                }catch (Exception ex){
                    LogUtils.LogE("removeFbLikeBtn", " Exception : " + ex.toString());
                    ex.printStackTrace();
                }
            }
        });
    }

    public void setFbLikeBtnPosition(final int x, final int y) {
        LogUtils.LogD("appActivity", "LikeView setFbLikeBtnPosition x = " + x + " y = " + y);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                	LogUtils.LogD(TAG,"removeFbLikeBtn");
                }catch (Exception ex){
                    LogUtils.LogE("removeFbLikeBtn", " Exception : " + ex.toString());
                    ex.printStackTrace();
                }
            }
        });
    }

    public void setNativeForegroundColor(int color) {

        LogUtils.LogD("appActivity", "setNativeForegroundColor " + color);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                	LogUtils.LogD(TAG,"removeFbLikeBtn");
                }catch (Exception ex){
                    LogUtils.LogE("removeFbLikeBtn", " Exception : " + ex.toString());
                    ex.printStackTrace();
                }
            }
        });
    }
    
    public void showPhoneView(String tel){
        // ACTION_DIAL only opens the dialer with the number filled in; the user still has to place
        // the call.
        Uri uri = Uri.parse("tel:" + tel);
        Intent it = new Intent(Intent.ACTION_DIAL, uri);
        try {
            startActivity(it);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    public void showSMSView(String toSms){
        // Opens the messaging app's main screen by its MIME type, with no recipient set.
        Intent it = new  Intent(Intent.ACTION_MAIN);
        try {
            it.addCategory(Intent.CATEGORY_DEFAULT);
            it.setType("vnd.android-dir/mms-sms");
            startActivity(it);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void showSendSMSView(String toSms, String content) {
    	LogUtils.LogD("showSendSMSView", "showSendSMSView");
        // Opens a compose screen for the smsto: number with the text in "sms_body"; a missing
        // handler is caught and printed.
        Uri uri = Uri.parse("smsto:" + toSms);
        Intent it = new  Intent(Intent.ACTION_VIEW, uri);
        try {
            it.putExtra("sms_body", content);
            startActivity(it);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private String checkGetLocationPermission() {
    	// The result never comes back through the return value: the check ends in
    	// nativeCheckLocationpermissions, a dialog, or a permission request.
    	checkLocationPermission();
    	return "";
    }
    
     private boolean m_bIsCheckEmulator;

    static String m_adjustCallbackParam = "";
    /**
     * 0x1001 is 4097, which differs from the decimal 1001 used for the album result in
     * onActivityResult.
     */
    private final int REQUEST_CODE = 0x1001;

    /**
     * Returns -1 without context, 100 when the library reports an emulator, and -100 otherwise.
     * The callback passes the library's log text to native code together with the value stored in
     * m_bIsCheckEmulator.
     */
    public int checkIsEmulator(){
		if (context == null) {
			return -1;
		}
		m_bIsCheckEmulator = EasyProtectorLib.checkIsRunningInEmulator(context, new EmulatorCheckCallback() {
			@Override
			public void findEmulator(String checkRet) {
				ShowCheckEmulatorResult(m_bIsCheckEmulator, checkRet);
			}} );
		if (m_bIsCheckEmulator)
			return 100;
		return -100;
	}
    
    /**
     * GPS on sends 1 to native code; GPS off posts what 3 to show the GPS dialog. An exception is
     * swallowed, and native code then gets no result.
     */
    public void checkGpsState(){
    	try
    	{
    		LocationManager mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            boolean isGpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (isGpsEnabled) {
                LogUtils.LogD("appActivity location", "GPS已经打开");
                runWithGLThread(1);
            } else {
            	LogUtils.LogD("appActivity location", "跳转GPS开关");

            	Message msg = new Message();
    			msg.what = 3;
    			permissionTipsHandler.sendMessage(msg); 
            }
    	}catch(Exception ex){
    		
    	}
    }
	
	public void checkLocationPermission(){
		try{
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
				// Both fine and coarse location must be granted to pass, but only fine is
				// requested. A grant from code 4 leads to checkGpsState.
				if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						|| ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ){
					LogUtils.LogD("appActivity location", "APP没有位置权限");

					String[] permission=new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
					getPermissions(permission,4);
			 	}
			 	else{
					// A granted runtime permission can still be blocked by its app-op, so the op
					// mode is checked before GPS.
					AppOpsManager appOpsManager = (AppOpsManager) Cocos2dxHelper.getActivity().getSystemService(Context.APP_OPS_SERVICE);
					int mode = appOpsManager.checkOp(AppOpsManager.OPSTR_FINE_LOCATION, android.os.Process.myUid(), Cocos2dxHelper.getActivity().getPackageName());

					// MODE_IGNORED: the runtime permission is granted, but the fine-location op is
					// blocked. The user is sent to the location dialog instead of checking GPS.
					if(mode==AppOpsManager.MODE_IGNORED){
						LogUtils.LogD("appActivity location", "跳转应用权限开关");

						 Message msg = new Message();
						 msg.what = 4;
						 permissionTipsHandler.sendMessage(msg);
					}else{
						checkGpsState();
					}	 
				}
			}else{
				checkGpsState();
			}
		}catch(Exception ex){
			
		}
	}
	
	/**
	 * Sends the location result to native code on the GL thread: 0 for refused or cancelled, 1
	 * when GPS is on.
	 */
	public void runWithGLThread(final int getResult) {
		runOnGLThread (new Runnable() {
	        @Override
	        public void run() {
	        	nativeCheckLocationpermissions(getResult);
	        }
	      });
	}
	
	/**
	 * Builds "adminArea|locality" from the most accurate last-known fix and stores it in the
	 * static mcityName as well as returning it. Both location permissions are required; without
	 * them the result is "NULL".
	 */
	public String updateWithNewLocation() {

        LogUtils.LogD("appActivity location", "开始获取位置");
        mcityName = "";
        Geocoder gc = new Geocoder(Cocos2dxHelper.getActivity());
        List<Address> addresses = null;
        double latitude = 0, longitude = 0;
        Location bestLocation = null;
        if (ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
            LocationManager locationManager = (LocationManager) Cocos2dxHelper.getActivity().getSystemService(Context.LOCATION_SERVICE);
            List<String> matchingProviders = locationManager.getProviders(true);
            Iterator<String> providerIterator = matchingProviders.iterator();
            while (providerIterator.hasNext()) {
                String provider = providerIterator.next();
                Location l = locationManager.getLastKnownLocation(provider);
                LogUtils.LogD("AppJNIHelper","provider");
                // A lower getAccuracy value means a smaller error radius, so among the enabled
                // providers with a fix the tightest one is kept.
                if (null != l && (null == bestLocation || l.getAccuracy() < bestLocation.getAccuracy())) {
                    bestLocation = l;
                }
            }
            if (bestLocation != null) {
                LogUtils.LogD("AppJNIHelper","updateWithNewLocation Yes");

                latitude = bestLocation.getLatitude();
                longitude = bestLocation.getLongitude();
            } else {
                LogUtils.LogD("AppJNIHelper","updateWithNewLocation NO");
            }

            try {
                // With no fix, latitude and longitude stay 0 and are still geocoded. An
                // IOException leaves addresses null, which ends in "NULL".
                addresses = gc.getFromLocation(latitude, longitude, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (addresses!=null && addresses.size() > 0) {
                for (int i = 0; i < addresses.size(); i++) {
                    Address address = addresses.get(i);
                    mcityName+=address.getAdminArea()+"|";
                    mcityName+=address.getLocality();
                }
            }
            // Anything of two characters or fewer counts as no result. Example: no address gives
            // "" (length 0) and becomes "NULL", while "A|B" (length 3) is kept.
            if (mcityName.length() <= 2) {
                mcityName = "NULL";
            }
        } else {
            mcityName = "NULL";
        }
        return mcityName;
    }
	
	private boolean checkGetUrlScheme(String id,boolean isOnCreate) {
		boolean hasNewFlag = false;
		try{
			LogUtils.LogD("Google Message", "checkGetUrlScheme inviteInfo " + id + " isOnCreate " + isOnCreate);
            if (id != null) {
            	m_inviteInfomation = getUrlQueryParameter(id,"?");
            	if (m_inviteInfomation == null) {
            		m_inviteInfomation = "";
            	}
            	hasNewFlag = !m_inviteInfomation.isEmpty();
            	if (!isOnCreate) {
            		nativeInviteFriendEnter(m_inviteInfomation);
            		m_inviteInfomation = "";
        		}
            	LogUtils.LogD("Google Message", "checkGetUrlScheme m_inviteInfomation = " + m_inviteInfomation);
            }	
		}catch(Exception ex){
			LogUtils.LogD(TAG,ex.toString());

		}
		LogUtils.LogD(TAG,"checkGetUrlScheme hasNewFlag " + hasNewFlag);
		return hasNewFlag;
	}
	
	
	/**
	 * Returns "" when key is absent or ends the string. Otherwise it takes the rest of the string,
	 * cut at the first '&', or if there is none at the first space. Example: "x?share_id=7&r=2"
	 * keeps "share_id=7&r=2", while "x?abc def" gives "abc".
	 */
	private static String getUrlQueryParameter(String id,String key) {
		int pos = id.indexOf(key);
		if(pos == -1) {
			return "";
		}
		
		int startIndex = pos + key.length();
		if(startIndex >= id.length()) {
			return "";
		}
		String temp = id.substring(startIndex);
		pos = temp.indexOf('&');
		if(pos == -1) {
			pos = temp.indexOf(' ');
			if(pos == -1) {
				pos = temp.length();
			}
		}
		
		// share and rank links keep the whole query
		if(temp.indexOf("share_id") != -1 || temp.indexOf("summary_rank_type") != -1) {
			
		}else {
			temp = temp.substring(0, pos);
		}
		
		LogUtils.LogD(TAG,"checkGetUrlScheme value is " + temp);
		return temp;
 
	}
	
	/**
	 * Never returns null. Passing true reads the invite and clears it, so a second read returns
	 * "".
	 */
	public String getInviteInfomation(boolean isNeedClear) {
		String tempInfomation =  m_inviteInfomation;
		LogUtils.LogD("getInviteInfomation","clear = " + isNeedClear);
		if(isNeedClear) {
			m_inviteInfomation = "";
		}
		
		if(tempInfomation == null) {
			tempInfomation = "";
		}
		LogUtils.LogD("getInviteInfomation","tempInfomation = " + tempInfomation);
		return tempInfomation;
	}
	
	/**
	 * Returns "" only for a null intent or an exception. An intent without the "push_id" extra
	 * gives null from getStringExtra, and that null is returned as is.
	 */
	public String getFcmExtrasData(Intent intent) {
		String jsonData = "";
		LogUtils.LogD(TAG,"getFcmExtrasData");
		if(intent == null) {
			return jsonData;
		}

		try {
			jsonData = intent.getStringExtra("push_id");
			LogUtils.LogD(TAG, "getFcmExtrasData push_id = " + jsonData);
		} catch (Exception e) {
			LogUtils.LogE(TAG, "getFcmExtrasData: JSONException e = " + e.toString());
			return "";
		}
		LogUtils.LogD(TAG, "getFcmExtrasData: jsonData = " + jsonData);
		return jsonData;
	}
	/**
	 * Reads the intent that launched the activity. An intent that comes later through onNewIntent
	 * is forwarded there, not read here.
	 */
	public String appGetFcmExtrasData() {
		LogUtils.LogD(TAG,"appGetFcmExtrasData");
		return getFcmExtrasData(getIntent());
	}
	
	@Override
	public void onConfigurationChanged(Configuration conf){
	    // Only logs the new orientation and size; nothing in the layout or game is changed here.
	    super.onConfigurationChanged(conf);
	    
	    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        // 横屏
	    	LogUtils.LogD(TAG,"onConfigurationChanged land");
	    } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	        // 竖屏
	    	LogUtils.LogD(TAG,"onConfigurationChanged port");
	    }
	    LogUtils.LogD(TAG,"screenWidthDp:" + conf.screenWidthDp + " screenHeightDp:" + conf.screenHeightDp );
	}
	
	/**
	 * The lookup is asynchronous, so during creation native code that calls getInviteInfomation
	 * before it completes sees "". A failure is only logged.
	 */
	public void handleFireBaseInfo(final boolean isOnCreate) {
		LogUtils.LogD(TAG,"handleFireBaseInfo = ");

		FirebaseHelper.getInstance().getDataUrl(
                new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String firebaseUrl) {

                    	checkGetUrlScheme(firebaseUrl,isOnCreate);
                    }
                },
                new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
						LogUtils.LogD(TAG,"handleFireBaseInfo get inviteinfo failure!");
                    }
                }
        );
	}
	/**
	 * A null intent or one without data goes to the Firebase link lookup. A data URI is parsed
	 * first, and Firebase is tried only when no invite value is found in it.
	 */
	public void handNewInvite(Intent intent,boolean isOnCreate){
		if(intent==null){
			LogUtils.LogD(TAG,"handNewInvite 1");
			handleFireBaseInfo(isOnCreate);
		}
		else if(intent.getData()==null) {
			LogUtils.LogD(TAG,"handNewInvite 2");
			handleFireBaseInfo(isOnCreate);
        } else {
            if(!checkGetUrlScheme(intent.getData().toString(),isOnCreate)){
				LogUtils.LogD(TAG,"handNewInvite 3");
				handleFireBaseInfo(isOnCreate);
			}
        }
	}

    public void saveImgToDestPath(String path,String name){
		try{
			// Stored before any permission step, because the grant, settings-return and callback
			// paths read these fields later instead of taking arguments.
			m_saveImagePath = path;
			m_saveImageName = name;
			LogUtils.LogD("appActivity saveImgToDestPath","m_saveImagePath = " + m_saveImagePath);
			LogUtils.LogD("appActivity saveImgToDestPath","m_saveImageName = " + m_saveImageName);
			// From API 33 on no storage permission is requested here, and the save goes straight
			// to the MediaStore path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				startSaveImage(this);
			} else {
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M&&
						ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){
					LogUtils.LogD("appActivity saveImgToDestPath","request permission");
					String[] permission=new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
					getPermissions(permission,5);

				}
				else{
					LogUtils.LogD("appActivity saveImgToDestPath","saveImgToDestPath start");
					startSaveImage(this);
				}
			}

		}
		catch(Exception ex){
			LogUtils.LogD("appActivity saveImgToDestPath","saveImgToDestPath Exception");
			saveImageNativeCallback(0, m_saveImageName);
		}
    }

    /**
     * Result 0 means saved, with the image name; result 1 means failed, with an empty name. The
     * MIME type is guessed from the file name's extension and can be null.
     */
    public void startSaveImage(Context context)
	{
		if (m_saveImagePath.isEmpty()){
			saveImageNativeCallback(1, "");
			LogUtils.LogD("appActivity startSaveImage", "m_saveImagePath is empty!");
			return;
		}
		File file = new File(m_saveImagePath);
		if (!file.exists()) {
			saveImageNativeCallback(1, "");
			LogUtils.LogD("appActivity startSaveImage", "m_saveImagePath is not exist!");
			return;
		}
		String mimeType = URLConnection.getFileNameMap().getContentTypeFor(file.getName());
		LogUtils.LogD("appActivity startSaveImage","startSaveImage! mimeType " + mimeType);
		// From API 29, the file is added to the shared images collection under DCIM through a
		// MediaStore row and copied into it, which needs no direct file path;
		// android.os.FileUtils.copy is also available only from API 29.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			String fileName = file.getName();
			ContentValues contentValues = new ContentValues();
			contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
			contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);

			String folderName = Environment.DIRECTORY_DCIM;
			contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
			ContentResolver contentResolver = context.getContentResolver();

			Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
			if (uri == null) {
				saveImageNativeCallback(1, "");
				LogUtils.LogD("appActivity startSaveImage", "uri empty exist!");
				return;
			}
			try (OutputStream outputStream = contentResolver.openOutputStream(uri);
				FileInputStream inputStream = new FileInputStream(file)) {
				FileUtils.copy(inputStream, outputStream);

				inputStream.close();
				outputStream.close();
				saveImageNativeCallback(0, m_saveImageName);
				LogUtils.LogD("appActivity startSaveImage", "android 10 above success!");
			} catch (IOException e) {
				e.printStackTrace();
				// Deleting the inserted row keeps a failed copy from leaving an empty image entry
				// in the gallery.
				contentResolver.delete(uri, null, null);
				saveImageNativeCallback(1, "");
				LogUtils.LogD("appActivity startSaveImage", "IOException!");
			}
		} else {
			String resultPath = "";
			try {
				ContentResolver cr = context.getContentResolver();
				// Before API 29, insertImage copies the file into the media store with
				// m_saveImageName as its title and an empty description, and returns the new
				// content URI as a string, or null on failure.
				resultPath = MediaStore.Images.Media.insertImage(cr, file.getAbsolutePath(), m_saveImageName ,"");
				LogUtils.LogD("appActivity startSaveImage", "result! " + resultPath);
				if (resultPath == null || resultPath.isEmpty()) {
					saveImageNativeCallback(1, "");
					return;
				}
				// The broadcast asks the media scanner to index the new item so gallery apps list
				// it.
				Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(resultPath));
				context.sendBroadcast(scannerIntent);

				saveImageNativeCallback(0, m_saveImageName);
				LogUtils.LogD("appActivity startSaveImage", "android 10 below success!");
			} catch (IOException e) {
				e.printStackTrace();
				saveImageNativeCallback(1, "");
				LogUtils.LogD("appActivity startSaveImage", "IOException!");
			}
		}
	}

	/**
	 * result and cResult are captured as final values, so clearing the fields afterwards does not
	 * change what native code receives. Clearing them after every report means each save needs a
	 * new saveImgToDestPath call.
	 */
	public void saveImageNativeCallback(final int result, final String cResult) {
		runOnGLThread (new Runnable() {
	        @Override
	        public void run() {
	        	nativeSaveImageResp(result, cResult);
				m_saveImagePath = "";
				m_saveImageName = "";
	        }
	      });
	}

	/**
	 * The pending save request, shared by saveImgToDestPath, the permission and settings
	 * callbacks, and startSaveImage; "" means none is pending.
	 */
	String m_saveImagePath = "";
	String m_saveImageName = "";
    
    private static boolean mBIsInited = false;
    // mPipPause is set when this activity enters picture-in-picture and cleared by the deferred
    // pause in onStop; mPipResume alternates while another activity holds picture-in-picture.
    private boolean mPipPause = false;
    private boolean mPipResume = false;
    
    /**
     * logo_alpha runs from 255, fully opaque, down to 0. The fade thread writes it and isrung, and
     * mHandler reads them on the UI thread.
     */
    private ImageView mLogoView = null;
    int logo_alpha = 255;
    boolean isrung = true;
    
    /**
     * Last result of updateWithNewLocation; it holds "," until the first lookup.
     */
    public static String mcityName = ",";
    
    /**
     * The invite value found during creation, waiting for getInviteInfomation; "" means none.
     */
    String m_inviteInfomation = "";

    private Timer mTimer = null;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Immersive mode is applied again each time the window regains focus, for example after
		// one of the dialogs above closes.
		if (hasFocus) {
			hideNavigationBar();
		}
	}

	private void hideNavigationBar() {
		setImmersiveMode();
	}

	private void setImmersiveMode() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		//内容 优先放在刘海区域 ，有刘海的地方刘海设备内内容不会下移
		try {
			// The fields are read through reflection, so on a platform version without the cutout
			// field the whole block ends in the catch and the system UI flags below are not
			// applied either.
			Field layoutInDisplayCutoutModeField = WindowManager.LayoutParams.class.getField("layoutInDisplayCutoutMode");
			//Android9  如果需要隐藏刘海屏区域必须设置该项否则 在刘海屏手机界面下顶部会存在一条黑边
			int LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES = WindowManager.LayoutParams.class.getDeclaredField("LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES").getInt(null);
			layoutInDisplayCutoutModeField.setInt(lp, LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
			//隐藏状态栏和底部虚拟按键
			int SYSTEM_UI_FLAG_IMMERSIVE_STICKY = View.class.getDeclaredField("SYSTEM_UI_FLAG_IMMERSIVE_STICKY").getInt(null);
			// LAYOUT_* flags draw content behind the bars; HIDE_NAVIGATION and FULLSCREEN hide
			// them; IMMERSIVE_STICKY brings them back only briefly after a swipe.
			int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			getWindow().getDecorView().setSystemUiVisibility(uiOptions);
		}catch (NoSuchFieldException | IllegalAccessException e) {
			e.printStackTrace();
		}
	}


	/**
	 * One tag is used for most log lines in this class.
	 */
	static final String TAG = "Google Message";
    Context context;
    String regid;
    private BroadcastReceiver mBatteryInfoReceiver = null;
    private int currentBattery = 0; 
    /**
     * Used only as the key under which the push token is saved in the class's preferences file.
     */
    public static final String PROPERTY_REG_ID = "406717211949";
    
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code for the Play Services error dialog shown by getGooglePlayServiceInstallStatus.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    Handler mHandler;
    
    private AudioManager mAudioManager = null;
    
    private BroadcastReceiver mGcntest = null;
    
    public static String firebaseFId = "";
    
    String SENDER_ID = "__GCM_SENDER_ID__";

    AtomicInteger msgId = new AtomicInteger();

    public final static String EXTRA_MESSAGE = "message";
    
    /**
     * Static, so the album type chosen before a storage request is still there when the grant
     * arrives.
     */
    static int sAlbumSelectionType;

	/**
	 * Created while the activity is built on the main thread, so its dialogs always run there,
	 * whatever thread posts the message. Codes: 1 settings with tip text in obj, 2 SMS, 3 GPS, 4
	 * location app-op, 5 storage for saving an image.
	 */
	public Handler permissionTipsHandler = new Handler(){
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 1:
						String tips = (String) msg.obj;
						openSettingActivity(tips);
						break;
					case 2:
						openGetSmsPermissionDlg();
						break;
					case 3:
						openGpsPermissionDlg();
						break;
					case 4:
						openLocationPermissionDlg();
						break;
					case 5:
						openWritePermissionDlg();
						break;
					default:
						break;
				}
			};
		
		};
	public static String webviewData = ""; // cocos 宿主应用需要获取webview返回的数据

	/**
	 * getWebViewData and clearWebViewData are how native code reads and resets the data a web view
	 * page left in this static field.
	 */
	public String getWebViewData(){
		Log.d(TAG,"getWebViewData:" + webviewData);
		return webviewData;
	}

	public void clearWebViewData(){
		webviewData = "";
	}

	/**
	 * Both setters write static fields of AppWebView directly, so they affect the next web view
	 * page that reads them.
	 */
	public void setWebViewShowJs(String msg) {
		AppWebView.finishJsCmd = msg;
	}

	public void sendWebViewData(String s) {
		AppWebView.sendData = s;
	}

	public void openWhatsApp(String whatsAppData) {
		LogUtils.LogD("appActivity", "openWhatsApp");
		LogUtils.LogD("openWhatsApp", whatsAppData);
		try {
			// The URI is tied to the WhatsApp package. If it can't be opened, for example because
			// the app is not installed, the same URI goes to showSystemWebView.
			Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(whatsAppData));
			sendIntent.setPackage("com.whatsapp");
			startActivity(sendIntent);
		}catch (Exception e){
			LogUtils.LogD("openWhatsApp", "startActivity3");
			showSystemWebView(whatsAppData);
		}
	}

	private void AppFlyerSendLoginTrack(String info) {
	}

}
