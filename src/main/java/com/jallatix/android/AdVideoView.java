/*
 * The video view of a full-screen video ad. While a Callback is set, the view leaving its window
 * makes the activity release the video.
 */
package com.jallatix.android;

import android.content.Context;
import android.widget.VideoView;

public class AdVideoView extends VideoView {

	private Callback callback;

	public AdVideoView(Context context) {
		super(context);
	}

	/**
	 * Null detaches the view from its activity.
	 */
	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (callback != null) {
			callback.activity.onVideoViewDestroy();
		}
	}

	public static class Callback {
		final JallaTixActivity activity;

		public Callback(JallaTixActivity activity) {
			this.activity = activity;
		}
	}
}
