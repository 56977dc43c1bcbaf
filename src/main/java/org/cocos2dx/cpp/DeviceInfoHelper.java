/*
 * Keeps a device identity, made of an IMEI-style string, a UUID and a TOPIP string, in one lazily
 * created instance. It stores that identity as Base64-encoded JSON in several files so that later
 * runs find the same values. The getters run init only once the host has marked the permission
 * request finished and the needed permissions are granted. Init reads the app-specific cache file
 * first, then the shared copy (MediaStore Downloads from API 29, external storage paths below),
 * then old UUID-only files, and generates whatever is still missing. Each reader writes straight
 * into the instance fields, so the order of reads decides which source wins.
 */
package org.cocos2dx.cpp;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.topfun.tool.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class DeviceInfoHelper {
	/**
	 * An empty string means "not known yet": init and the validity checks treat an empty IMEI or
	 * UUID as missing and look further or generate one.
	 */
	private String m_cIMEI = "";
	private String m_cUUID = "";
	/**
	 * Never generated by init; it is filled only from a stored file that has the topip key, or
	 * through setTOPIP.
	 */
	private String m_cTOPIP = "";
	/**
	 * Becomes true only at the end of an init that got past the permission checks; while it is
	 * false, every getter calls init again.
	 */
	private boolean m_bIsInited = false;
	/**
	 * Gate for init: until the host sets it, init returns at once and the getters return the empty
	 * defaults.
	 */
	private boolean m_bIsRequestPermissionFinished = false;
	private int m_nCheckPermissionCount = 0;

	private static DeviceInfoHelper m_instance = null; //单例
	private static final String LOG_TAG = "DeviceInfoHelper";
	private static final String DeviceInfoHelper_DIREENAME = ".com.domino.game";
	private static final String Download_DIREENAME = "Download";
	private static final String DeviceInfoHelper_UUID_KEY = "uuid";
	private static final String DeviceInfoHelper_IMEI_KEY = "imei";
	private static final String DeviceInfoHelper_TOPIP_KEY = "topip"; 

	/**
	 * One name used for three things: the app-specific cache file, the MediaStore Downloads entry,
	 * and the copy in the public Download directory below API 29.
	 */
	private final String ANDROIDQ_DEVICE_INFO_FILE_NAME = "deviceinfo_file";
	/**
	 * The names with "install" and "count" in them are the pre-API 29 copies; the PRE_ pair are
	 * older files whose whole text is taken as the UUID.
	 */
	private final String ANDROIDQ_DEVICE_INFO_FILE_NAME1 = ".androidq_domi_topaccount_install.dat";
	private final String ANDROIDQ_DEVICE_INFO_FILE_NAME2 = ".androidq_topacount.dat";
	private final String PRE_DEVICE_INFO_FILE_NAME1 = ".domi_topaccount_install.dat";
	private final String PRE_DEVICE_INFO_FILE_NAME2 = ".topacount.dat"; 

	/**
	 * Set when a MediaStore Downloads entry was parsed successfully; while it is true,
	 * writeToAndroidQLocalDeviceInfoFile returns without rewriting that entry.
	 */
	private boolean m_bIsSuccessedReadAndroidQLocalFile = false;

	/**
	 * Creates the single instance on the first call and returns the same object afterwards; there
	 * is no locking around the null check.
	 */
	public static DeviceInfoHelper getInstance() {
		if (m_instance == null) {
			m_instance = new DeviceInfoHelper();
		}
		return m_instance;
	}

	private DeviceInfoHelper() {
	}
	
	/**
	 * The host must call this with true before any getter can load or create values; init checks
	 * it before anything else.
	 */
	public void setRequestPermissionFinished(boolean bIsRequestPermissionFinished) {
		LogUtils.LogE(LOG_TAG, "setRequestPermissionFinished entry... + " + bIsRequestPermissionFinished);
		this.m_bIsRequestPermissionFinished = bIsRequestPermissionFinished;
	}
	
	public boolean isRequestPermissionFinished() {
		return m_bIsRequestPermissionFinished;
	}
	
	/**
	 * A value equal to the current one returns early, so the files are not rewritten. The new
	 * value is stored together with whatever UUID and IMEI are in memory at that moment.
	 */
	public void setTOPIP(String TOPIP) {
		if (this.m_cTOPIP.equals(TOPIP))
		{
			return;
		}
		
		this.m_cTOPIP = TOPIP;
		// The read-success flag is cleared around the writes because
		// writeToAndroidQLocalDeviceInfoFile skips writing while it is true. Restoring it
		// afterwards keeps later writes following the original read result.
		Boolean bIsSuccessedReadAndroidQLocalFile = m_bIsSuccessedReadAndroidQLocalFile;
		m_bIsSuccessedReadAndroidQLocalFile = false;
		LogUtils.LogD(LOG_TAG,"setTOPIP:" + TOPIP);
		writeToLocalDeviceInfoFile();
		LogUtils.LogD(LOG_TAG,"writeToLocalDeviceInfoFile:" + TOPIP);
		writeToAndroidQCacheDeviceInfoFile();
		LogUtils.LogD(LOG_TAG,"writeToAndroidQCacheDeviceInfoFile:" + TOPIP);
		m_bIsSuccessedReadAndroidQLocalFile = bIsSuccessedReadAndroidQLocalFile;
	}

	/**
	 * Order matters. First permissions, then the cache, then the shared copy only if the cache
	 * lacked a value, then old UUID files only if the UUID is still empty, then generation. The
	 * files are rewritten only when something came from the old files or was generated.
	 */
	private void init() {
		if( m_bIsInited)
			return;
		
		if(m_bIsRequestPermissionFinished == false)
			return;
		
		boolean bIsGetAllRequestPermission = true;
		String[] readExternalStoragePermission = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		};
		String[] readPhonePermission = new String[] {
				Manifest.permission.READ_PHONE_STATE
		};

		// From API 30 upward no permission is checked and init goes on. On API 29 only storage is
		// checked, because genIMEI does not use the telephony service there.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
		{
			if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
			{
				bIsGetAllRequestPermission = checkPermission(readExternalStoragePermission);
			}
			else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			{
				bIsGetAllRequestPermission = checkPermission(readPhonePermission);
				checkPermission(readExternalStoragePermission);
			}
			else
			{
				// The && stops at the first false: if phone state is missing, storage is neither
				// checked nor requested in this pass.
				bIsGetAllRequestPermission = checkPermission(readPhonePermission) && checkPermission(readExternalStoragePermission);
			}
		}
		
		// m_bIsInited stays false here, so the next getter call runs the checks again, and
		// checkPermission asks again for whatever is still missing.
		if(bIsGetAllRequestPermission == false)
		{
			return;
		}

		boolean bIsCacheRead = checkAndroidQCacheDeviceInfoFile();
		LogUtils.LogE(LOG_TAG, "DeviceInfoHelper checkAndroidQCacheDeviceInfoFile finished, imei : "
				+ m_cIMEI + ", uuid : " + m_cUUID + ", bool : " + bIsCacheRead);

		if(bIsCacheRead == false)
		{
			checkAndroidQLocalDeviceInfoFile();
			LogUtils.LogE(LOG_TAG, "DeviceInfoHelper checkAndroidQLocalDeviceInfoFile finished, imei : "
					+ m_cIMEI + ", uuid : " + m_cUUID);
		}

		// Despite its name, this local marks that values came from the old files or were
		// generated, which means both storage locations need a fresh write.
		boolean bIsInited = false;
		if( m_cUUID.isEmpty() )
		{
			// Old files supply only the UUID. Reaching here at all, even when an old file fills
			// the UUID, leads to a rewrite in the new JSON format.
			checkOldLocalDeviceInfoFile();                                 //通过老 接口 截取到的 ID
			LogUtils.LogE(LOG_TAG, "DeviceInfoHelper checkOldLocalDeviceInfoFile finished, imei : "
					+ m_cIMEI + ", uuid : " + m_cUUID);

			if( m_cUUID.isEmpty() )
			{
				LogUtils.LogE(LOG_TAG, "Gen UUID");
				m_cUUID = genUUID();                                       //手机随机生成的UUID
			}
			bIsInited = true;
		}

		if( m_cIMEI.isEmpty() )
		{
			// Suffix 0: on API 29 and up the result is "a", then 14 digits, then "0".
			m_cIMEI = genIMEI(0);
			LogUtils.LogE(LOG_TAG, "DeviceInfoHelper genIMEI finished, imei : "
					+ m_cIMEI + ", uuid : " + m_cUUID);
			bIsInited = true;
		}

		if(bIsInited)
		{
			writeToLocalDeviceInfoFile();
			writeToAndroidQCacheDeviceInfoFile();
		}
		m_bIsInited = true;
		LogUtils.LogE(LOG_TAG, "DeviceInfoHelper init finished, imei : "
				+ m_cIMEI + ", uuid : " + m_cUUID);
	}
	
	/**
	 * Resets only memory, not the files or the permission-finished flag. The next getter runs init
	 * again and normally reloads the same stored values.
	 */
	public void clear() {
		LogUtils.LogE(LOG_TAG, "clear");
		m_cIMEI = "";
		m_cUUID = "";
		m_cTOPIP = "";
		m_bIsInited = false;
		m_bIsSuccessedReadAndroidQLocalFile = false;
	}
	
	/**
	 * Returns true only when every listed permission is already granted. Otherwise it requests
	 * just the missing ones and returns false; the user's answer arrives later through the
	 * activity's permission callback, not through this return value. An empty array or API below
	 * 23 gives true, and any exception gives false.
	 */
	public boolean checkPermission(String[] permissions) {
		LogUtils.LogE(LOG_TAG, "checkPermission entry...");
		
		try {
			if(permissions.length == 0) 
				return true; //默认权限直接返回最高级
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				return true;
			}
			List<String> mPermissionList = new ArrayList<String>();
			for(int i=0; i<permissions.length; i++){
				if (ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(), permissions[i]) != PackageManager.PERMISSION_GRANTED) {
					//如果没有权限，加入list
					mPermissionList.add(permissions[i]);
				}
			}
			LogUtils.LogE(LOG_TAG, "checkPermission request Permission Count : " + mPermissionList.size());
			if (!mPermissionList.isEmpty()) {
				String[] temp = mPermissionList.toArray(new String[mPermissionList.size()]);
				for(int i=0; i<temp.length; i++) {
					LogUtils.LogE(LOG_TAG, "Permission : " + temp[i]);
				}
				//请求权限方法
				ActivityCompat.requestPermissions(Cocos2dxHelper.getActivity(), temp, 3);
				return false;
			} else {
				return true;
			}
		} catch(Exception e) {
			LogUtils.LogE(LOG_TAG, "checkPermission exception : " + e.toString());
			return false;
		}
	}
	
	/**
	 * Logs several storage paths, then runs init if needed. An exception from init is logged and
	 * the current value, possibly empty, is still returned.
	 */
	public String getIMEI() {
		File file1 = new File(Cocos2dxHelper.getActivity().getFilesDir(), ANDROIDQ_DEVICE_INFO_FILE_NAME1);
		File file2 = new File(Environment.getExternalStorageDirectory(), ANDROIDQ_DEVICE_INFO_FILE_NAME1);
		File file3 = new File(Environment.getExternalStoragePublicDirectory(DeviceInfoHelper_DIREENAME).toString());
		File file4 = new File(Environment.getExternalStoragePublicDirectory(Download_DIREENAME).toString());


		LogUtils.LogE(LOG_TAG, "getFilesDir cPath " + Cocos2dxHelper.getActivity().getFilesDir().getAbsolutePath());
		LogUtils.LogE(LOG_TAG, "getExternalStorageDirectory cPath " + Environment.getExternalStorageDirectory().getAbsolutePath());
		LogUtils.LogE(LOG_TAG, "getExternalStoragePublicDirectory cPath " + Environment.getExternalStoragePublicDirectory(DeviceInfoHelper_DIREENAME).getAbsolutePath());
		LogUtils.LogE(LOG_TAG, "getExternalStoragePublicDirectory cPath " + Environment.getExternalStoragePublicDirectory(Download_DIREENAME).getAbsolutePath());

		try {
			if( m_bIsInited == false)	{
				init();
			}
		}	catch (Exception e)
		{
			LogUtils.LogE(LOG_TAG, "getIMEI Exception : " + e.toString());
		}
		return m_cIMEI;
	}

	public String getUUID() {
		try{
			if( m_bIsInited == false )	{
				init();
			}
		}catch(Exception e) {
			LogUtils.LogE(LOG_TAG, "getUUID Exception : " + e.toString());
		}
		return m_cUUID;
	}

	public String getTOPIP() {
		try {
			if (m_bIsInited == false) {
				init();
			}
		} catch (Exception e) {
			LogUtils.LogE(LOG_TAG, "getTOPIP Exception : " + e.toString());
		}
		return m_cTOPIP;
	}
	
    /**
     * Succeeds only when both IMEI and UUID are non-empty after the read. A missing, unreadable or
     * partial cache returns false and lets init fall back to the shared copy. On success the
     * values are copied out to the shared location.
     */
    private boolean checkAndroidQCacheDeviceInfoFile()
	{
		boolean bResult = false;
		try {
			readCacheDeviceInfoFile();
			LogUtils.LogE(LOG_TAG, "checkAndroidQCacheDeviceInfoFile result "
					+ "IMEI : " + m_cIMEI + ", "
					+ "UUID : " + m_cUUID + ", "
					+ "bool : " + bResult);
		
			LogUtils.LogE(LOG_TAG, "checkAndroidQCacheDeviceInfoFile IMEI Empty : " + m_cIMEI.isEmpty());
			LogUtils.LogE(LOG_TAG, "checkAndroidQCacheDeviceInfoFile UUID Empty : " + m_cUUID.isEmpty());
			// A cache with a valid UUID but an empty IMEI still counts as invalid, so init also
			// consults the shared copy.
			boolean bIsValid = !( m_cIMEI.isEmpty() || m_cUUID.isEmpty() );
			LogUtils.LogE(LOG_TAG, "checkAndroidQCacheDeviceInfoFile UUID AND IMEI : " + bIsValid);
			if( bIsValid )
			{
				LogUtils.LogE(LOG_TAG, "checkAndroidQCacheDeviceInfoFile success");
				writeToLocalDeviceInfoFile();
			}
			bResult = bIsValid;
		}catch (Exception e) {
			LogUtils.LogE(LOG_TAG, "checkAndroidQCacheDeviceInfoFile Exception : " + e.toString());
		}
    	
    	return bResult;
	}
    
    private void readCacheDeviceInfoFile()
    {
    	LogUtils.LogE(LOG_TAG, "DeviceInfoHelper readCacheDeviceInfoFile");
    	try 
    	{
    		// From API 29 the cache sits in the app-specific external Downloads directory; below
    		// that it sits in the internal files directory, under the same file name.
    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
    			readAndroidQCacheDeviceInfoFile();
    		else
    			readPreAndroidQCacheDeviceInfoFile();
		} catch (Exception e) {
			LogUtils.LogE(LOG_TAG, "readCacheDeviceInfoFile Exception : " + e.toString());
		}
    }
    
    private void readAndroidQCacheDeviceInfoFile()
    {
		try {
			LogUtils.LogE(LOG_TAG, "DeviceInfoHelper readAndroidQCacheDeviceInfoFile");
			try {
				LogUtils.LogE(LOG_TAG, "DeviceInfoHelper readAndroidQCacheDeviceInfoFile");
				File f = new File(Cocos2dxHelper.getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), ANDROIDQ_DEVICE_INFO_FILE_NAME);
				if(f.exists() == false)
				{
					LogUtils.LogE(LOG_TAG, "DeviceInfoHelper readAndroidQCacheDeviceInfoFile dat file inexistence");
					return;
				}
				readFile(f);
			}catch (Exception e) {
				LogUtils.LogE(LOG_TAG, "readAndroidQCacheDeviceInfoFile Exception : " + e.toString());
			}
		} catch (Exception e) {
			LogUtils.LogE(LOG_TAG, "readAndroidQCacheDeviceInfoFile Exception : " + e.toString());
		}
    }

    private void readPreAndroidQCacheDeviceInfoFile()
    {
    	try {
    		LogUtils.LogE(LOG_TAG, "DeviceInfoHelper readPreAndroidQCacheDeviceInfoFile");
    		File f = new File(Cocos2dxHelper.getActivity().getFilesDir(), ANDROIDQ_DEVICE_INFO_FILE_NAME);
    		if(f.exists() == false)
    		{
    			LogUtils.LogE(LOG_TAG, "DeviceInfoHelper readPreAndroidQCacheDeviceInfoFile dat file inexistence");
    			return;
    		}
    		readFile(f);
		} catch (Exception e) {
			LogUtils.LogE(LOG_TAG, "readPreAndroidQCacheDeviceInfoFile Exception : " + e.toString());
		}
    }

	/**
	 * Returns false for a null or missing file. Otherwise it returns whatever readFileByStream
	 * reports, so true means the JSON parsed and the fields were replaced.
	 */
	private boolean readFile(File f)
	{
		LogUtils.LogE(LOG_TAG, "DeviceInfoHelper readFile");
		boolean bResult = false;
		if(f == null || f.exists() == false)
		{
			LogUtils.LogE(LOG_TAG, "DeviceInfoHelper readFile f is inexistence");
			return bResult;
		}
		FileInputStream fis;
		try {
			fis = new FileInputStream(f);
			bResult = readFileByStream(fis);
		} catch (Exception e) {
			LogUtils.LogE(LOG_TAG, "readFile Exception : " + e.toString());
		}

		return bResult;
	}

	/**
	 * Empty content returns false and leaves the fields as they were. Any decode or JSON failure
	 * instead clears all three fields, so a corrupt file also wipes values loaded earlier from
	 * another source.
	 */
	private boolean readFileByStream(FileInputStream fis)
	{
		LogUtils.LogE(LOG_TAG, "DeviceInfoHelper readFileByStream");
		boolean bResult = false;
		try {
			String cContent = readStringByStream(fis);
			if (cContent.isEmpty())
			{
				LogUtils.LogE(LOG_TAG, "readFileByStream content is nullptr");
				return bResult;
			}
			cContent = decryptFile(cContent);
			JSONObject jsonObject = new JSONObject(cContent);
			// uuid and imei are required, and getString throws when either is missing, which lands
			// in the clearing catch below. topip is optional and keeps its current value when
			// absent.
			m_cUUID = jsonObject.getString(DeviceInfoHelper_UUID_KEY);
			m_cIMEI = jsonObject.getString(DeviceInfoHelper_IMEI_KEY);
			if(jsonObject.has(DeviceInfoHelper_TOPIP_KEY))
			{
				m_cTOPIP = jsonObject.getString(DeviceInfoHelper_TOPIP_KEY);
			}

			LogUtils.LogE(LOG_TAG, "readFileByStream "
					+ " success, "
					+ "IMEI : " + m_cIMEI + ", "
					+ "UUID : " + m_cUUID + ","
					+ "TOPIP : " + m_cTOPIP
			);
			bResult = true;
		}catch (Exception e) {
			LogUtils.LogE(LOG_TAG, "readFile FileInputStream Exception : " + e.toString());
			bResult = false;
			m_cUUID = "";
			m_cIMEI = "";
			m_cTOPIP = "";
		}

		return bResult;
	}

	/**
	 * Sizes the buffer from available() and fills it with one read call, then closes the stream.
	 * Bytes are decoded with the default charset, and any error yields "".
	 */
	private  String readStringByStream(FileInputStream fis)
	{
		try{
			int length = fis.available();
			byte[] content = new byte[length];
			LogUtils.LogE(LOG_TAG, "readFileByStream content : " + content.toString());
			fis.read(content);
			fis.close();

			return new String(content);
		}catch (Exception e) {
			LogUtils.LogE(LOG_TAG, "readFile readStringByStream Exception : " + e.toString());
		}
		return "";
	}

	/**
	 * Reverses encryptFile. The API 26+ decoder skips line breaks and does not require '='
	 * padding, so text written below API 26 (wrapped, without padding) still decodes. A decode
	 * error returns "", which makes the JSON parse fail and clears the fields.
	 */
	private String decryptFile(String cSource)
	{
		String cDestination = "";
		if(cSource == null || cSource.isEmpty())
		{
			return cDestination;
		}
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				Base64.Decoder b64Decoder = Base64.getMimeDecoder();
				cDestination = new String(b64Decoder.decode(cSource),"UTF-8");     //API 26
			}else {
				cDestination = new String(android.util.Base64.decode(cSource, android.util.Base64.NO_PADDING), "UTF-8");
			}
		}catch (Exception e)
		{
			LogUtils.LogE(LOG_TAG, "decryptFile Exception : " + e.toString());
		}
		return cDestination;
	}

	/**
	 * Chooses the shared location by API level: a MediaStore Downloads entry from API 29, plain
	 * files below it.
	 */
	private void writeToLocalDeviceInfoFile()
	{
		LogUtils.LogE(LOG_TAG, "DeviceInfoHelper writeToLocalDeviceInfoFile");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			writeToAndroidQLocalDeviceInfoFile();
		}else{
			writeToPreAndroidQLocalDeviceInfoFile();
		}
	}

	private void writeToAndroidQLocalDeviceInfoFile()
	{
		LogUtils.LogE(LOG_TAG,"DeviceInfoHelper writeToAndroidQLocalDeviceInfoFile entry...");
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			return;

		ContentValues contentValues = new ContentValues();
		contentValues.put(MediaStore.Downloads.DISPLAY_NAME,ANDROIDQ_DEVICE_INFO_FILE_NAME);
		contentValues.put(MediaStore.Downloads.MIME_TYPE,"*/*");
		// IS_PENDING 1 keeps the entry hidden from other apps while it is being written; it is
		// cleared to 0 after the write so that the entry becomes visible.
		contentValues.put(MediaStore.Downloads.IS_PENDING,1);
		ContentResolver  resolver = DominoQQ97AppActivity.getContext().getContentResolver();
		Uri uri = MediaStore.Downloads.getContentUri("external_primary");
		//已成功读取上次记录的信息,就不再次写入
		if(m_bIsSuccessedReadAndroidQLocalFile)
		{
			return;
		}


		LogUtils.LogE(LOG_TAG,"DeviceInfoHelper writeToAndroidQLocalDeviceInfoFile delete old file");
		// Deletes every existing Downloads entry with this display name before inserting, so that
		// the reader's query finds the fresh entry rather than a pile of older ones.
		resolver.delete(MediaStore.Downloads.EXTERNAL_CONTENT_URI, MediaStore.Downloads.DISPLAY_NAME+"='"+ ANDROIDQ_DEVICE_INFO_FILE_NAME +"'", null);
		LogUtils.LogE(LOG_TAG,"DeviceInfoHelper writeToAndroidQLocalDeviceInfoFile start, bool : " + (uri == null));

		Uri uri2 = resolver.insert(uri,contentValues);
		try
		{
			ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri2,"w");
			FileOutputStream fileOutputStream = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
			try{
				writeToFileByStream(fileOutputStream);
				fileOutputStream.close();
			}catch (Exception e) {
				LogUtils.LogE(LOG_TAG, "writeToAndroidQLocalDeviceInfoFile FileOutputStream exception : " + e.toString());
			}
			// Reuses the same ContentValues holding only IS_PENDING 0 to publish the finished
			// entry. This runs even when the write inside threw, because that exception is caught
			// above.
			contentValues.clear();
			contentValues.put(MediaStore.Downloads.IS_PENDING,0);
			resolver.update(uri2,contentValues,null,null);
		}
		catch (FileNotFoundException e)
		{
			LogUtils.LogE(LOG_TAG,"writeToAndroidQLocalDeviceInfoFile exception : ");
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes identical JSON to four files: internal files directory, external storage root, a
	 * hidden public directory (the root if it cannot be created), and the public Download
	 * directory (the root if it cannot be created). An external storage that is not writable skips
	 * all four, the internal one included.
	 */
	private void writeToPreAndroidQLocalDeviceInfoFile()
	{
		try
		{
			LogUtils.LogE(LOG_TAG, "writeToPreAndroidQLocalDeviceInfoFile entry...");
			if(!isExternalStorageWritable())
				return;

			File f = new File(Cocos2dxHelper.getActivity().getFilesDir(), ANDROIDQ_DEVICE_INFO_FILE_NAME1);
			File f1 = new File(Environment.getExternalStorageDirectory(), ANDROIDQ_DEVICE_INFO_FILE_NAME1);

			File f2 = new File(Environment.getExternalStoragePublicDirectory(DeviceInfoHelper_DIREENAME).toString());
			File f3 = new File(Environment.getExternalStoragePublicDirectory(Download_DIREENAME).toString());
			boolean bSuccess = true;
			if(f2.exists() == false)
			{
				bSuccess = f2.mkdirs();
				LogUtils.LogE(LOG_TAG, "writeToPreAndroidQLocalDeviceInfoFile make installation Success");
			}

			boolean bDownloadSuccess = true;
			if(f3.exists() == false)
			{
				bDownloadSuccess = f3.mkdirs();
				LogUtils.LogE(LOG_TAG, "writeToPreAndroidQLocalDeviceInfoFile make downloadFile Success");
			}


			File f4 = null;
			if(bSuccess)
			{
				f4 = new File(Environment.getExternalStoragePublicDirectory(DeviceInfoHelper_DIREENAME), ANDROIDQ_DEVICE_INFO_FILE_NAME2);
			}else
			{
				f4 = new File(Environment.getExternalStorageDirectory(), ANDROIDQ_DEVICE_INFO_FILE_NAME2);
			}

			File f5 = null;
			if(bDownloadSuccess)
			{
				f5 = new File(Environment.getExternalStoragePublicDirectory(Download_DIREENAME), ANDROIDQ_DEVICE_INFO_FILE_NAME);
			}else
			{
				f5 = new File(Environment.getExternalStorageDirectory(), ANDROIDQ_DEVICE_INFO_FILE_NAME);
			}


			writeToFile(f);
			writeToFile(f1);
			writeToFile(f4);
			writeToFile(f5);
		}catch (Exception e) {
			LogUtils.LogE(LOG_TAG, "writeToPreAndroidQLocalDeviceInfoFile Exception : " + e.toString());
		}
	}
	
	/**
	 * Creates the file if it is missing and gives up if createNewFile returns false. If
	 * createNewFile throws, it still opens the stream, which creates or truncates the file, so
	 * existing content is always replaced.
	 */
	private void writeToFile(File f)
	{
		if(f == null)
		{
			return;
		}
		try
		{
			try
			{
				LogUtils.LogE(LOG_TAG, "writeToFile entry...");
				if(!f.exists())                                                    // no file then create a new file
				{
					LogUtils.LogE(LOG_TAG, "writeToFile create File");
					if(f.createNewFile() == false)
						return;
				}
			}catch (Exception e) {
				LogUtils.LogE(LOG_TAG, "writeToFile, CreateNewFile Failed Exception : " + e.toString());
			}

			FileOutputStream fileOutputStream = new FileOutputStream(f);
			writeToFileByStream(fileOutputStream);
		} catch (Exception e) {
			LogUtils.LogE(LOG_TAG, "writeToFile Exception : " + e.toString());
		}
	}

	/**
	 * Writes all three fields each time, with empty strings for unknown values. Closing the writer
	 * also closes the stream passed in, so callers need not close it, though the MediaStore path
	 * closes it again.
	 */
	private void writeToFileByStream(FileOutputStream fos)
	{
		LogUtils.LogE(LOG_TAG, "DeviceInfoHelper writeToFileByStream");
		try
		{
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos);
			JSONObject jsonObject = new JSONObject();               // to JSON object
			jsonObject.put(DeviceInfoHelper_UUID_KEY, m_cUUID);
			jsonObject.put(DeviceInfoHelper_IMEI_KEY, m_cIMEI);
			jsonObject.put(DeviceInfoHelper_TOPIP_KEY, m_cTOPIP);
			String jsontext = jsonObject.toString();
			jsontext = encryptFile(jsontext);                          // easy code
			outputStreamWriter.write(jsontext);
			outputStreamWriter.close();
		}catch (Exception e) {
			LogUtils.LogE(LOG_TAG, "writeToFileByStream Exception : " + e.toString());
		}
	}

	/**
	 * Example: the text "{}" becomes "e30=" on API 26 and up, and "e30" below it, because
	 * NO_PADDING drops the '='. Below API 26, longer text is also split into lines, since NO_WRAP
	 * is not set.
	 */
	private String encryptFile(String cSource)
	{
		String cDestination = "";
		if(cSource == null || cSource.isEmpty())
		{
			return cDestination;
		}

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				cDestination = Base64.getEncoder().encodeToString(cSource.getBytes("UTF-8"));     //API 26
			}else {
				cDestination = android.util.Base64.encodeToString(cSource.getBytes("UTF-8"), android.util.Base64.NO_PADDING);
			}
		}catch (Exception e) {
			LogUtils.LogE(LOG_TAG, "encryptFile Exception : " + e.toString());
		}

		return cDestination;
	}
    
    //旧版本Android系统   需要检测三处位置 是否存在 文件
    private void checkOldLocalDeviceInfoFile()
    {
		// Checks three places in order and stops at the first file that exists: internal files
		// directory, external root, then the hidden public directory (or root). A hit sets only
		// the UUID and leaves the IMEI for init to generate. As a side effect, the public
		// directory is created if it is missing.
		if( !isExternalStorageReadable() )
			return;

		LogUtils.LogE(LOG_TAG,"checkOldLocalDeviceInfoFile start");
		File installation1 = new File(Cocos2dxHelper.getActivity().getFilesDir(),PRE_DEVICE_INFO_FILE_NAME1);
		if (readOldFile(installation1)){
			LogUtils.LogE(LOG_TAG,"checkOldLocalDeviceInfoFile installation1 success");
			return;
		}

		File installation2 = new File(Environment.getExternalStorageDirectory(),PRE_DEVICE_INFO_FILE_NAME1);
		if (readOldFile(installation2)){
			LogUtils.LogE(LOG_TAG,"checkOldLocalDeviceInfoFile installation2 success");
			return;
		}

		File f = new File(Environment.getExternalStoragePublicDirectory(DeviceInfoHelper_DIREENAME).toString());
		boolean bSuccess = true;

		if(f.exists() == false)
		{
			bSuccess = f.mkdirs();
		}

		File f2;
		if(bSuccess)
			f2 = new File(Environment.getExternalStoragePublicDirectory(DeviceInfoHelper_DIREENAME), PRE_DEVICE_INFO_FILE_NAME2);
		else
			f2 = new File(Environment.getExternalStorageDirectory(), PRE_DEVICE_INFO_FILE_NAME2);

		readOldFile(f2);

		LogUtils.LogE(LOG_TAG,"checkOldLocalDeviceInfoFile installation3 success");
    }

	//读取老版本接口
	private boolean readOldFile(File mFile)
	{
		// Takes the whole file text as the UUID, without trimming or decoding. An existing empty
		// file returns true with an empty UUID, and init then generates a new one. Only
		// IOException is caught; other exceptions reach the getter's catch.
		try
		{
			if(mFile.exists() == false)
			{
				return false;
			}

			RandomAccessFile mRandomFile = new RandomAccessFile(mFile,"r");
			byte[] bytes = new byte[(int) mRandomFile.length()];
			LogUtils.LogE(LOG_TAG, "checkOldLocalDeviceInfoFile File : " + bytes.toString());
			mRandomFile.readFully(bytes);
			mRandomFile.close();
			String theid = new String(bytes);
			m_cUUID = theid;
			return true;
		}
		catch(IOException e)
		{
			LogUtils.LogE(LOG_TAG, "readInstallationFile err " + e.toString());
		}
		return false;
	}

	//新版本接口 即 AndroidQ存取方式 从 Download目录读取
	private void checkAndroidQLocalDeviceInfoFile() {
		// Reads the shared copy. When both IMEI and UUID come back, they are copied into the API
		// 29 cache, so the next init can stop at the cache.
		try {
			LogUtils.LogE(LOG_TAG, "checkAndroidQLocalDeviceInfoFile entry...");
			readLocalDeviceInfoFile();
			if(!(m_cIMEI.isEmpty() || m_cUUID.isEmpty()))
			{
				writeToAndroidQCacheDeviceInfoFile();
			}
		} catch (Exception e) {
			LogUtils.LogE(LOG_TAG, "checkAndroidQLocalDeviceInfoFile Exception : " + e.toString());
		}
	}

	//读取 本地deviceinfo 文件
	private void readLocalDeviceInfoFile()
	{
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				LogUtils.LogE(LOG_TAG, "readLocalDeviceInfoFile AndroidQ");
				readAndroidQLocalDeviceInfoFile();
			}else{
				readPreAndroidQLocalDeviceInfoFile();
			}
		} catch (Exception e) {
			LogUtils.LogE(LOG_TAG, "readLocalDeviceInfoFile Exception : " + e.toString());
		}
	}

	/**
	 * Queries Downloads for entries with the fixed display name and opens each by its _ID URI. It
	 * stops at the first one that parses, setting the read-success flag, or after ten tries. For
	 * example, with 12 matching rows that all fail, it stops after the 10th with the flag false
	 * and the fields cleared by the last failed parse.
	 */
	private void readAndroidQLocalDeviceInfoFile()
	{
		LogUtils.LogE(LOG_TAG,"readAndroidQLocalDeviceInfoFile entry...");
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			return;//兼容
		LogUtils.LogE(LOG_TAG, "readAndroidQLocalDeviceInfoFile AndroidQ");
		Uri uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
		String[] projection = new String[]{
			MediaStore.Downloads.DISPLAY_NAME,
			MediaStore.Downloads._ID
		};
		LogUtils.LogE(LOG_TAG, "readAndroidQLocalDeviceInfoFile Uri success");
		ContentResolver contentResolver = DominoQQ97AppActivity.getContext().getContentResolver();
		LogUtils.LogE(LOG_TAG, "readAndroidQLocalDeviceInfoFile ContentResolver success");

		String selection = MediaStore.Downloads.DISPLAY_NAME+"='"+ ANDROIDQ_DEVICE_INFO_FILE_NAME +"'";

		LogUtils.LogE(LOG_TAG, "readAndroidQLocalDeviceInfoFile init selection");

		Cursor cursor = contentResolver.query(
			uri,
			projection,
			selection,
			null,
			null
		);

		LogUtils.LogE(LOG_TAG,"readAndroidQLocalDeviceInfoFile Cursor selection + " + cursor.toString());

		if(cursor != null)
		{
			LogUtils.LogE(LOG_TAG,"readAndroidQLocalDeviceInfoFile Cursor != nullptr, Count : " + cursor.getCount());
			if(cursor.moveToFirst())
			{
				int readTimes = 0;
				boolean bIsReadSuccess = false;
				do
				{
					int fileIdIndex = cursor.getColumnIndex(MediaStore.Downloads._ID);
					LogUtils.LogE(LOG_TAG,"readAndroidQLocalDeviceInfoFile fileIdIndex : " + fileIdIndex);
					String idStr = String.valueOf(cursor.getInt(fileIdIndex));
					String thumbPath = MediaStore.Downloads.EXTERNAL_CONTENT_URI.buildUpon().appendPath(idStr).build().toString();
					LogUtils.LogE(LOG_TAG,"readAndroidQLocalDeviceInfoFile thumbPath : " + thumbPath);
					Uri thumbUri = Uri.parse(thumbPath);
					try{
						LogUtils.LogE(LOG_TAG,"readAndroidQLocalDeviceInfoFile uri : " + thumbUri);
						// Only FileNotFoundException is caught per row; other exceptions leave the
						// loop and are caught in readLocalDeviceInfoFile.
						ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(thumbUri,"r",null);
						LogUtils.LogE(LOG_TAG,"readAndroidQLocalDeviceInfoFile ParcelFileDescriptor success");
						FileInputStream fis = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
						bIsReadSuccess = readFileByStream(fis);
					}catch (FileNotFoundException e)
					{
						LogUtils.LogE(LOG_TAG, "readAndroidQLocalDeviceInfoFile FileInputStream exception : " + e.toString());
					}
					++readTimes;
					if(bIsReadSuccess)
					{
						LogUtils.LogE(LOG_TAG,"readAndroidQLocalDeviceInfoFile success");
						m_bIsSuccessedReadAndroidQLocalFile = true;
						break;
					}

					// 最多尝试读取10个文件
					if(readTimes >= 10)
					{
						m_bIsSuccessedReadAndroidQLocalFile = false;
						break;
					}
				}while (cursor.moveToNext());
			}
			cursor.close();
		}
	}

	/**
	 * Tries four files in order: internal files directory, external root, the hidden public
	 * directory, then the public Download directory. A hit in any of the first three rewrites all
	 * copies through writeToLocalDeviceInfoFile, which refreshes any copy that is stale or
	 * missing. A hit in the Download copy does not trigger that rewrite.
	 */
	private void readPreAndroidQLocalDeviceInfoFile()
	{
		LogUtils.LogE(LOG_TAG, "DeviceInfoHelper readPreAndroidQLocalDeviceInfoFile");

		if( !isExternalStorageReadable() )
			return;

		LogUtils.LogE(LOG_TAG,"readPreAndroidQLocalDeviceInfoFile start installation1");
		File installation1 = new File(Cocos2dxHelper.getActivity().getFilesDir(),ANDROIDQ_DEVICE_INFO_FILE_NAME1);
		if (readFile(installation1)){
			writeToLocalDeviceInfoFile();
			return;
		}

		LogUtils.LogE(LOG_TAG,"readPreAndroidQLocalDeviceInfoFile start installation2");
		File installation2 = new File(Environment.getExternalStorageDirectory(),ANDROIDQ_DEVICE_INFO_FILE_NAME1);
		if (readFile(installation2)){
			writeToLocalDeviceInfoFile();
			return;
		}

		File f = new File(Environment.getExternalStoragePublicDirectory(DeviceInfoHelper_DIREENAME).toString());
		boolean bSuccess = true;
		if(f.exists() == false)
		{
			bSuccess = f.mkdirs();
		}

		File f2 = null;
		if(bSuccess)
			f2 = new File(Environment.getExternalStoragePublicDirectory(DeviceInfoHelper_DIREENAME), ANDROIDQ_DEVICE_INFO_FILE_NAME2);
		else
			f2 = new File(Environment.getExternalStorageDirectory(),ANDROIDQ_DEVICE_INFO_FILE_NAME2);

		LogUtils.LogE(LOG_TAG,"readPreAndroidQLocalDeviceInfoFile start installation3");
		if(readFile(f2))
		{
			writeToLocalDeviceInfoFile();
			return;
		}

		File f3 = new File(Environment.getExternalStoragePublicDirectory(Download_DIREENAME).toString());
		bSuccess = true;
		if(f3.exists() == false)
		{
			// Uses mkdir here, so a missing parent directory makes it fail and the file is looked
			// up in the external root instead.
			bSuccess = f3.mkdir();
		}
		File f4 = null;
		if(bSuccess)
			f4 = new File(Environment.getExternalStoragePublicDirectory(Download_DIREENAME), ANDROIDQ_DEVICE_INFO_FILE_NAME);
		else
			f4 = new File(Environment.getExternalStorageDirectory(),ANDROIDQ_DEVICE_INFO_FILE_NAME);

		readFile(f4);
	}

	/**
	 * Does nothing below API 29. From API 29, writes the same JSON to the app-specific Downloads
	 * file that readAndroidQCacheDeviceInfoFile reads.
	 */
	private void writeToAndroidQCacheDeviceInfoFile() {
		try {
			LogUtils.LogE(LOG_TAG, "writeToAndroidQCacheDeviceInfoFile entry...");
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
				return;

			LogUtils.LogE(LOG_TAG, "writeToAndroidQCacheDeviceInfoFile start");
			File file = new File(Cocos2dxHelper.getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), ANDROIDQ_DEVICE_INFO_FILE_NAME);
			writeToFile(file);
		} catch (Exception e) {
			LogUtils.LogE(LOG_TAG, "writeToAndroidQCacheDeviceInfoFile Exception : " + e.toString());
		}
	}
	
    /**
     * Random UUID in its 36-character text form; "" only if generation throws.
     */
    private String genUUID() {
    	String cResult = "";
		try {
			cResult = UUID.randomUUID().toString();
		}catch (Exception e) {
			LogUtils.LogE(LOG_TAG, "genUUID Exception : " + e.toString());
		}
        
        return cResult;
    }

    /**
     * From API 29 the result is always random: "a", 14 digits, then i. Below API 29 it asks the
     * telephony service for the device ID. A thrown exception, or a null or empty answer, falls
     * back to "a" plus 14 digits, without the i suffix.
     */
    public String genIMEI(int i) {
		String cResult = "";
		try {
			LogUtils.LogE(LOG_TAG, "DeviceInfoHelper genIMEI, " + Build.VERSION.SDK_INT);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				cResult = "a" + makeIMEINum() + i;
			}else {
				TelephonyManager telephonyManager = (TelephonyManager) Cocos2dxHelper.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
				cResult = telephonyManager.getDeviceId(); //对手机的IMEI进行赋值
			}

			LogUtils.LogE(LOG_TAG, "DeviceInfoHelper genIMEI success, Imei : " + cResult);
		}catch (Exception e) {
			LogUtils.LogE(LOG_TAG, "DeviceInfoHelper genIMEI androidQ");
			cResult = "a" + makeIMEINum();
		}

		if( cResult == null || cResult.isEmpty() )
		{
			LogUtils.LogE(LOG_TAG, "DeviceInfoHelper genIMEI failed, make a random imei");
			cResult = "a" + makeIMEINum();
		}

		return cResult;
    }

	/**
	 * Builds 13 random digits: a 7-digit part from 1000000 to 9999999, then a 6-digit part from
	 * 100000 to 999999. It then appends one check digit, for 14 digits in total.
	 */
	public String makeIMEINum()
	{
		String cResult = "";
		cResult += (new Random().nextInt(9000000) + 1000000);
		cResult += (new Random().nextInt(900000) + 100000);
		// 1.将偶数位数字分别乘以2，分别计算个位数和十位数之和
		// 2.将奇数位数字相加，再加上上一步算得的值
		// 3.如果得出的数个位是0则校验位为0，否则为10减去个位数
		int nS1 = 0;
		int nS2 = 0;
		// Digits at even indices are added as they are. Digits at odd indices are doubled, and the
		// tens and units of each product are added. Example: "1234567123456" gives an even-index
		// sum of 28 and an odd-index sum of 24, a total of 52, so the check digit is 10 - 2 = 8
		// and the result is "12345671234568".
		char[] caryNumInfo = cResult.toCharArray();
		for (int i = 0; i < caryNumInfo.length; i++)
		{
			int nTemp = Integer.parseInt("" + caryNumInfo[i]);
			if (i % 2 == 0)
			{
				// 奇数位
				nS1 += nTemp;
			} else
			{
				// 偶数位
				int nTemp2 = (nTemp * 2);
				nS2 += (nTemp2 / 10);
				nS2 += (nTemp2 % 10);
			}
		}
		//加在一起
		int nTemp = nS1 + nS2;
		int nLenNum = nTemp % 10;
		// A total ending in 0 gives check digit 0, not 10, so the appended value is always a
		// single digit.
		int i = nLenNum == 0 ? 0 : 10 - nLenNum;
		cResult += i;

		return cResult;
	}

	/**
	 * True for mounted and read-only mounted storage, since the readers only need to read; any
	 * exception reads as false.
	 */
	public static boolean isExternalStorageReadable() {
		boolean bResult = false;
		try
		{
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state) ||
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				bResult = true;
			}
		}catch (Exception e) {
			LogUtils.LogE(LOG_TAG, "isExternalStorageReadable Exception : " + e.toString());
		}
		return bResult;
	}

	/**
	 * Requires read-write mounted storage; read-only storage returns false, and
	 * writeToPreAndroidQLocalDeviceInfoFile then writes nothing.
	 */
	public static boolean isExternalStorageWritable() {
		boolean bResult = false;
		try
		{
			String state = Environment.getExternalStorageState();
			bResult = Environment.MEDIA_MOUNTED.equals(state);
		}catch (Exception e) {
			LogUtils.LogE(LOG_TAG, "isExternalStorageWritable Exception : " + e.toString());
		}
		return bResult;
	}
}
