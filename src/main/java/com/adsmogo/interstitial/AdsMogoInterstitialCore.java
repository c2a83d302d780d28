/*
 * Runs one interstitial adapter for an activity: hands it its listeners, starts it, shows the ad
 * once the adapter is ready, counts its clicks and logs how it ends.
 */
package com.adsmogo.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.adapters.AdsMogoCoreListener;
import com.adsmogo.adapters.AdsMogoInterstitialCloseedListener;
import com.adsmogo.adapters.AdsMogoReadyCoreListener;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.L;
import com.adsmogo.util.TaskScheduler;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Drives one interstitial adapter for an activity and serves as its config source and as all three
 * of its listeners. start wires the listeners and a weak back-reference into the adapter, then
 * calls handle. onReadyed makes the adapter show its ad, and the outcome callbacks only write log
 * lines under the "AdsMOGO SDK" tag, which the tests read. The adapter's background work runs on
 * the single scheduler, and countClick keeps a per-source click tally.
 */
public class AdsMogoInterstitialCore implements AdsMogoConfigInterface, AdsMogoCoreListener,
		AdsMogoReadyCoreListener, AdsMogoInterstitialCloseedListener {

	private static final String TAG = "AdsMOGO SDK";

	private final WeakReference<Activity> activityReference;
	private final AdsMogoConfigCenter configCenter;
	/**
	 * new Handler() binds to the looper of the constructing thread, so the core must be built on a
	 * thread that has one, such as the UI thread.
	 */
	private final Handler handler = new Handler();
	private final TaskScheduler scheduler = new TaskScheduler();
	/**
	 * Keyed by Ration, which does not override equals, so counts are kept per Ration object rather
	 * than per name.
	 */
	private final Map<Ration, Integer> clicks = new HashMap<Ration, Integer>();
	/**
	 * Set by start; onReadyed dereferences it, so start must come before any ready callback.
	 */
	private AdsMogoAdapter adapter;

	public AdsMogoInterstitialCore(Activity activity, AdsMogoConfigCenter configCenter) {
		this.activityReference = new WeakReference<Activity>(activity);
		this.configCenter = configCenter;
	}

	/**
	 * Hands the adapter its listeners and this core, then starts its request.
	 */
	public void start(AdsMogoAdapter adapter) {
		this.adapter = adapter;
		// The listeners are set before handle() because the adapter may report through them as
		// soon as it starts.
		adapter.adsMogoCoreListener = this;
		adapter.adsMogoReadyCoreListener = this;
		adapter.adsMogoInterstitialCloseedListener = this;
		// Held weakly, so the adapter does not keep the core alive.
		adapter.adsMogoInterstitialCoreReference = new WeakReference<AdsMogoInterstitialCore>(this);
		adapter.handle();
	}

	public Handler getHandler() {
		return handler;
	}

	public WeakReference<Activity> getActivityReference() {
		return activityReference;
	}

	public TaskScheduler getScheduler() {
		return scheduler;
	}

	public AdsMogoConfigCenter getAdsMogoConfigCenter() {
		return configCenter;
	}

	public void onReadyed(String rationName) {
		L.i(TAG, "interstitial ready: " + rationName);
		// The ad is shown only after the adapter says it is ready, not when start is called.
		adapter.showInterstitialAd();
	}

	public void requestAdSuccess(ViewGroup viewGroup, int adType) {
		L.i(TAG, "interstitial shown, type " + adType);
	}

	public void requestAdFail(ViewGroup viewGroup) {
		L.e(TAG, "interstitial failed");
	}

	public void onInterstitialCloseed() {
		L.i(TAG, "interstitial closed");
	}

	/**
	 * synchronized protects the plain HashMap in case clicks are counted from more than one
	 * thread.
	 */
	public synchronized void countClick(Ration ration) {
		final Integer count = clicks.get(ration);
		// The first click of a source stores 1; a later click adds one to the stored count, so 2
		// becomes 3.
		final int now = count == null ? 1 : count + 1;
		clicks.put(ration, now);
		L.i(TAG, "clicks of " + ration.name + ": " + now);
	}
}
