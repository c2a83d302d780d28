package com.adsmogo.interstitial;

import android.app.Activity;
import android.os.Handler;

import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.util.TaskScheduler;

import java.lang.ref.WeakReference;

/**
 * What an adapter asks of the core that runs it.
 */
public interface AdsMogoConfigInterface {
	Handler getHandler();

	WeakReference<Activity> getActivityReference();

	TaskScheduler getScheduler();

	AdsMogoConfigCenter getAdsMogoConfigCenter();
}
