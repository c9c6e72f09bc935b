/*
 * Holds one lazily created virtual-thread executor under a lock: get returns or creates it, and
 * drain detaches it under the same lock before shutting it down outside the lock, so tasks
 * submitted afterwards land on a new executor.
 */
package com.dradetor.faulttolerance.implementations;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Lazily creates a virtual-thread executor. Creation and detachment are
 * synchronized, so each drain takes the executor that is current at that moment.
 */
final class OwnedExecutor
{
	private ExecutorService executor;

	synchronized ExecutorService get()
	{
		if (executor == null)
		{
			executor = Executors.newVirtualThreadPerTaskExecutor();
		}
		return executor;
	}

	/**
	 * Detaches the current executor (subsequent calls create a fresh one),
	 * shuts it down and waits for it to terminate.
	 */
	boolean drain(long timeout, TimeUnit unit)
	{
		ExecutorService current;
		synchronized (this)
		{
			current = executor;
			executor = null;
		}
		if (current == null)
		{
			return true;
		}
		// shutdownNow interrupts running tasks; the result reports whether they all ended within
		// the timeout.
		current.shutdownNow();
		try
		{
			return current.awaitTermination(timeout, unit);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
