/*
 * One full-screen ad shown by JallaTixActivity. The library's caller gives it a Listener and
 * starts it; the activity tells the listener when it is created and destroyed.
 */
package com.jallatix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;

public class AdInstance {

	public interface Listener {
		void onAdActivityCreate(AdInstance adInstance);

		void onAdActivityDestroy(AdInstance adInstance);
	}

	// 0 stands for a missing adview_id extra, so ids start at 1.
	private static final AtomicInteger lastId = new AtomicInteger();

	public Listener mListener;

	public AdInstance(Listener listener) {
		mListener = listener;
	}

	/**
	 * Registers this ad under a fresh id and starts JallaTixActivity with the given extras ("type",
	 * "lpg" and, for a video, its report parameters).
	 */
	public void start(Activity activity, Bundle extras) {
		final int id = lastId.incrementAndGet();
		JallaTixActivity.adRegistry.put(id, this);
		final Intent intent = new Intent(activity, JallaTixActivity.class);
		intent.putExtras(extras);
		intent.putExtra(JallaTixActivity.EXTRA_ADVIEW_ID, id);
		activity.startActivity(intent);
	}
}
