/*
 * Lets an adapter tell its core that an ad source is ready.
 */
package com.adsmogo.adapters;

public interface AdsMogoReadyCoreListener {
	void onReadyed(String rationName);
}
