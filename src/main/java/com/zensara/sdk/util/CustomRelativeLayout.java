package com.zensara.sdk.util;

import android.content.Context;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.appcompat.R;

/**
 * RelativeLayout holding a full-size web view whose scroll container is set to false.
 */
public class CustomRelativeLayout extends RelativeLayout {

    /**
     * The web view.
     */
    private WebView mWebView;

    /**
     * Creates the layout and adds the web view, aligned to the parent's bottom.
     *
     * @param context the context
     */
    public CustomRelativeLayout(Context context) {
        // The web view fills the whole layout. It is the only child, so getTheWebView returns the
        // layout's whole content.
        super(context);
        mWebView = new WebView(context);
        mWebView.setId(R.anim.btn_checkbox_to_checked_icon_null_animation);
        // A view that is not a scroll container is not taken as one to shrink when the window
        // resizes for a soft input area.
        mWebView.setScrollContainer(false);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mWebView.setLayoutParams(layoutParams);
        addView(mWebView);
    }

    /**
     * Gets the web view.
     *
     * @return the web view
     */
    public WebView getTheWebView() {
        return mWebView;
    }
}
