/*
 * Makes the threads of the background task pool. Each is a daemon named "BackgroundTask #n", with
 * n counting up from 1 across all threads this factory has made.
 */
package com.elmelia.client.android;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads of the background task pool.
 */
final class BackgroundThreadFactory implements ThreadFactory {
	private final AtomicInteger count = new AtomicInteger(1);

	@Override
	public Thread newThread(Runnable r) {
		Thread thread = new Thread(r, "BackgroundTask #" + count.getAndIncrement());
		// Daemon threads do not keep the JVM alive, so pending background work never holds the
		// process open.
		thread.setDaemon(true);
		return thread;
	}
}
