/*
 * The web view of a full-screen web ad: loads the intent's "lpg" page.
 */
package com.jallatix.android;

import android.app.Activity;
import android.content.Intent;

public class AdWebView extends BaseWebView {

	public AdWebView(Activity activity, Intent intent) {
		super(activity);
		loadUrl(intent.getStringExtra("lpg"));
	}
}
