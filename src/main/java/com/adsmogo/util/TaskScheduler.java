package com.adsmogo.util;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs an adapter's network work off the UI thread.
 */
public class TaskScheduler {

	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	/**
	 * Returns true when the task was accepted.
	 */
	public boolean schedule(Runnable task, long delay, TimeUnit unit) {
		try {
			executor.schedule(task, delay, unit);
			return true;
		} catch (RejectedExecutionException e) {
			return false;
		}
	}
}
