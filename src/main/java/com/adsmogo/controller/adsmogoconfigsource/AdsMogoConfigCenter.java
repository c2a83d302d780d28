package com.adsmogo.controller.adsmogoconfigsource;

/**
 * The ad configuration that a core runs with; 128 is the interstitial ad type.
 */
public class AdsMogoConfigCenter {

	private final int adType;

	public AdsMogoConfigCenter(int adType) {
		this.adType = adType;
	}

	public int getAdType() {
		return adType;
	}
}
