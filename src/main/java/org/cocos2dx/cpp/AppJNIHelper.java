/*
 * Static entry points that the native game layer calls for Android services: device identity
 * strings, storage and network checks, clipboard, a background ping loop, local notifications,
 * analytics events, sharing, rewarded video, APK install and picture-in-picture. Identity values
 * come from build properties, telephony, Wi-Fi, files and helper singletons, and are joined into
 * "&key:value" strings. Results that arrive later, such as ping statistics, the advertising ID and
 * short links, are pushed back through the native methods instead of being returned. The
 * picture-in-picture methods need init to have run first, because its lifecycle callbacks fill the
 * weak activity references and the strong activity list that those methods read.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Rational;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bellelin.poker.R;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnSuccessListener;
import com.topfun.tool.LocalNotification;
import com.topfun.tool.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.plugin.PluginWrapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppJNIHelper {
    private static String LOG_TAG = "AppJNIHelper";
    /**
     * Cached install ID. getDeviceInfo runs its file logic only while this is null and sets it to
     * a non-null helper value at the end, so the file logic runs once per process unless an early
     * return leaves it null.
     */
    private static String sID = null;
    /**
     * Name of the third ID copy, kept in the public directory or in the external storage root.
     */
    private static final String FILENAME2 = ".topacount.dat";
    /**
     * Name shared by the internal-files copy and the external-root copy of the ID.
     */
    private static final String FILENAME = ".domi_account_install.dat";
    private static final String DIREENAME = ".com.domino.game";

    //ping日志打印使用
    private static boolean needPing = true;


    /**
     * Returns "" unless the primary IMEI passes check. Otherwise it returns model and release,
     * both slot IMEIs when both are known, the Wi-Fi MAC and then the IMEI, for example
     * "model:M&version_release:13&mac:&imei:123456789012345". Any exception also yields "".
     */
    public static String getIMEI() {
        String sIMEI = "";
        try {
            LogUtils.LogD(LOG_TAG, "getIMEI entry...");
            sIMEI = DeviceInfoHelper.getInstance().getIMEI();
            boolean bret = false;
            if (!TextUtils.isEmpty(sIMEI)) {
                // The isEmpty test before this call keeps a null from the helper away from check.
                bret = check(sIMEI);
            }

            String infos = "model:" + Build.MODEL + "&version_release:" + Build.VERSION.RELEASE;

            //双卡Imei
            String[] imei = getimei();
            // Slot IMEIs are added only as a pair; if either slot is null, both are left out.
            if (imei[0] != null && imei[1] != null) {
                infos = infos + "&imei1:" + imei[0] + "&imei2:" + imei[1];
            }

            //Mac地址
            infos += "&mac:" + getWifiMac();

            if (bret) {
                return infos + "&imei:" + sIMEI;
            }
            return "";
        } catch (Exception e) {
            LogUtils.LogD(LOG_TAG, e.toString());
            return "";
        }

    }

    /**
     * Always returns "". Its only effect is to open this app's system details page when any
     * checked permission is missing, so the user can grant it by hand. Below Android 6 runtime
     * permissions do not exist and nothing is opened.
     */
    public static String getIMEIPermisson() {
        boolean requestPermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(),
                    android.Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                LogUtils.LogD(LOG_TAG, "getIMEIPermisson: READ_PHONE_STATE");
                requestPermission = true;
            }

            // Storage permissions are checked only below Android 13; from 13 on, only phone state
            // counts.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(),
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    LogUtils.LogD(LOG_TAG, "getIMEIPermisson: WRITE_EXTERNAL_STORAGE");
                    requestPermission = true;
                }

                if (ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(),
                        android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    LogUtils.LogD(LOG_TAG, "getIMEIPermisson: READ_EXTERNAL_STORAGE");
                    requestPermission = true;
                }
            }
        } else {
            LogUtils.LogD(LOG_TAG, "getIMEIPermisson: TRUE!!!");
            requestPermission = false;
        }

        if (requestPermission) {

            LogUtils.LogD(LOG_TAG, "getIMEIPermisson: showApplicationSetting");
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", Cocos2dxHelper.getActivity().getPackageName(), null);
            intent.setData(uri);
            Cocos2dxHelper.getActivity().startActivity(intent);
        }
        return "";
    }

    /**
     * Rejects empty strings and the all-zero 14- and 15-character values. Callers must not pass
     * null, because isEmpty would then throw NullPointerException.
     */
    public static boolean check(String s) {
        return !s.isEmpty() && !s.equals("000000000000000") && !s.equals("00000000000000");
    }

    /**
     * Keeps a 36-character install ID in up to three files so that one surviving copy can restore
     * the others, then builds the device string. Before permission handling is finished it returns
     * "" and leaves sID null so a later call tries again. The returned string always uses
     * DeviceInfoHelper's UUID, not the file value.
     */
    public static String getDeviceInfo() {
        if (sID == null) {
            try {
                //权限请求尚未完成
                if (!DeviceInfoHelper.getInstance().isRequestPermissionFinished()) {
                    // The empty return skips the whole device string, not just the uuid part.
                    return "";
                }

                //存储空间在系统装删时会清空
                File installation1 =
                        new File(Cocos2dxHelper.getActivity().getFilesDir(), FILENAME);
                // The internal-files copy is removed when the app is uninstalled; the external
                // copies are outside the app's private directory.
                LogUtils.LogD(LOG_TAG, "getUuid installation3 isExternalStorageReadable = " + isExternalStorageReadable() + " isExternalStorageWritable = " + isExternalStorageWritable());
                // Both checks must pass; a read-only mount counts as readable but not writable, so
                // then only the internal copy is used.
                if (isExternalStorageReadable() && isExternalStorageWritable()) {
                    //存储空间在系统装删时不会清空
                    File installation2 = new File(Environment.getExternalStorageDirectory(), FILENAME);

                    // The public directory is created if needed; when mkdirs fails, the third copy
                    // falls back to the external storage root with FILENAME2.
                    File installation3 = new File(Environment.getExternalStoragePublicDirectory(DIREENAME).toString());
                    LogUtils.LogD(LOG_TAG, "getUuid installation : " + installation3.getPath());
                    boolean isDirOk = true;
                    if (!installation3.exists()) {
                        LogUtils.LogD(LOG_TAG, "getUuid installation3 has not file");
                        isDirOk = installation3.mkdirs();

                        LogUtils.LogD(LOG_TAG, "getUuid installation3 create " + isDirOk);
                    }

                    if (isDirOk) {
                        installation3 =
                                new File(Environment.getExternalStoragePublicDirectory(DIREENAME), FILENAME2);

                    } else {
                        installation3 = new File(Environment.getExternalStorageDirectory(), FILENAME2);

                    }

                    LogUtils.LogD(LOG_TAG, "getUuid installation1 : " + installation1.getPath());
                    LogUtils.LogD(LOG_TAG, "getUuid installation2 : " + installation2.getPath());
                    LogUtils.LogD(LOG_TAG, "getUuid installation3 : " + installation3.getPath());


                    // No copy at all: writing "" to the first file makes writeInstallationFile
                    // generate a random UUID, reading it back yields that value, and the other two
                    // files receive the same text.
                    if (!installation1.exists() && !installation2.exists() && !installation3.exists()) {
                        LogUtils.LogD(LOG_TAG, "all empty");
                        sID = null;
                        writeInstallationFile(installation1, "");
                        sID = readInstallationFile(installation1);
                        writeInstallationFile(installation2, sID);
                        writeInstallationFile(installation3, sID);
                    } else {
                        LogUtils.LogD(LOG_TAG, "getUuid has one not empty");
                        String fileContent = "";
                        boolean hasCorrectData = false;
                        sID = null;
                        // Copies are tried in the order third, second, first. The first one
                        // holding exactly 36 characters, the length of UUID.toString(), wins and
                        // is written to the other two.
                        if (installation3.exists()) {
                            fileContent = readInstallationFile(installation3);
                            LogUtils.LogD(LOG_TAG, "installation3 fileContent = " + fileContent + " fileContent lenght = " + fileContent.length());
                            if (!fileContent.isEmpty() && fileContent.length() == 36) {
                                hasCorrectData = true;
                                writeInstallationFile(installation2, fileContent);
                                writeInstallationFile(installation1, fileContent);
                            }
                        }
                        if (!hasCorrectData && installation2.exists()) {
                            fileContent = readInstallationFile(installation2);
                            LogUtils.LogD(LOG_TAG, "installation2 fileContent = " + fileContent + " fileContent lenght = " + fileContent.length());
                            if (!fileContent.isEmpty() && fileContent.length() == 36) {
                                hasCorrectData = true;
                                writeInstallationFile(installation3, fileContent);
                                writeInstallationFile(installation1, fileContent);
                            }
                        }
                        if (!hasCorrectData && installation1.exists()) {
                            fileContent = readInstallationFile(installation1);
                            LogUtils.LogD(LOG_TAG, "installation1 fileContent = " + fileContent + " fileContent lenght = " + fileContent.length());
                            if (!fileContent.isEmpty() && fileContent.length() == 36) {
                                hasCorrectData = true;
                                writeInstallationFile(installation2, fileContent);
                                writeInstallationFile(installation3, fileContent);
                            }
                        }
                        // 没有读到有效内容时，重新生成guid并写入全部文件
                        if (hasCorrectData && !fileContent.isEmpty()) {
                            LogUtils.LogD(LOG_TAG, "hasCorrectData is true");
                            sID = fileContent;
                        } else {
                            LogUtils.LogD(LOG_TAG, "hasCorrectData is false");
                            writeInstallationFile(installation1, "");
                            sID = readInstallationFile(installation1);
                            writeInstallationFile(installation2, sID);
                            writeInstallationFile(installation3, sID);
                        }
                    }
                } else {


                    // External storage is unavailable, so only the internal copy is created, read
                    // and validated; it is regenerated when its length is not 36.
                    if (!installation1.exists()) {
                        writeInstallationFile(installation1, "");
                    }
                    sID = readInstallationFile(installation1);
                    LogUtils.LogD(LOG_TAG, "getUuid  sID1 : " + sID);
                    if (sID.isEmpty() || sID.length() != 36) {
                        writeInstallationFile(installation1, "");
                        sID = readInstallationFile(installation1);
                    }

                }
            } catch (Exception e) {
                // An exception leaves sID in whatever state it reached, possibly null, and the
                // method still builds the device string below.
                LogUtils.LogD(LOG_TAG, "getUuid  Exception : " + e.toString());
            }
        }
        LogUtils.LogD(LOG_TAG, "getUuid  sID length : " + (sID == null ? 0 : sID.length()) + "sid = " + sID);
        // sID is overwritten here with the helper's UUID, so the next call sees a non-null sID and
        // skips the file logic.
        sID = DeviceInfoHelper.getInstance().getUUID();
        // Output shape:
        // "&uuid:U&cpu:C&android_id:A&imsi:I&SimSerialNumber:S&SerialNumber:N&topip:P". Any part
        // may be empty, "0" or "null" depending on the getter.
        String outInfo = "&uuid:" + sID;
        outInfo += "&cpu:" + getCpu();
        outInfo += "&android_id:" + getAndroidID();
        outInfo += "&imsi:" + getIMSI();
        outInfo += "&SimSerialNumber:" + getSimSerialNumber();
        outInfo += "&SerialNumber:" + getSerialNumber();
        outInfo += "&topip:" + DeviceInfoHelper.getInstance().getTOPIP();
        LogUtils.LogD(LOG_TAG, "getDeviceInfo  outInfo : " + outInfo);
        return outInfo;
    }

    /**
     * Reads the whole file as one string in the platform default charset; any IOException,
     * including a missing file, returns "". The length is cast to int, so the file is assumed to
     * be small.
     */
    private static String readInstallationFile(File installation) {
        try {
            RandomAccessFile f = new RandomAccessFile(installation, "r");
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            f.close();
            return new String(bytes);
        } catch (IOException e) {
            LogUtils.LogD(LOG_TAG, "readInstallationFile err " + e.toString());
        }
        return "";
    }

    /**
     * Overwrites the file. An empty uuid argument means a fresh random UUID is written. Errors are
     * only logged, so the file can remain missing or truncated, and the caller finds that out when
     * it reads the file back.
     */
    private static void writeInstallationFile(File installation, String uuid) {
        try {
            FileOutputStream out = new FileOutputStream(installation);

            if (uuid.isEmpty()) {
                LogUtils.LogD(LOG_TAG, "writeInstallationFile random uuid");
                uuid = UUID.randomUUID().toString();
                out.write(uuid.getBytes());
            } else {
                out.write(uuid.getBytes());
            }
            out.close();
        } catch (IOException e) {
            LogUtils.LogD(LOG_TAG, "writeInstallationFile err " + e.toString());
        }
    }

    /**
     * Writable means fully mounted; MEDIA_MOUNTED_READ_ONLY counts as not writable.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is available to at least read */
    public static boolean isExternalStorageReadable() {
        // Readable when mounted read-write or read-only.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Returns "" if the settings lookup throws; otherwise it returns whatever the provider gives,
     * which can be null.
     */
    private static String getAndroidID() {
        String uuid = "";
        try {
            uuid = Settings.Secure.getString(Cocos2dxHelper.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            LogUtils.LogE(LOG_TAG, "getAndroidID " + e.toString());
            e.printStackTrace();
        }
        return uuid;
    }

    /**
     * 获取SIM卡的序列号-SimSerialNumber
     */
    public static String getSimSerialNumber() {
        String simSerialNumber = "";
        try {
            // From Android 10 on, the lookup is skipped and "" is returned. Below that, a missing
            // READ_PHONE_STATE gives "0", and an exception gives "" or the value read so far.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                TelephonyManager telephonyManager = (TelephonyManager) Cocos2dxHelper.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                // 检查权限
                if (ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(), android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return "0";
                }
                simSerialNumber = telephonyManager.getSimSerialNumber();
            }
        } catch (Exception e) {
            LogUtils.LogD(LOG_TAG, "getSimSerialNumber Exception : " + e.toString());
        }
        return simSerialNumber;
    }


    /**
     * 获取设备硬件序列号（Serial）
     */
    public static String getSerialNumber() {
        // Returned as the platform reports it, with no permission check or fallback.
        return Build.SERIAL;
    }

    /**
     * Returns the text after the first colon and its following whitespace on the first line of
     * /proc/cpuinfo. For example, "Processor\t: ARMv7 rev 1" gives "ARMv7 rev 1". Only I/O
     * failures return null.
     */
    private static String getCpu() {
        String cpuInfoPath = "/proc/cpuinfo";
        String firstLine = "";
        String[] cpuInfo = {"", ""};  //1-cpu型号  //2-cpu频率
        String[] nameAndValue;
        FileReader fr = null;
        BufferedReader reader = null;
        try {
            fr = new FileReader(cpuInfoPath);
            reader = new BufferedReader(fr);
            firstLine = reader.readLine();
            // The limit of 2 keeps any later colons inside the value part.
            nameAndValue = firstLine.split(":\\s+", 2);
            cpuInfo[0] = nameAndValue[1];
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                fr.close();
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return cpuInfo[0];
    }

    /**
     * Same guards as getSimSerialNumber: "0" without READ_PHONE_STATE, "" on Android 10 and later
     * or after an exception. Otherwise it returns the subscriber ID.
     */
    private static String getIMSI() {
        String simSerialNumber = "";
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                TelephonyManager telephonyManager = (TelephonyManager) Cocos2dxHelper.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                // 检查权限
                if (ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(), android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return "0";
                }
                simSerialNumber = telephonyManager.getSubscriberId();
            }
        } catch (Exception e) {
            LogUtils.LogD(LOG_TAG, "getSimSerialNumber Exception : " + e.toString());
        }
        return simSerialNumber;
    }

    /**
     * 获取wifi的mac地址
     * 仅仅在原生android平台有效
     */
    private static String getWifiMac() {
        // Returns the MAC with colons removed, for example "aa:bb:cc:dd:ee:ff" becomes
        // "aabbccddeeff". It returns "" on Android 10 and later, when READ_PHONE_STATE is missing,
        // or when no Wi-Fi info is available.
        String macSerial = "";
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                //查看权限是否允许
                if (ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(), android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return "";
                }
                WifiManager wifiManager = (WifiManager) Cocos2dxHelper.getActivity().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null && wifiInfo.getMacAddress() != null) {
                        macSerial = wifiInfo.getMacAddress().replaceAll(":", "");
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return macSerial;
    }

    /**
     * Tries the named browser component first, and falls back to an implicit VIEW intent when that
     * component is missing. If no app can view the URL, the second startActivity throws
     * ActivityNotFoundException to the caller.
     */
    public static void openURL(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        i.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
        try {
            DominoQQ97AppActivity.getContext().startActivity(i);
        } catch (ActivityNotFoundException e) {
            // Most devices have no stock browser; any app that views the URL opens it then.
            i.setComponent(null);
            DominoQQ97AppActivity.getContext().startActivity(i);
        }
    }

    public static boolean isNetworkReachable() {
        // Both network queries delegate to the NetWorkHelper singleton.
        return NetWorkHelper.getInstance().isNetworkReachable();
    }

    /**
     * Compares bytes free on the data partition with needSize; an equal amount counts as enough.
     */
    public static boolean checkEnoughSpace(long needSize) {
        long size = getAvailableInternalMemorySize();
        if (size >= needSize) {
            return true;
        }
        return false;
    }

    // 获取在手机存储上可以获取到
    public static long getAvailableInternalMemorySize() {
        // Measures the partition that holds app data, not external storage.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        LogUtils.LogD(LOG_TAG, "getAvailableInternalMemorySize blockSize : " + blockSize);
        long availableBlocks = stat.getAvailableBlocks();
        LogUtils.LogD(LOG_TAG, "getAvailableInternalMemorySize availableBlocks : " + availableBlocks);
        // Both factors are long, so large sizes do not overflow; for example 1,000,000 free blocks
        // × 4096 bytes = 4,096,000,000 bytes.
        long totalSize = availableBlocks * blockSize;
        LogUtils.LogD(LOG_TAG, "getAvailableInternalMemorySize totalSize : " + totalSize);
        return totalSize;
    } // of [getAvailableInternalMemorySize]

    /**
     * Returns at once and does the copy later on the main thread, so the caller cannot tell
     * whether it worked; every failure is swallowed. "mytext" is only the clip label.
     */
    public static void copyStrToClip(final String copyStr) {
        try {
            PluginWrapper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 得到剪贴板管理器
                        ClipboardManager cmb = (ClipboardManager) Cocos2dxHelper.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setPrimaryClip(ClipData.newPlainText("mytext", copyStr));
                    } catch (Exception e) {

                    }
                }
            });
        } catch (Exception e) {

        }
    }

    public static int getNetworkType() {
        return NetWorkHelper.getInstance().getNetworkType();
    }

    public static void stopStatPing() {
        // Lets a running ping loop finish its current iteration and its 60-second sleep, then
        // exit.
        needPing = false;
    }

    /**
     * Starts a new background thread on every call. After a 5-second delay it repeats, while
     * needPing is true, a 3-packet ping with a 3-second deadline, reports the summary through
     * nativeReportPingVal, and sleeps 60 seconds. An interrupt during any sleep ends the thread.
     */
    public static void getAveragePing(String pingServer) {
        try {
            final String pingUrl = pingServer;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }

                    while (needPing) {
                        try {
                            int read = 0;

                            String line = "";
                            StringBuffer sbuffer = new StringBuffer();

                            ProcessBuilder processBuilder = new ProcessBuilder();
                            Process proc = processBuilder
                                    .command("/system/bin/ping", "-w", "3", "-c", "3", pingUrl)
                                    .redirectErrorStream(true).start();
                            BufferedReader in = new BufferedReader(new InputStreamReader(
                                    proc.getInputStream()));
                            // readLine drops line breaks, so the output lines are joined with
                            // nothing between them.
                            while ((line = in.readLine()) != null) {
                                sbuffer.append(line);
                                read++;
                            }
                            in.close();
                            if (read > 0) {
                                String out = sbuffer.toString();
                                String outkey = "statistics";
                                int restartIndex = out.lastIndexOf(outkey);
                                // Only the text after the last "statistics" is sent. For example
                                // "...--- h ping statistics ---3 packets transmitted, 3 received"
                                // becomes "---3 packets transmitted, 3 received" after trim.
                                // Output without the key, or with it at index 0, is not reported.
                                if (restartIndex > 0) {
                                    out = out.substring(restartIndex + outkey.length());

                                    out = out.trim();
                                    nativeReportPingVal(pingUrl, out);
                                }
                            }
                            // Reached only when reading finished without an IOException; the catch
                            // below skips this destroy.
                            proc.destroy();

                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        try {
                            Thread.sleep(60 * 1000);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }

                }
            }).start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns two slot IMEIs, either of which may be null. From Android 10 on, both come from the
     * helper. Below that, five reflective strategies are tried in order, and the first one that
     * fills both slots wins. If none does, two nulls are returned, and any exception is swallowed.
     */
    public static String[] getimei() {
        String[] imeis = new String[2];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //android10以后只能取自己的IMEI了
            imeis[0] = DeviceInfoHelper.getInstance().genIMEI(0);
            imeis[1] = DeviceInfoHelper.getInstance().genIMEI(1);
            return imeis;
        } else {
            try {
                String[] get_imei = null;
                // The assignment inside the condition keeps each strategy's result for the return
                // in the same branch.
                if ((get_imei = getImeisunsang())[0] != null && get_imei[1] != null) {
                    return get_imei;
                } else if ((get_imei = IMEI_initQualcommDoubleSim())[0] != null
                        && get_imei[1] != null) {
                    return get_imei;
                } else if ((get_imei = IMEI_initMtkSecondDoubleSim())[0] != null
                        && get_imei[1] != null) {
                    return get_imei;
                } else if ((get_imei = IMEI_initMtkDoubleSim())[0] != null
                        && get_imei[1] != null) {
                    return get_imei;
                } else if ((get_imei = IMEI_initSpreadDoubleSim())[0] != null && get_imei[1] != null) {
                    return get_imei;
                }
            } catch (Exception e) {
            }
        }
        return imeis;
    }

    /**
     * Accepts lengths 11 to 19 inclusive: a 15-digit IMEI passes, while a 10-character value
     * fails. A null argument throws, and the callers' catch blocks absorb that.
     */
    private static Boolean checkimei(String simImei) {
        Integer emi_size = simImei.length();
        if (emi_size > 10 && emi_size < 20) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * MTK双卡读取IMEI
     */
    private static String[] IMEI_initMtkDoubleSim() {
        // Reads the slot constants from the internal Phone class, falling back to 0 and 1, then
        // calls the hidden getDeviceIdGemini(int). If slot one fails, slot two is never tried, and
        // any partial result is returned.
        String[] imeis = new String[2];
        try {
            TelephonyManager telephony = (TelephonyManager) Cocos2dxHelper.getActivity().getSystemService(Context.TELEPHONY_SERVICE);

            Class<?> phoneClass = Class.forName("com.android.internal.telephony.Phone");
            Integer sim1 = 0, sim2 = 1;

            try {
                Field field = phoneClass.getField("GEMINI_SIM_1");
                field.setAccessible(true);
                sim1 = (Integer) field.get(null);
                field = phoneClass.getField("GEMINI_SIM_2");
                field.setAccessible(true);
                sim2 = (Integer) field.get(null);
            } catch (Exception e) {
                sim1 = 0;
                sim2 = 1;
            }

            Method getDeviceIdMethod = TelephonyManager.class.getDeclaredMethod("getDeviceIdGemini",
                    int.class);
            // trim on a null result throws, and the outer catch then returns the array as filled
            // so far.
            String imei1 = ((String) getDeviceIdMethod.invoke(telephony, sim1)).trim();
            if (checkimei(imei1)) {
                imeis[0] = imei1;
            }
            String imei2 = ((String) getDeviceIdMethod.invoke(telephony, sim2)).trim();
            if (checkimei(imei2)) {
                imeis[1] = imei2;
            }
        } catch (Exception e) {
        }
        return imeis;
    }

    /**
     * MTK双卡读取IMEI
     */
    private static String[] IMEI_initMtkSecondDoubleSim() {
        // Same slot constants as IMEI_initMtkDoubleSim, but it obtains a per-slot manager through
        // the hidden getDefault(int) and reads getDeviceId from each.
        String[] imeis = new String[2];
        try {
            TelephonyManager telephony = (TelephonyManager) Cocos2dxHelper.getActivity().getSystemService(Context.TELEPHONY_SERVICE);

            Class<?> phoneClass = Class.forName("com.android.internal.telephony.Phone");
            Integer sim1 = 0, sim2 = 1;
            try {
                Field field = phoneClass.getField("GEMINI_SIM_1");
                field.setAccessible(true);
                sim1 = (Integer) field.get(null);
                field = phoneClass.getField("GEMINI_SIM_2");
                field.setAccessible(true);
                sim2 = (Integer) field.get(null);
            } catch (Exception e) {
                sim1 = 0;
                sim2 = 1;
            }
            Method getDefault = TelephonyManager.class.getMethod("getDefault",
                    int.class);
            String imei1 = ((TelephonyManager) getDefault.invoke(telephony, sim1))
                    .getDeviceId().trim();
            if (checkimei(imei1)) {
                imeis[0] = imei1;
            }
            String imei2 = ((TelephonyManager) getDefault.invoke(telephony, sim2))
                    .getDeviceId().trim();
            if (checkimei(imei2)) {
                imeis[1] = imei2;
            }
        } catch (Exception e) {
        }

        return imeis;
    }

    /**
     * 展讯双卡读取IMEI
     */
    private static String[] IMEI_initSpreadDoubleSim() {
        // Slot one comes from the default telephony service. Slot two comes from the service name
        // that the internal PhoneFactory builds for index 1, which is then passed to
        // getSystemService.
        String[] imeis = new String[2];
        try {
            Class<?> phoneFactoryCls = Class.forName("com.android.internal.telephony.PhoneFactory");
            Method getServiceName = phoneFactoryCls.getMethod("getServiceName", String.class,
                    int.class);
            // getServiceName is invoked with the Class object as receiver; for a static method,
            // Method.invoke ignores the receiver.
            String spreadTmService = (String) getServiceName.invoke(phoneFactoryCls,
                    Context.TELEPHONY_SERVICE, 1);
            TelephonyManager tm = (TelephonyManager) Cocos2dxHelper.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            String imei1 = tm.getDeviceId().trim();
            if (checkimei(imei1)) {
                imeis[0] = imei1;
            }
            tm = (TelephonyManager) Cocos2dxHelper.getActivity().getSystemService(spreadTmService);
            String imei2 = tm.getDeviceId().trim();
            if (checkimei(imei2)) {
                imeis[1] = imei2;
            }

        } catch (Exception e) {
        }

        return imeis;
    }

    /**
     * 高通双卡读取IMEI
     */
    public static String[] IMEI_initQualcommDoubleSim() {
        // Uses the "phone_msim" system service through the MSimTelephonyManager class with fixed
        // slot indexes 0 and 1. A missing class or service makes the call throw, and two nulls
        // come back.
        String[] imeis = new String[2];
        try {
            TelephonyManager telephony = (TelephonyManager) Cocos2dxHelper.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            Class<?> msimClass = Class.forName("android.telephony.MSimTelephonyManager");
            Object msim = Cocos2dxHelper.getActivity().getSystemService("phone_msim");
            Integer sim1 = 0, sim2 = 1;
            Method getDeviceId = msimClass.getMethod("getDeviceId", int.class);
            String imei1 = ((String) getDeviceId.invoke(msim, sim1)).trim();
            if (checkimei(imei1)) {
                imeis[0] = imei1;
            }
            String imei2 = ((String) getDeviceId.invoke(msim, sim2)).trim();
            if (checkimei(imei2)) {
                imeis[1] = imei2;
            }
        } catch (Exception e) {
        }

        return imeis;
    }

    /**
     * 三星system权限软件获取双卡IMEI
     */
    private static String[] getImeisunsang() {
        // First tries getDeviceIdGemini(int) for both slots. If either call fails, it retries both
        // slots with getDeviceId(int), so the fallback replaces any slot-0 value from the first
        // attempt. Values are not length-checked here.
        String[] imeis = new String[2];
        try {
            imeis[0] = getDeviceIdBySlot(Cocos2dxHelper.getActivity(), "getDeviceIdGemini", 0);
            imeis[1] = getDeviceIdBySlot(Cocos2dxHelper.getActivity(), "getDeviceIdGemini", 1);
        } catch (GeminiMethodNotFoundException e) {
            e.printStackTrace();
            try {
                imeis[0] = getDeviceIdBySlot(Cocos2dxHelper.getActivity(), "getDeviceId", 0);
                imeis[1] = getDeviceIdBySlot(Cocos2dxHelper.getActivity(), "getDeviceId", 1);
            } catch (GeminiMethodNotFoundException e1) {
                e1.printStackTrace();
            }

        }
        return imeis;
    }

    /**
     * Thrown by getDeviceIdBySlot whenever the reflective lookup or call fails, so getImeisunsang
     * can tell "try the next method name" apart from other errors.
     */
    private static class GeminiMethodNotFoundException extends Exception {

        private static final long serialVersionUID = -996812356902545308L;

        public GeminiMethodNotFoundException(String info) {
            super(info);
        }
    }

    /**
     * Looks up the named one-int method on the runtime class of the telephony manager and invokes
     * it with the slot index. It returns toString() of the result, or null when the call returns
     * null, and turns any exception into GeminiMethodNotFoundException carrying the method name.
     */
    private static String getDeviceIdBySlot(Context context, String predictedMethodName, int slotID)
            throws GeminiMethodNotFoundException {

        String imei = null;

        TelephonyManager telephony = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        try {
            // Class.forName on the runtime name finds public methods that a vendor subclass adds,
            // which the declared TelephonyManager type would not expose.
            Class<?> telephonyClass = Class.forName(telephony.getClass().getName());

            Class<?>[] parameter = new Class[1];
            parameter[0] = int.class;
            Method getSimID = telephonyClass.getMethod(predictedMethodName, parameter);

            Object[] obParameter = new Object[1];
            obParameter[0] = slotID;
            Object ob_phone = getSimID.invoke(telephony, obParameter);

            if (ob_phone != null) {
                imei = ob_phone.toString();

            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new GeminiMethodNotFoundException(predictedMethodName);
        }

        return imei;
    }

    /**
     * 获取广告id
     */
    public static void getAdvertiserId() {
        // The Play services call blocks, so it runs on a new thread. The result is sent to native
        // code on the GL thread and is null when Play services is missing, needs repair, or fails
        // with I/O.
        LogUtils.LogD(LOG_TAG, "getAdvertiserId");
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LogUtils.LogD(LOG_TAG, "getAdvertiserId run");
                            AdvertisingIdClient.Info idInfo = null;
                            try {
                                idInfo = AdvertisingIdClient.getAdvertisingIdInfo(Cocos2dxHelper.getActivity());
                            } catch (GooglePlayServicesNotAvailableException e) {
                                e.printStackTrace();
                            } catch (GooglePlayServicesRepairableException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            LogUtils.LogD(LOG_TAG, "idInfo : " + idInfo);
                            String advertId = null;
                            try {
                                // When idInfo is null, getId throws NullPointerException, which
                                // this catch turns into a null advertId.
                                advertId = idInfo.getId();
                                LogUtils.LogD(LOG_TAG, "advertId : " + advertId);
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                            final String adId = advertId;
                            LogUtils.LogD(LOG_TAG, "adId : " + adId);
                            // nativeSendGoogleAdid2Server is called from the GL thread, not from
                            // this worker thread.
                            PluginWrapper.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        LogUtils.LogD(LOG_TAG, "sendid : " + adId);
                                        AppJNIHelper.nativeSendGoogleAdid2Server(adId);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        ).start();
    }

    public static boolean isAndroidQVersion() {
        // True from Android 10 (API 29) on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Returns true below Android 6 and whenever the check throws, so "true" does not always mean
     * the permissions were checked. Below Android 13, all three permissions are required; from 13
     * on, only phone state.
     */
    public static boolean isHasIMEIPermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean hasPermission = ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(),
                        android.Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    hasPermission = hasPermission && ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(),
                            android.Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED;
                    hasPermission = hasPermission && ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(),
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED;
                }

                LogUtils.LogD(LOG_TAG, "isHasIMEIPermission return:" + hasPermission);
                return hasPermission;
            }
        } catch (Exception e) {
            LogUtils.LogD(LOG_TAG, "isHasIMEIPermission AppLinkData Exception:" + e.toString());
            e.printStackTrace();
        }
        return true;
    }

    //本地推送
    public static int scheduleNotify(String title, String message, int seconds, int id) {
        // Builds the JSON that LocalNotification.schedule reads. "at" is in epoch seconds: a clock
        // of 5,000 ms and seconds = 60 give 5 + 60 = 65. An empty title leaves the title key out,
        // and a null title throws. The returned id is whatever the scheduled object reports.
        JSONObject json = new JSONObject();

        try {
            json.put("smallIcon", "ic_stat_gcm");
            json.put("icon", "icon");
            Date date = new Date();
            long timestamp = date.getTime();
            long en_tm = timestamp / 1000 + seconds;
            json.put("at", en_tm);
            json.put("text", message);
            json.put("id", id);
            if (!title.isEmpty()) {
                json.put("title", title);
            }
        } catch (JSONException e) {
            LogUtils.LogD(LOG_TAG, "scheduleNotify:JSONException");
            e.printStackTrace();
        }
        return LocalNotification.getInstance().schedule(json).getId();
    }

    /**
     * Cancels the pending notification, then clears a shown one with the same id.
     */
    public static void cancelNofity(int id) {
        LocalNotification.getInstance().cancel(id);
        JSONArray ids = new JSONArray();
        ids.put(id);
        LocalNotification.getInstance().clear(ids);
    }

    /**
     * Native callbacks; they must have matching implementations in the native library, or the
     * first call throws UnsatisfiedLinkError.
     */
    private native static void nativeReportPingVal(String url, String val);

    private native static void nativeReportIsSimulator(int val);

    private native static void nativeInviteResp(int val);

    public static native void nativeSendGoogleAdid2Server(String val);

    /**
     * Created on first use by logEvent, fbReportPurchasedEvent or firstRechargeEvent, then reused.
     */
    private static AppEventsLogger eventLogger = null;

    /**
     * Only logs the price; nothing is sent to the analytics SDK.
     */
    public static void fbLogEventOfPurchaseSucess(int price) {//购买成功
        LogUtils.LogD(LOG_TAG, "fbLogEventOfPurchaseSucess + price = " + price);

    }


    /**
     * "fb_activied_app" is dropped on purpose; every other name, including the registration event,
     * goes to the analytics logger unchanged.
     */
    public static void logEvent(String event) {
        LogUtils.LogD(LOG_TAG, "logEvent" + event);
        if (eventLogger == null) {
            eventLogger = AppEventsLogger.newLogger(Cocos2dxHelper.getActivity());

        }

        if (event.equals("fb_activied_app")) {//激活APP，不上报

        } else if (event.equals("fb_mobile_complete_registration")) {//注册成功
            System.out.println("fb_mobile_complete_registration test");
            eventLogger.logEvent("fb_mobile_complete_registration");
        } else {
            System.out.println(event + " other test");
            eventLogger.logEvent(event);

        }

    }

    public static void fbReportPurchasedEvent(String productId, String currency, double price) {
        System.out.println("purchase success test1");
        if (eventLogger == null) {
            eventLogger = AppEventsLogger.newLogger(Cocos2dxHelper.getActivity());

        }
        // Upper-casing lets lowercase input such as "usd" match; a code that is still unknown
        // makes Currency.getInstance throw IllegalArgumentException to the caller.
        String upperCurrency = currency.toUpperCase();
        System.out.println("purchase success upperCurrency->" + upperCurrency);
        System.out.println("purchase success price is->" + price);

        // A timestamp suffix makes each purchase's event_id unique per millisecond, for example
        // "coins100_1234567" for product "coins100".
        String event_id = productId + "_" + System.currentTimeMillis();

        System.out.println("purchase success event_id is->" + event_id);

        Bundle parameters = new Bundle();
        parameters.putInt("fb_num_items", 1);
        parameters.putString("fb_content_type", "product");
        parameters.putString("fb_content_id", event_id);
        parameters.putString("fb_currency", upperCurrency);
        parameters.putString("currency", upperCurrency);
        parameters.putDouble("value", price);
        parameters.putDouble("_valueToSum", price);
        parameters.putDouble("fb_valueToSum", price);
        parameters.putDouble("valueToSum", price);
        parameters.putDouble("fb_value", price);
        parameters.putString("event_id", event_id);
        // new BigDecimal(double) keeps the exact binary value, so 0.99 is logged as
        // 0.989999999999999991118215802998747676610946655273437500.
        BigDecimal b = new BigDecimal(price);
        eventLogger.logPurchase(b, Currency.getInstance(upperCurrency), parameters);
    }

    /**
     * Logs a custom event named by eventId, with the same value keys as a purchase but with no
     * item, content or event_id fields and no logPurchase call.
     */
    public static void firstRechargeEvent(String eventId, String currency, double price) {
        System.out.println("firstRechargeEvent test1");
        if (eventLogger == null) {
            eventLogger = AppEventsLogger.newLogger(Cocos2dxHelper.getActivity());

        }
        String upperCurrency = currency.toUpperCase();
        System.out.println("firstRechargeEvent success upperCurrency->" + upperCurrency);
        System.out.println("firstRechargeEvent success price is->" + price);

        Bundle parameters = new Bundle();
        parameters.putString("currency", upperCurrency);
        parameters.putDouble("value", price);
        parameters.putDouble("_valueToSum", price);
        parameters.putDouble("fb_valueToSum", price);
        parameters.putDouble("valueToSum", price);
        parameters.putDouble("fb_value", price);
        eventLogger.logEvent(eventId, parameters);
    }

    /**
     * Derives a UUID from build properties only, so the same build on the same device always gives
     * the same string. It returns "" if the construction throws.
     */
    public static String getUniqueUUID() {
        String m_szUniqueID = "";//获取Android唯一标识符

        try {
            //UUID 同一台设备即使重装系统也是一样，同一台设备支持卡槽切换其它卡，更换系统也不变，
            StringBuffer head = new StringBuffer();
            // The head is the literal "35" followed by seven digits, each the length of a build
            // field mod 10; for example, a 7-letter BOARD adds the digit 7. The head's hashCode
            // becomes the UUID's high bits and the serial's hashCode its low bits, both
            // sign-extended from int.
            head.append("35");
            head.append(Build.BOARD.length() % 10);
            head.append(Build.BRAND.length() % 10);
            head.append(Build.CPU_ABI.length() % 10);
            head.append(Build.DEVICE.length() % 10);
            head.append(Build.MANUFACTURER.length() % 10);
            head.append(Build.MODEL.length() % 10);
            head.append(Build.PRODUCT.length() % 10);

            String serial = "serial"; // 虚拟机默认 序列号 serial
            try {
                // Reads SERIAL reflectively; on any failure, the literal "serial" is hashed
                // instead.
                serial = Build.class.getField("SERIAL").get(null).toString();
            } catch (Exception exception) {
                serial = "serial";
            }

            //使用serial号
            m_szUniqueID = new UUID(head.toString().hashCode(), serial.hashCode()).toString();
            LogUtils.LogD(LOG_TAG, "getUniqueUUID length : " + m_szUniqueID.length() + "getUniqueUUID = " + m_szUniqueID);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return m_szUniqueID;
    }

    //深度链接moveapp测试
    public static void shareActionWithFireBase(String deepLink) {
        // Parses a JSON request with keys link, title, content, img, domain and msg. A missing key
        // throws JSONException, and an empty domain or link returns early; both cases report 0
        // through nativeInviteResp. On success the short link is built asynchronously, and its
        // callback reports the result.
        LogUtils.LogD(LOG_TAG, "shareAction deepLink " + deepLink);
        try {
            JSONObject json = new JSONObject(deepLink);
            String link = json.getString("link");
            String title = json.getString("title");
            String content = json.getString("content");
            String img = json.getString("img");
            String domain = json.getString("domain");
            String msg = json.getString("msg");
            if (domain == null || domain.isEmpty()
                    || link == null || link.isEmpty()) {
                LogUtils.LogD(LOG_TAG, "invalid domain or link");
                nativeInviteResp(0);
                return;
            }
            if (title == null) {
                title = "";
            }
            if (content == null) {
                content = "";
            }
            if (img == null) {
                img = "";
            }
            if (msg == null) {
                msg = "";
            }
            LogUtils.LogD(LOG_TAG, "link " + link + "title " + title + "content " + content + "img " + img + "domain " + domain + "msg " + msg);

            FirebaseHelper.getInstance().setEditContent(msg);
            FirebaseHelper.getInstance().setSocialParam(title, content, img);
            Uri tstUri = Uri.parse(link);
            LogUtils.LogD(LOG_TAG, "uri testa->" + tstUri);
            tstUri = FirebaseHelper.getInstance().buildDeepLink(Uri.parse(link));
            LogUtils.LogD(LOG_TAG, "uri testb->" + tstUri);
            // When the domain contains "AppearanceWeb", the domain string itself replaces the
            // built deep link as the URI to shorten, and a fixed URL prefix is used.
            if (domain.contains("AppearanceWeb")) {
                FirebaseHelper.getInstance().setUrl("https://app-link.example");
                tstUri = Uri.parse(domain);
                LogUtils.LogD(LOG_TAG, "is beautyRank " + tstUri);
            } else {
                FirebaseHelper.getInstance().setUrl(domain);
            }
            FirebaseHelper.getInstance().buildShortDeepLink(tstUri, new OnSuccessListener<String>() {
                @Override
                public void onSuccess(final String uri) {
                    LogUtils.LogD(LOG_TAG, "uri testc->" + uri);
                    // Integer.parseInt throws NumberFormatException for any text that is not an
                    // int, and this callback runs outside the JSONException catch above.
                    nativeInviteResp(Integer.parseInt(uri));
                }
            });
        } catch (JSONException e) {
            LogUtils.LogD(LOG_TAG, "AppJniHelper json err " + e.toString());
            e.printStackTrace();
            nativeInviteResp(0);
            return;
        }
    }

    //分享到其它应用接口
    public static void shareAction(String deepLink) {
        // Opens the system chooser with content as the text and title as the subject; a missing
        // key or a failed start is only logged.
        LogUtils.LogD(LOG_TAG, deepLink);
        try {
            LogUtils.LogD(LOG_TAG, "new intent");
            JSONObject json = new JSONObject(deepLink);
            String title = json.getString("title");
            String content = json.getString("content");
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, content);
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.setType("text/plain");
            Cocos2dxHelper.getActivity().startActivity(Intent.createChooser(intent, "action"));
        } catch (Exception e) {
            LogUtils.LogD(LOG_TAG, "shareLINE:" + e);
        }
    }

    //获取可分享文本的应用数目
    public static int getShareAppsNum() {
        // Counts activities that accept ACTION_SEND with text/plain. One package may contribute
        // several activities, so the number is not a package count; the name list is built only
        // for logging.
        List<String> pkgNameList = new ArrayList<String>();
        Intent actionIntent = new Intent(Intent.ACTION_SEND, null);
        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        actionIntent.setType("text/plain");
        PackageManager packageManager = Cocos2dxHelper.getActivity().getApplicationContext().getPackageManager();
        List<ResolveInfo> appInfos = packageManager.queryIntentActivities(actionIntent, 0);
        int appNum = appInfos.size();
        for (ResolveInfo resolveInfo : appInfos) {
            String packageName = resolveInfo.activityInfo.packageName;
            pkgNameList.add(packageName);
            LogUtils.LogD(LOG_TAG, "getShareApps packageName = " + packageName);
        }
        return appNum;
    }

    /**
     * Turns user callbacks on before playing, so the result of this play reaches the caller.
     */
    public static void playVideo() {
        LogUtils.LogD(LOG_TAG, "playVideo");
        // 设置是否回调用户传递过来的回调函数
        VideoCashHelper.getInstance().setUserCallbackFlag(true);
        VideoCashHelper.getInstance().playVideo();
    }

    public static void openSuitTestVideo() {
        LogUtils.LogD(LOG_TAG, "openSuitTestVideo");
        VideoCashHelper.getInstance().openSuitTestVideo();
    }

    /**
     * Only advertiseType 0 is handled: it sets the unit, turns user callbacks off for the preload
     * and requests the next ad. Other types are ignored.
     */
    public static void initVideo(int advertiseType, String advertiseKey) {
        LogUtils.LogD(LOG_TAG, "adUnitType = " + advertiseType + " " + advertiseKey);
        if (advertiseType == 0) {
            VideoCashHelper.getInstance().setAdUnitId(advertiseType, advertiseKey);
            VideoCashHelper.getInstance().setUserCallbackFlag(false);
            VideoCashHelper.getInstance().loadNextAd();
        }
    }

    /**
     * While the status equals the loading constant, user callbacks are switched on so the caller
     * hears when loading finishes.
     */
    public static int isVideoLoaded() {
        int nLoadingStatus = VideoCashHelper.getInstance().isLoaded();
        LogUtils.LogD(LOG_TAG, "isVideoLoaded nLoadingStatus = " + nLoadingStatus);
        if (nLoadingStatus == VideoCashHelper.load_status_loading) { // 正在加载中时，清除之前设置的标记
            VideoCashHelper.getInstance().setUserCallbackFlag(true);
        }
        return nLoadingStatus;
    }

    /**
     * Turns callbacks on before requesting a reward ad, so the load result is delivered.
     */
    public static void startLoading() {
        LogUtils.LogD(LOG_TAG, "startLoading");
        // 查询点击视频时，需要进行回调
        VideoCashHelper.getInstance().setUserCallbackFlag(true);
        VideoCashHelper.getInstance().loadRewardAd();
    }

    /**
     * Returns -1 when the file is missing or a chmod cannot run or be waited for, and 1 once the
     * install activity has been started. The first chmod's exit status is not checked; only the
     * second one decides.
     */
    public static int installApk(String path, String name) {
        LogUtils.LogD(LOG_TAG, "installApk entry...");
        File file = new File(path, name);
        if (!file.exists()) {
            LogUtils.LogD(LOG_TAG, "installApk error, path : " + path + ", name : " + name);
            return -1;
        }

        if (!file.canExecute()) {
            String[] chmodDir = {"chmod", "755", path};
            Process p = null;
            try {
                p = Runtime.getRuntime().exec(chmodDir);
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
            int status = 0;
            try {
                status = p.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return -1;
            }
            // path and name are joined with nothing between them, so this names the file only when
            // path ends with a separator.
            chmodDir = new String[]{"chmod", "755", path + name};
            p = null;
            try {
                p = Runtime.getRuntime().exec(chmodDir);
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }

            try {
                status = p.waitFor();
                if (status == 0) {
                    LogUtils.LogD(LOG_TAG, "installApk Permission modified successfully");
                } else {
                    LogUtils.LogD(LOG_TAG, "installApk Permission modification failed");
                    return -1;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                return -1;
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(DominoQQ97AppActivity.getContext(), "com.bellelin_CLONE.poker.fileProvider", file);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            LogUtils.LogD(LOG_TAG, "installApk success Build.VERSION.SDK_INT >= Build.VERSION_CODES.N");
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            LogUtils.LogD(LOG_TAG, "installApk success");
        }
        // FLAG_ACTIVITY_NEW_TASK is set on both branches, because the context used here may not be
        // an Activity.
        DominoQQ97AppActivity.getContext().startActivity(intent);
        return 1;
    }

    /**
     * Always returns 0.
     */
    public static int getServerConfigTag() {
        String nTagStr = "0";
        int nTag = Integer.parseInt(nTagStr);
        LogUtils.LogD(LOG_TAG, "getServerConfigTag nTag = " + nTag);
        return nTag;
    }

    public static String getAdvSuffix() {
        Activity activity = Cocos2dxHelper.getActivity();
        // Builds a query string of the form
        // "?c=NAME&af_siteid=1&clickid=1&advertising_id=ID&idfa=&android_id=A&imei=I", taking both
        // IDs from string resources; idfa is always empty.
        return "?c=" + activity.getString(R.string.adv_campaign_name)
                + "&af_siteid=1&clickid=1"
                + "&advertising_id=" + activity.getString(R.string.google_reward_ad_app_id)
                + "&idfa="
                + "&android_id=" + getAndroidID()
                + "&imei=" + DeviceInfoHelper.getInstance().getIMEI();
    }

    /**
     * True only when the check returns ConnectionResult.SUCCESS; any other code, including
     * update-required ones, gives false.
     */
    public static boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(Cocos2dxHelper.getActivity());

        LogUtils.LogD(LOG_TAG,"checkPlayServices result " + result);

        // 0 表示 Google Play 服务可用
        if (result != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    public static void setTOPIP(String ip) {
        // Stores the address in the helper, where getDeviceInfo reads it back as "topip".
        DeviceInfoHelper.getInstance().setTOPIP(ip);
    }

    ///////////// PLAY research  ///////////////
    public static String getReferrerDetail() {
        // The three install-referrer methods delegate to the PlayInstallReferrerHelper singleton.
        return PlayInstallReferrerHelper.getInstance().getReferrerDetail();
    }

    public static boolean isFirstStart() {
        return PlayInstallReferrerHelper.getInstance().isFirstStart();
    }
    public static void markFirstStart() {
        PlayInstallReferrerHelper.getInstance().markFirstStart();
    }

    ///////////// PIP  ///////////////
    private static Application mApp;
    /**
     * Last resumed activity. It is held weakly, so a destroyed activity can be collected and
     * getCurrentActivity then returns null.
     */
    private static WeakReference<Activity> currentActivityRef;
    /**
     * Set when an activity pauses while in PiP mode; cleared when that same activity resumes or
     * stops.
     */
    private static WeakReference<Activity> pipActivityRef;

    // 生命周期回调（最简化版）
    private static class LifecycleCallback implements Application.ActivityLifecycleCallbacks {
        /**
         * Activities created after init are tracked here; the one passed to init is added there
         * instead, because its creation happened before the callbacks existed.
         */
        @Override
        public void onActivityCreated(Activity a, Bundle b) {
            registerActivity(a);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity a) {
            // Every resume becomes the current activity; resuming the PiP activity means it left
            // PiP, so its reference is dropped.
            currentActivityRef = new WeakReference<>(a);
            if (pipActivityRef != null && pipActivityRef.get() == a) {
                pipActivityRef = null;
            }
        }

        @Override
        public void onActivityPaused(Activity a) {
            // isInPictureInPictureMode exists only from Android 7, so earlier versions never
            // record a PiP activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (a.isInPictureInPictureMode()) {
                    pipActivityRef = new WeakReference<>(a);
                }
            }
        }

        @Override
        public void onActivityStopped(Activity a) {
            // A stopped PiP activity has left PiP, so its reference is dropped.
            if (pipActivityRef != null && pipActivityRef.get() == a) {
                pipActivityRef = null;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity a) {
            // Destruction removes the activity from the strong list, so finished activities are
            // not kept alive there.
            unregisterActivity(a);
        }
    }

    // 初始化注册
    public static void init(Context c) {
        // Runs only on the first call; later calls do nothing. c must be an Activity, or the cast
        // throws ClassCastException. currentActivityRef stays null until some activity resumes
        // after this.
        if (mApp == null) {
            mApp = (Application) c.getApplicationContext();
            mApp.registerActivityLifecycleCallbacks(new LifecycleCallback());
            registerActivity((Activity) c); // 立即注册当前 Activity
        }
    }

    // API 方法
    public static Activity getCurrentActivity() {
        // Null before the first resume after init, or after the activity has been collected.
        return currentActivityRef != null ? currentActivityRef.get() : null;
    }

    ///////////// PIP 权限  ///////////////
    /**
     * 检查画中画权限
     */
    public static int checkPipPermissionStatus() {
        // Returns 1 when the PiP app-op is MODE_ALLOWED and 0 for any other mode. It returns -1
        // when there is no current activity, the platform is below Android 8, the device lacks the
        // PiP feature, or AppOpsManager is unavailable.
        if (getCurrentActivity() == null) return -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 检查设备是否支持画中画
            if (getCurrentActivity().getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {

                AppOpsManager appOpsManager = (AppOpsManager) getCurrentActivity().getSystemService(Context.APP_OPS_SERVICE);
                if (appOpsManager == null) {
                    return -1;
                }

                int mode = appOpsManager.checkOpNoThrow(
                        AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                        android.os.Process.myUid(),
                        getCurrentActivity().getPackageName()
                );

                return mode == AppOpsManager.MODE_ALLOWED ? 1 : 0;
            } else {
                return -1; // 设备不支持画中画
            }
        }

        return -1; // Android 8.0 以下不支持
    }

    /**
     * 请求画中画权限
     */
    public static void requestPipPermission() {
        // Opens this app's details page in settings. If nothing resolves that intent or starting
        // it throws, openSystemSettings takes over; with no current activity it does nothing.
        Activity activity = getCurrentActivity();
        if (activity == null) return;

        try {
            // 创建跳转到应用详情页的Intent
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);

            // 7.0以上版本需添加标志位
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // 检查系统是否支持该Intent
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            } else {
                // 不支持则打开系统设置
                openSystemSettings(activity);
            }
        } catch (Exception e) {
            // 跳转失败时尝试打开系统设置
            openSystemSettings(activity);
        }
    }

    /**
     * 尝试打开系统应用设置页面
     */
    private static void openSystemSettings(Activity activity) {
        // Fallback chain: the general settings screen, then a fixed list of settings packages,
        // each tried as package + ".InstalledAppDetails" and started only if it resolves, and
        // finally a long toast telling the user to enable the permission by hand.
        try {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            try {
                // 直接尝试普通应用设置页面
                String[] intentActions = {
                        "com.android.settings",
                        "com.android.settings.ApplicationSettings",
                        "com.android.settings.Settings$ApplicationSettingsActivity",
                        "com.huawei.systemmanager", // 华为
                        "com.miui.securitycenter",  // 小米
                        "com.samsung.android.sm_cn", // 三星
                        "com.oppo.settings", // OPPO
                        "com.vivo.abe", // vivo
                        "com.iqoo.secure" // iQOO
                };

                for (String action : intentActions) {
                    try {
                        Intent intent = new Intent();
                        // Each entry is used both as package name and as class-name prefix, for
                        // example "com.android.settings" gives
                        // "com.android.settings.InstalledAppDetails".
                        intent.setClassName(action, action + ".InstalledAppDetails");
                        intent.putExtra("app_package_name", activity.getPackageName());
                        intent.putExtra("app_uid", activity.getApplicationInfo().uid);

                        if (intent.resolveActivity(activity.getPackageManager()) != null) {
                            activity.startActivity(intent);
                            return;
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Thrown only to reach the toast in the outer catch when no candidate resolved.
                throw new ActivityNotFoundException();
            } catch (Exception ex) {
                // 最终失败时提示用户
                Toast.makeText(activity,
                        "请进入手机设置 -> 应用管理 -> 找到本应用 -> 手动开启权限",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Null when no activity has entered PiP since the last clear, or when the referenced activity
     * was collected.
     */
    public static Activity getPipActivity() {
        if (pipActivityRef != null) {
            return pipActivityRef.get();
        }
        return null;
    }

    /**
     * False with no current activity and below Android 7; otherwise it returns the current
     * activity's own PiP state.
     */
    public static boolean isInPipMode() {
        if (getCurrentActivity() != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false;
            return getCurrentActivity().isInPictureInPictureMode();
        }
        return false;
    }

    public static void enterPipMode() {
        LogUtils.LogD(LOG_TAG, "enterPipMode");
        // Nothing happens when there is no current activity or it is finishing.
        if (getCurrentActivity() == null || getCurrentActivity().isFinishing()) {
            return;
        }
        LogUtils.LogD(LOG_TAG, "checkPipPermissionStatus status=" + checkPipPermissionStatus());
        // The status is computed a second time here; the value logged above comes from a separate
        // call.
        int status = checkPipPermissionStatus();

        switch (status) {
            case -1: // 不支持画中画
                // The same too-old-version toast is shown for every -1 cause, including a device
                // without the PiP feature.
                getCurrentActivity().runOnUiThread(() -> {
                    Toast.makeText(getCurrentActivity(), "Versi sistem saat ini terlalu rendah (diperlukan Android 8.0 dan di atasnya)", Toast.LENGTH_LONG).show();
                });
                break;
            case 0: // 权限被拒绝
                getCurrentActivity().runOnUiThread(() -> {
                    // Offers to open the permission settings; the positive button calls
                    // requestPipPermission, and cancel just closes the dialog.
                    new AlertDialog.Builder(
                            new ContextThemeWrapper(getCurrentActivity(), androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert))
                            .setTitle(R.string.get_permission)
                            .setMessage(R.string.pip_permission_tip)
                            .setPositiveButton(R.string.pip_confirm, (dialog, which) -> {
                                requestPipPermission();
                            })
                            .setNegativeButton(R.string.pip_cancel, null)
                            .show();
                });
                break;

            case 1: // 权限已授予
                // Entering PiP with parameters needs Android 8; status 1 already implies that, and
                // this check repeats it for the API call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Rational rational = calculateRationalRatio();
                    PictureInPictureParams params;

                    // NaN means "no preference", so the builder then gets no aspect ratio and the
                    // system chooses one.
                    if (!rational.equals(Rational.NaN)) {
                        params = new PictureInPictureParams.Builder()
                                .setAspectRatio(rational)
                                .build();
                    } else {
                        params = new PictureInPictureParams.Builder()
                                .build();
                    }

                    LogUtils.LogD("PipRatio", " 比例: " + rational.toString());
                    getCurrentActivity().enterPictureInPictureMode(params);
                }
                break;
        }
    }

    /**
     * 计算适合当前设备的Rational比例
     */
    private static Rational calculateRationalRatio() {
        // 如果Activity为空或已结束，返回NaN令系统自动决策比例
        if (getCurrentActivity() == null || getCurrentActivity().isFinishing()) {
            // No usable activity: let the system choose the ratio.
            return Rational.NaN;
        }

        // 获取设备当前方向
        int orientation = getCurrentActivity().getResources().getConfiguration().orientation;

        // 如果是横屏，保持NaN让系统自动适配
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape, the system also picks the ratio; only portrait gets a computed one.
            return Rational.NaN;
        }

        // 获取屏幕尺寸
        Rect visibleRect = new Rect();
        // The visible frame excludes the system bars, so the ratio follows the area the app can
        // actually draw in.
        getCurrentActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleRect);

        int screenWidth = visibleRect.width();
        int screenHeight = visibleRect.height();

        // 计算最大公约数
        int gcd = calculateGCD(screenWidth, screenHeight);

        // 计算简化比例
        int simplifiedWidth = screenWidth / gcd;
        // Dividing by the GCD reduces the ratio: a 1080×2340 frame has GCD 180 and gives 6:13,
        // about 0.4615.
        int simplifiedHeight = screenHeight / gcd;

        // 创建Rational对象
        Rational rational = new Rational(simplifiedWidth, simplifiedHeight);

        // 如果比例超出API限制，则调整到合适范围
        return constrainRatio(rational);
    }

    /**
     * 计算最大公约数
     */
    private static int calculateGCD(int a, int b) {
        // Euclid's algorithm: calculateGCD(1080, 2340) → (2340, 1080) → (1080, 180) → (180, 0) →
        // 180.
        return b == 0 ? a : calculateGCD(b, a % b);
    }

    /**
     * 确保宽高比在API限制范围内
     */
    private static Rational constrainRatio(Rational rational) {
        // Ratios below 0.41 become 1:round(2.439) = 1:2, and ratios above 2.39 become
        // round(2.39):1 = 2:1. For example, 720×1800 reduces to 2:5 = 0.4, which is replaced by
        // 1:2.
        float ratio = rational.floatValue();

        // 宽高比限制在0.41到2.39之间
        if (ratio < 0.41f) {
            return new Rational(1, Math.round(1 / 0.41f));
        } else if (ratio > 2.39f) {
            return new Rational(Math.round(2.39f), 1);
        }

        return rational;
    }


    /**
     * Strong list of live activities. Entries are added on creation (and for the activity passed
     * to init) and removed on destruction, so an activity whose destroy callback never runs stays
     * here.
     */
    private final static List<Activity> activities = new ArrayList<Activity>();

    /*
     * 注册Activity
     */
    public static void registerActivity(Activity activity) {
        LogUtils.LogD("activitiesList", "registerActivity activity name:" + activity.getClass().getName());
        // Duplicates are not checked; registering the same activity twice adds it twice.
        activities.add(activity);
    }

    /*
     * 注销Activity
     */
    public static void unregisterActivity(Activity activity) {
        LogUtils.LogD("activitiesList", "unregisterActivity name:" + activity.getClass().getName());
        // ArrayList.remove drops only the first matching entry.
        activities.remove(activity);
    }

    /*
     * 清除activities里除了保留的Activity名字之外的其他Activity
     */
    public static void clearActivitiesExcept(Class<?> clazz) {
        // Finishes every tracked activity whose class is not exactly clazz; subclasses of clazz
        // are finished too. The list entries themselves are removed later by onActivityDestroyed.
        String actname = clazz.getName();
        List<Activity> acts = activities;
        LogUtils.LogD("activitiesList", "clearActivitiesExcept name:" + actname + " activities size:" + acts.size());
        // Iterating over a copy means that a removal triggered while finishing cannot change the
        // list being looped over.
        for (Activity act : new ArrayList<>(acts)) {
            if (!act.getClass().equals(clazz)) {
                LogUtils.LogD("activitiesList", "clear activity:" + act.getClass().getName());
                // Skips activities that are already finishing or destroyed, so finish is not
                // called on them again.
                if (!act.isFinishing() && !act.isDestroyed()) {
                    act.finish();
                }
            }
        }
    }



    /**
     * These three entry points are placeholders: two return "" and one does nothing.
     */
    public static String checkAndroidPIMEI() {
        return "";
    }

    public static void checkSimulator() {}

    public static String getStrFromClip() {
        return "";
    }
}
