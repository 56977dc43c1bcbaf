/*
 * Drives a block-puzzle captcha dialog from JSON settings. show parses the settings into
 * CaptchaShowArg and opens the dialog, and the dialog's listener callbacks drive the network work.
 * A refresh POSTs the get request and parses a CaptchaLoadRes, then starts the background and
 * slider image downloads side by side and hands both bitmaps to the dialog once each has arrived.
 * A check POSTs the dropped point to the check URL and shows pass or fail. OkHttp callbacks run
 * off the UI thread, so every dialog call goes through PluginWrapper.runOnMainThread, and show
 * must come first because refresh and check both read showArg.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.topfun.android.libcaptcha.model.Point;
import com.topfun.android.libcaptcha.widget.BlockPuzzleCaptchaDialog;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Captcha implements PluginListener, BlockPuzzleCaptchaDialog.BlockPuzzleCaptchaDialogListener {
    private static final String LOG_TAG = "Captcha";
    private static boolean bDebug = true;
    /**
     * Static, so each new Captcha replaces the context for every instance; initialize builds the
     * dialog from it.
     */
    private static Context mContext = null;
    private static JSONObject acountJsonObj = null;
    /**
     * Last constructed instance; the queued runnable in initialize reads it when it runs and
     * registers it as the dialog listener.
     */
    private static Captcha mAdapter = null;
    private OkHttpClient imgClient;
    /**
     * In-flight image downloads, kept so cancelImgHttp or a new download of the same kind can
     * cancel them; the synchronized methods guard them.
     */
    private Call bgCall;
    private Call sliderCall;
    /**
     * Arguments from the latest show call; null until show has run.
     */
    private CaptchaShowArg showArg;
    /**
     * Decoded images of the current round; checkImage acts only when both are non-null.
     */
    private Bitmap bgBitmap;
    private Bitmap sliderBitmap;

    protected static void LogE(String msg, Exception e) {
        Log.e(LOG_TAG, msg, e);
        if (e != null) {
            e.printStackTrace();
        }
    }

    protected static void LogD(String msg) {
        if (bDebug) {
            Log.d(LOG_TAG, msg);
        }
    }

    private Context getContext() {
        return mContext;
    }

    private Activity getActivity() {
        return (Activity) mContext;
    }

    /**
     * initialize runs at once, so constructing the object registers the plugin listener and queues
     * the dialog creation.
     */
    public Captcha(Context context) {
        mContext = context;
        mAdapter = this;
        this.initialize();
    }

    public String getPluginVersion() {
        return "CaptchaV1";
    }

    public String getSDKVersion() {
        return "CaptchaV1";
    }

    BlockPuzzleCaptchaDialog dialog = null;
    public final int PluginType = 7;
    public final int DEFAULT_TIME = 10;

    /**
     * The dialog is created only while still null, so repeated calls reuse it; exceptions while
     * registering or posting are logged, not rethrown.
     */
    public void initialize() {
        try {
            PluginWrapper.addListener(this);
            PluginWrapper.runOnMainThread(new Runnable() {
                public void run() {
                    if (dialog == null) {
                        dialog = new BlockPuzzleCaptchaDialog(getContext());
                        dialog.setBlockPuzzleCaptchaDialogListener(mAdapter);
                        LogD("initialize success!");
                    } else {
                        LogD("initialize success! for more than twice.");
                    }
                }
            });
        } catch (Exception e) {
            LogE("initialize is wrong!", e);
        }
    }

    public void show(JSONObject json) {
        LogD("show:" + json.toString());
        Gson gson = new Gson();
        // Replaces any earlier arguments, so later refreshes and checks use the URLs and body from
        // this call.
        showArg = gson.fromJson(json.toString(), CaptchaShowArg.class);
        PluginWrapper.runOnMainThread(new Runnable() {
            public void run() {
                // Nothing is shown if the dialog does not exist yet, because its creation is
                // itself queued by initialize.
                if (dialog != null) {
                    dialog.show();
                }
            }
        });
    }

    public void dismiss() {
        LogD("dismiss");
        PluginWrapper.runOnMainThread(new Runnable() {
            public void run() {
                // 停止进行中的网络请求
                cancelImgHttp();
                // 关闭显示框
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    public void setDebugMode(boolean debug) {
        bDebug = debug;
    }

    public void onResume() {
        LogD("onResume");
    }

    public void onPause() {
        LogD("onPause");
    }

    public void onDestroy() {
        LogD("onDestroy");
        PluginWrapper.removeListener(this);
        LogD("removeListener");
        // After unregistering, dismiss cancels any image downloads and closes the dialog.
        dismiss();
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reports every result as handled without looking at it.
        return true;
    }

    /**
     * Called by the dialog with the slider's final point. It shows the spinner, builds a param
     * object of x, y and a random a, splices it into the configured post body and POSTs that to
     * the check URL; the check passes only when the reply's success.a equals 1.
     */
    @Override
    public void onCheckCaptcha(Point point) {
        LogD("onCheckCaptcha: Point " + point.getX() + "," + point.getY());
        PluginWrapper.runOnMainThread(new Runnable() {
            public void run() {
                dialog.showLoading();
            }
        });
        JsonObject objs = new JsonObject();
        objs.addProperty("x", point.getX());
        objs.addProperty("y", point.getY());
        // Random integer from 1 to 10000: Math.random() * 10000 is below 10000, the cast truncates
        // to 0..9999, and adding 1 shifts the range up.
        objs.addProperty("a", (int) (Math.random() * 10000) + 1);
        String url = showArg.getCheckUrl();
        String body = "";
        // The splice happens only when the template has no "param:" text; otherwise body stays
        // empty. replaceFirst takes a regex, so the brace is escaped, and only the first match
        // changes: request={"k":1} becomes request={"param":{"x":…,"y":…,"a":…},"k":1}.
        if (showArg.getGetPost().indexOf("param:") < 0) {
            body = showArg.getGetPost().replaceFirst("request=\\{", "request={\"param\":" + objs.toString() + ",");
        }
        LogD("onCheckCaptcha url:" + url);
        LogD("onCheckCaptcha post:" + body);
        // 校验验证码
        reqPost(url, body)
                .enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Stays false for a non-2xx reply or a body that does not parse, so every
                        // path below still shows a result.
                        Boolean success = false;
                        // 失败
                        if (!response.isSuccessful()) {
                            LogD("onCheckCaptcha onResponse: fail1");
                            response.close();
                        } else {
                            // string() reads the whole body and closes it, so it is read once and
                            // the text reused for logging and parsing.
                            String jsonData = response.body().string();
                            LogD("onCheckCaptcha onResponse:" + jsonData);

                            try {
                                JSONObject jsonObject = new JSONObject(jsonData);
                                // Throws JSONException when success or a is missing, which the
                                // catch turns into a failed check.
                                int a = jsonObject.getJSONObject("success").getInt("a");
                                success = (a == 1);
                            } catch (JSONException e) {
                                LogD("onCheckCaptcha onResponse: fail2");
                                e.printStackTrace();
                            }
                        }
                        // Copied into a local that is never reassigned, because the anonymous
                        // Runnable can only capture effectively final variables and success is
                        // reassigned above.
                        Boolean finalSuccess = success;
                        PluginWrapper.runOnMainThread(new Runnable() {
                            public void run() {
                                dialog.hideLoading();
                                dialog.showResult(finalSuccess);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        LogD("onCheckCaptcha onResponse: fail3" + e.toString());
                        // A network failure such as a timeout counts as a failed check.
                        PluginWrapper.runOnMainThread(new Runnable() {
                            public void run() {
                                dialog.showResult(false);
                            }
                        });
                    }
                });
    }

    /**
     * Called by the dialog to get a new puzzle, and by the image callbacks to retry; shows the
     * spinner and restarts loadCaptcha from the start.
     */
    @Override
    public void onRefresh() {
        LogD("onRefresh");
        PluginWrapper.runOnMainThread(new Runnable() {
            public void run() {
                dialog.showLoading();
            }
        });
        // 重新加载验证码
        loadCaptcha();
    }

    // post 请求
    private Call reqPost(String url, String postBody) {
        // Builds the call but does not enqueue it, so each caller decides when to enqueue and
        // whether to keep the Call for cancelling. The body string is sent unchanged under the
        // form content type, so it must already be form-encoded text.
        final MediaType MEDIA_TYPE_FORM = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
        // 创建对象
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_FORM, postBody);
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        return getImgHttp().newCall(request);
    }

    // 重新获取校验数据
    private void loadCaptcha() {
        // Cancels image downloads from an earlier round first, so late bitmaps cannot mix with the
        // new pair; a cancelled call fails with isCanceled set and is not retried.
        cancelImgHttp();
        LogD("loadCaptcha start url:" + showArg.getGetUrl());
        // 请求背景图和滑块图片
        Call call = reqPost(showArg.getGetUrl(), showArg.getGetPost());
        if (call == null) {
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 失败
                if (!response.isSuccessful()) {
                    response.close();
                    return;
                }
                String jsonData = response.body().string();
                LogD("loadCaptcha onResponse:" + jsonData);
                // Replies that are not a JSON object are dropped here, leaving the dialog as it
                // was.
                if (!isJsonStr(jsonData)) {
                    LogD("loadCaptcha onResponse: fail1");
                    return;
                }
                Gson gson = new Gson();
                CaptchaLoadRes res = gson.fromJson(jsonData, CaptchaLoadRes.class);
                // flag must be 1; a reply without flag leaves the int at 0 and is treated as
                // failure.
                if (res == null || res.getFlag() != 1) {
                    LogD("loadCaptcha onResponse: fail2");
                    return;
                }
                // 获取背景图
                getBgImg(showArg.getImgBaseUrl() + res.getBgImg());
                // 获取滑块图
                getSliderImg(showArg.getImgBaseUrl() + res.getSliderImg());
            }

            @Override
            public void onFailure(Call call, IOException e) {
                LogD("loadCaptcha onFailure:" + e.toString());
            }
        });
    }

    /**
     * True only when str parses to a top-level JSON object; a parse error, a null result, an array
     * or a primitive all give false.
     */
    public static boolean isJsonStr(String str) {
        // 判断数据是否为json字符串
        JsonElement jsonElement;
        try {
            jsonElement = new JsonParser().parse(str);
        } catch (Exception e) {
            LogE("loadCaptcha not json string1", null);
            return false;
        }
        if (null == jsonElement) {
            LogE("loadCaptcha not json string2", null);
            return false;
        }
        if (!jsonElement.isJsonObject()) {
            LogE("loadCaptcha not json string3", null);
            return false;
        }
        return true;
    }

    /**
     * Created on first use and reused for every request, so all calls share one client and its
     * connection pool; read, connect and write each time out after 10 seconds.
     */
    private OkHttpClient getImgHttp() {
        if (imgClient == null) {
            // 创建 OkHttpClient 对象
            imgClient = new OkHttpClient().newBuilder()
                    .readTimeout(10L, TimeUnit.SECONDS)
                    .connectTimeout(10L, TimeUnit.SECONDS)
                    .writeTimeout(10L, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();
        }
        return imgClient;
    }

    /**
     * Synchronized with getBgImg and getSliderImg so a download cannot be started and cancelled at
     * the same time; both fields end up null.
     */
    private synchronized void cancelImgHttp() {
        if (bgCall != null) {
            // 停止进行中的网络请求
            bgCall.cancel();
            bgCall = null;
        }
        if (sliderCall != null) {
            sliderCall.cancel();
            sliderCall = null;
        }
    }

    // 获取背景图
    private synchronized void getBgImg(String url) {
        // 创建请求
        Request request = new Request.Builder()
                .url(url)
                .build();
        LogD("getBgImg:" + url);
        // The earlier background call is cancelled and the old bitmap cleared, so checkImage
        // cannot pair a stale background with a new slider.
        if (bgCall != null) {
            bgCall.cancel();
            bgCall = null;
        }
        bgBitmap = null;
        bgCall = getImgHttp().newCall(request);
        bgCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogD("getBgImg onFailure:" + e.toString());
                // 重新获取，防止不存在了; a call cancelled by dismiss or a new load is not retried
                if (!call.isCanceled()) {
                    onRefresh();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogD("getBgImg onResponse:" + call.isExecuted() + " " + response.isSuccessful());
                // A successful reply is decoded on the callback thread; decodeByteArray returns
                // null for bytes it cannot decode, and checkImage then waits.
                if (response.isSuccessful()) {
                    byte[] bytes = response.body().bytes();
                    bgBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    checkImage();
                } else {
                    response.close();
                    PluginWrapper.runOnMainThread(new Runnable() {
                        public void run() {
                            dialog.showResult(false);
                        }
                    });
                }
            }
        });
    }

    // 获取滑块图
    private synchronized void getSliderImg(String url) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        LogD("getSliderImg:" + url);
        // The same reset as for the background: cancel the old call, clear the bitmap, then start
        // the new call.
        if (sliderCall != null) {
            sliderCall.cancel();
            sliderCall = null;
        }
        sliderBitmap = null;
        sliderCall = getImgHttp().newCall(request);
        sliderCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogD("getSliderImg onFailure:" + e.toString());
                // 重新获取，防止不存在了; a call cancelled by dismiss or a new load is not retried
                if (!call.isCanceled()) {
                    onRefresh();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogD("getSliderImg onResponse:" + call.isExecuted() + " " + response.isSuccessful());
                if (response.isSuccessful()) {
                    byte[] bytes = response.body().bytes();
                    sliderBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    checkImage();
                } else {
                    response.close();
                    PluginWrapper.runOnMainThread(new Runnable() {
                        public void run() {
                            dialog.showResult(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Both image callbacks call this, and whichever finishes second finds both bitmaps set.
     * Reading the fields into locals first means the posted runnable uses exactly the pair that
     * was checked, even if a new round clears the fields in the meantime.
     */
    private void checkImage() {
        final Bitmap bg = bgBitmap;
        final Bitmap slider = sliderBitmap;
        if (bg != null && slider != null && dialog != null) {
            PluginWrapper.runOnMainThread(new Runnable() {
                public void run() {
                    dialog.setCaptcha(bg, slider);
                }
            });
        }
    }
}
