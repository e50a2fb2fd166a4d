package com.elmelia.client.android;

import android.os.Process;

import com.elmelia.client.android.AdUtils.AdLogger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs doInBackground on a shared, bounded thread pool. Results are not delivered anywhere;
 * failures are only logged from done().
 */
abstract class BackgroundTask<Params, Progress, Result> {    
	/**
	 * An override of {@link Callable} so that we can access the parameters that should be passed
	 * into {@code doInBackground} method.
	 */
	private static abstract class TaskCallable<Params, Result> implements Callable<Result> {
		Params[] params;
	}

	/** A work queue for holding tasks that are ready to be started as soon as threads become 
	 * available.  This queue should persist throughout the life of the client. */
	private static final BlockingQueue<Runnable> workQueue =
		new LinkedBlockingQueue<Runnable>(5);

	/** Factory for the background threads. */
	private static final ThreadFactory threadFactory = new BackgroundThreadFactory();

	/**
	 * A thread pool executor with 2 core threads, up to 5 threads in total, idle threads
	 * kept alive for 10 seconds, and a work queue of up to five tasks.
	 */
	private static final ThreadPoolExecutor executor 
		= new ThreadPoolExecutor(2, 5, 10, TimeUnit.SECONDS, workQueue, threadFactory);

	private final FutureTask<Result> future;

	private final TaskCallable<Params, Result> worker;


	public BackgroundTask() {
		worker = new TaskCallable<Params, Result>() {
			public Result call() throws Exception {
                // This lowers the priority of the pool thread, which keeps that priority for any
                // later tasks it runs.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				return doInBackground(params);
			}
		};

		future = new FutureTask<Result>(worker) {
			@Override
			protected void done() {
				try {
					get();
				} catch (InterruptedException e) {
					AdLogger.info(this, e.toString());
				} catch (ExecutionException e) {
					AdLogger.warn(this, "An error occured while executing doInBackground(). " 
							+ e.getCause());
				} catch (CancellationException e) {
					AdLogger.warn(this, "Action was cancelled while executing " +
							"doInBackground(). " + e);
				} catch (Throwable t) {
					AdLogger.warn(this, "An error occured while executing doInBackground(). " + t);
				}
			}
		};
	}

    /**
    * Override this method to perform a computation on a background thread.
    *
    * @param params The parameters of the task.
    *
    * @return A result
    */
	public abstract Result doInBackground(Params... params);

	/**
	 * Each instance wraps a single FutureTask, so it can run only once. A second execute would not
	 * run doInBackground again.
	 */
	public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
		try {
			// The params are stored before the task is queued, so the worker thread reads them
			// when it runs.
			worker.params = params;
			executor.execute(future);
		} catch(Throwable t) {
			AdLogger.warn(this, "Exception while executing in background - " + t);
		}
		return this;
	}
}
