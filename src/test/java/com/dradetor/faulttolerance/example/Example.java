/*
 * The README's example: gets a service from Guice with FaultToleranceModule, as a caller would,
 * calls a @Retry method that fails twice before it succeeds, then a @Timeout method that runs past
 * its limit, and prints what comes back.
 */
package com.dradetor.faulttolerance.example;

import com.dradetor.faulttolerance.implementations.FaultToleranceModule;
import com.google.inject.Guice;

import org.eclipse.microprofile.faulttolerance.Retry;
import org.eclipse.microprofile.faulttolerance.Timeout;
import org.eclipse.microprofile.faulttolerance.exceptions.TimeoutException;

public class Example
{
	public static class Service
	{
		private int attempts;

		// Explicit values, so the options that the tests place on this classpath don't apply.
		@Retry(maxRetries = 5, delay = 10)
		public String flaky()
		{
			attempts++;
			if (attempts < 3)
			{
				throw new IllegalStateException("attempt " + attempts + " failed");
			}
			return "flaky() succeeded after " + attempts + " attempts";
		}

		@Timeout(100)
		public String slow() throws InterruptedException
		{
			Thread.sleep(2000);
			return "slow() finished";
		}
	}

	public static void main(String[] args) throws Exception
	{
		Service service = Guice.createInjector(new FaultToleranceModule()).getInstance(Service.class);
		System.out.println(service.flaky());
		try
		{
			System.out.println(service.slow());
		}
		catch (TimeoutException e)
		{
			System.out.println("slow() failed: " + e.getMessage());
		}
		// Mutiny's timer, which waits out the retry delay, keeps a non-daemon thread alive.
		System.exit(0);
	}
}
