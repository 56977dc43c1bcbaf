package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.topfun.tool.LogUtils;

/**
 * Firebase Dynamic Links for invites: reads the link the app was opened with, and builds, shortens
 * and shares an invite link. The share reports "1" to its listener, a failed shortening "0".
 */
public class FirebaseHelper {
	private static final String TAG = "FirebaseHelper";
	private static FirebaseHelper sInstance = null;
	private Activity mActivity = null;
	private String mUrl = "";
	private String mEditContent = "";
	private String mTitle = "";
	private String mContent = "";
	private String mImg = "";

	public static FirebaseHelper getInstance() {
		if (sInstance == null) {
			sInstance = new FirebaseHelper();
		}
		return sInstance;
	}

	public void init(Activity activity) {
		mActivity = activity;
		if (FirebaseApp.getApps(activity).isEmpty()) {
			FirebaseApp.initializeApp(activity);
		}
	}

	/**
	 * Hands the invite link the app was opened with to onSuccess; no link, or a lookup that
	 * fails, goes to onFailure.
	 */
	public void getDataUrl(final OnSuccessListener<String> onSuccess, final OnFailureListener onFailure) {
		try {
			FirebaseDynamicLinks.getInstance().getDynamicLink(mActivity.getIntent())
					.addOnSuccessListener(mActivity, new OnSuccessListener<PendingDynamicLinkData>() {
						@Override
						public void onSuccess(PendingDynamicLinkData data) {
							if (data == null || data.getLink() == null) {
								onFailure.onFailure(new IllegalStateException("no invite link"));
								return;
							}
							onSuccess.onSuccess(data.getLink().toString());
						}
					})
					.addOnFailureListener(mActivity, onFailure);
		} catch (Exception e) {
			LogUtils.LogE(TAG, "getDataUrl " + e);
			onFailure.onFailure(e);
		}
	}

	public void setEditContent(String content) {
		mEditContent = content;
	}

	public void setSocialParam(String title, String content, String img) {
		mTitle = title;
		mContent = content;
		mImg = img;
	}

	public void setUrl(String domain) {
		mUrl = domain;
	}

	private DynamicLink.Builder newLink(Uri link) {
		return FirebaseDynamicLinks.getInstance().createDynamicLink()
				.setLink(link)
				.setDomainUriPrefix(mUrl)
				.setAndroidParameters(new DynamicLink.AndroidParameters.Builder(mActivity.getPackageName()).build())
				.setSocialMetaTagParameters(new DynamicLink.SocialMetaTagParameters.Builder()
						.setTitle(mTitle)
						.setDescription(mContent)
						.setImageUrl(Uri.parse(mImg))
						.build());
	}

	/**
	 * The long invite link for link under the current domain, or link itself while no domain is
	 * set.
	 */
	public Uri buildDeepLink(Uri link) {
		if (mUrl.isEmpty()) {
			return link;
		}
		return newLink(link).buildDynamicLink().getUri();
	}

	/**
	 * Shortens the invite link and shares the edit content with it, then reports "1"; a failed
	 * shortening reports "0". A link already under the domain is shortened as it is.
	 */
	public void buildShortDeepLink(Uri link, final OnSuccessListener<String> onSuccess) {
		DynamicLink.Builder builder = link.toString().startsWith(mUrl)
				? FirebaseDynamicLinks.getInstance().createDynamicLink().setLongLink(link)
				: newLink(link);
		builder.buildShortDynamicLink()
				.addOnSuccessListener(mActivity, new OnSuccessListener<ShortDynamicLink>() {
					@Override
					public void onSuccess(ShortDynamicLink shortLink) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.putExtra(Intent.EXTRA_TEXT, mEditContent + " " + shortLink.getShortLink());
						intent.setType("text/plain");
						mActivity.startActivity(Intent.createChooser(intent, mTitle));
						onSuccess.onSuccess("1");
					}
				})
				.addOnFailureListener(mActivity, new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						LogUtils.LogE(TAG, "buildShortDeepLink " + e);
						onSuccess.onSuccess("0");
					}
				});
	}
}
