/*
 * Lets an adapter tell its core that the interstitial was closed.
 */
package com.adsmogo.adapters;

public interface AdsMogoInterstitialCloseedListener {
	void onInterstitialCloseed();
}
