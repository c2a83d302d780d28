/*
 * Base of the ad adapters. The core hands an adapter its listeners and its own reference, then
 * calls handle(); the adapter reports through the listeners. The timer calls requestTimeOut()
 * on the UI thread unless shoutdownTimer() comes first.
 */
package com.adsmogo.adapters;

import android.os.Handler;
import android.os.Looper;

import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.interstitial.AdsMogoInterstitialCore;
import com.adsmogo.model.obj.Ration;

import java.lang.ref.WeakReference;

public abstract class AdsMogoAdapter {

	/**
	 * Network and timer timeout, in milliseconds.
	 */
	public static int TIMEOUT_TIME = 20000;

	protected final WeakReference<AdsMogoConfigInterface> adsMogoConfigInterfaceReference;
	private final Ration ration;

	public AdsMogoCoreListener adsMogoCoreListener;
	public AdsMogoReadyCoreListener adsMogoReadyCoreListener;
	public AdsMogoInterstitialCloseedListener adsMogoInterstitialCloseedListener;
	public WeakReference<AdsMogoInterstitialCore> adsMogoInterstitialCoreReference;

	private final Handler timerHandler = new Handler(Looper.getMainLooper());
	private final Runnable timeOut = new Runnable() {
		public void run() {
			requestTimeOut();
		}
	};
	private boolean readyed;

	public AdsMogoAdapter(AdsMogoConfigInterface adsMogoConfigInterface, Ration ration) {
		this.adsMogoConfigInterfaceReference = new WeakReference<AdsMogoConfigInterface>(adsMogoConfigInterface);
		this.ration = ration;
	}

	public Ration getRation() {
		return ration;
	}

	public void setReadyed(boolean readyed) {
		this.readyed = readyed;
	}

	public void startTimer(int ms) {
		shoutdownTimer();
		timerHandler.postDelayed(timeOut, ms);
	}

	public void startFullTimer() {
		startTimer(TIMEOUT_TIME);
	}

	public void shoutdownTimer() {
		timerHandler.removeCallbacks(timeOut);
	}

	public abstract void handle();

	public abstract Ration click();

	public abstract void finish();

	public abstract void requestTimeOut();

	public void showInterstitialAd() {
	}

	public void onPageComplete() {
	}

	public void sendMogoCloseed() {
	}
}
