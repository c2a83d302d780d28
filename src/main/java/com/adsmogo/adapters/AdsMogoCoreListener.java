/*
 * Callbacks through which an adapter reports the outcome of an ad request to its core.
 */
package com.adsmogo.adapters;

import android.view.ViewGroup;

public interface AdsMogoCoreListener {
	void requestAdSuccess(ViewGroup viewGroup, int adType);

	void requestAdFail(ViewGroup viewGroup);
}
