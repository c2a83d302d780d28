/*
 * Shows a page's full-screen custom view (such as an HTML5 video) over the whole activity.
 */
package com.jallatix.android;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Adds a page's custom view over the whole activity's decor view, using the cover-screen layout
 * params. On hide it removes the view and calls the page's callback so the page can restore its
 * content. Only one custom view is kept at a time: a second show first hides the current one.
 * isCustomViewShowing reports whether a view is up.
 */
public class FullscreenChromeClient extends WebChromeClient {

	private final Activity activity;
	private View customView;
	private CustomViewCallback customViewCallback;

	public FullscreenChromeClient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// The old view is hidden and its callback told before the new view replaces it, so no
		// earlier view is left on screen.
		if (customView != null) {
			onHideCustomView();
		}
		customView = view;
		customViewCallback = callback;
		((ViewGroup) activity.getWindow().getDecorView()).addView(view, JallaTixActivity.COVER_SCREEN_PARAMS);
	}

	@Override
	public void onHideCustomView() {
		if (customView == null) {
			return;
		}
		((ViewGroup) customView.getParent()).removeView(customView);
		// Cleared before the callback runs, so a hide call made from inside the callback returns
		// early instead of removing the view twice.
		customView = null;
		customViewCallback.onCustomViewHidden();
		customViewCallback = null;
	}

	public boolean isCustomViewShowing() {
		return customView != null;
	}
}
