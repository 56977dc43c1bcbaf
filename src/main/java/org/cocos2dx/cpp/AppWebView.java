/*
 * Hosts one web page in an activity and links it to the game through static fields. onCreate
 * builds the WebView from the extras and exposes JsBridge as window.app. getData returns sendData,
 * and sendData stores the page's answer in DominoQQ97AppActivity.webviewData. actInstance lets
 * other code reach the open page, and finishJsCmd is run after loads finish.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.topfun.tool.LogUtils;
import com.zensara.sdk.util.CustomRelativeLayout;

/**
 * In-app web page. Extras: url, fullscreen, cache (use the web cache) and backActivityClass, the
 * screen that back returns to. The page reads sendData and hands data back through the "app"
 * JavaScript object; finishJsCmd runs each time a page finishes loading.
 */
public class AppWebView extends Activity {
	private static final String TAG = "AppWebView";
	/**
	 * Points at the most recent instance. onDestroy clears it only if it still points at the
	 * instance being destroyed.
	 */
	public static Activity actInstance = null;
	public static String finishJsCmd = "";
	public static String sendData = "";
	private WebView mWebView = null;

	/**
	 * What the page sees as window.app.
	 */
	public static class JsBridge {
		@JavascriptInterface
		public String getData() {
			return sendData;
		}

		@JavascriptInterface
		public void sendData(String data) {
			LogUtils.LogD(TAG, "sendData " + data);
			// Called from the page. WebView runs JavascriptInterface methods on its own thread,
			// not on the main thread.
			DominoQQ97AppActivity.webviewData = data;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actInstance = this;
		Intent intent = getIntent();
		if (intent.getBooleanExtra("fullscreen", false)) {
			// Set before setContentView so the window starts without the status bar.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		CustomRelativeLayout layout = new CustomRelativeLayout(this);
		setContentView(layout);
		mWebView = layout.getTheWebView();
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setCacheMode(intent.getBooleanExtra("cache", false)
				? WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_NO_CACHE);
		mWebView.addJavascriptInterface(new JsBridge(), "app");
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				LogUtils.LogD(TAG, "onPageFinished " + url);
				if (finishJsCmd != null && !finishJsCmd.isEmpty()) {
					// Runs after each finished load, not only the first one, and is skipped when
					// the command is null or empty.
					view.evaluateJavascript(finishJsCmd, null);
				}
			}
		});
		String url = intent.getStringExtra("url");
		LogUtils.LogD(TAG, "load " + url);
		mWebView.loadUrl(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back steps through the page history first and leaves the activity only when there is
			// no history left.
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				close();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void close() {
		// An already open target screen is brought to the front rather than started as a new copy.
		// Without the extra, the activity just finishes.
		Class<?> back = (Class<?>) getIntent().getSerializableExtra("backActivityClass");
		if (back != null) {
			Intent intent = new Intent(this, back);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		// Checked so that destroying an older instance does not clear the field of a newer one.
		if (actInstance == this) {
			actInstance = null;
		}
		mWebView.destroy();
		super.onDestroy();
	}
}
