/*
 * A web view set up for ad pages: JavaScript on, and links open in the same view.
 */
package com.jallatix.android;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BaseWebView extends WebView {

	public BaseWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient());
	}
}
