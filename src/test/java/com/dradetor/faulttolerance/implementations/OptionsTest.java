/*
 * Tests the global @FaultToleranceOptions placed on this class: the pre-startup finds it on the
 * classpath, and @Retry/@Timeout values left at their defaults take its values.
 */
package com.dradetor.faulttolerance.implementations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dradetor.faulttolerance.FaultToleranceOptions;
import com.google.inject.Guice;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.microprofile.faulttolerance.Retry;
import org.eclipse.microprofile.faulttolerance.Timeout;
import org.eclipse.microprofile.faulttolerance.exceptions.TimeoutException;
import org.junit.jupiter.api.Test;

@FaultToleranceOptions(retryMaxRetries = 1, timeoutValue = 50)
class OptionsTest
{
	public static class Service
	{
		final AtomicInteger attempts = new AtomicInteger();

		/**
		 * maxRetries is left at its default of 3, so the options' retryMaxRetries of 1 applies:
		 * one call plus one retry. jitter = 0 keeps the delay between attempts fixed.
		 */
		@Retry(jitter = 0)
		public void defaultRetries()
		{
			attempts.incrementAndGet();
			throw new IllegalStateException();
		}

		/**
		 * An explicit maxRetries of 2 differs from the default, so the options don't replace it:
		 * one call plus two retries.
		 */
		@Retry(maxRetries = 2, jitter = 0)
		public void explicitRetries()
		{
			attempts.incrementAndGet();
			throw new IllegalStateException();
		}

		/**
		 * No value is given, so the 1000 ms default gives way to the options' 50 ms. The 5000 ms
		 * sleep overruns either limit.
		 */
		@Timeout
		public void defaultTimeout() throws InterruptedException
		{
			Thread.sleep(5000);
		}

		@Timeout(100)
		public void explicitTimeout() throws InterruptedException
		{
			Thread.sleep(5000);
		}
	}

	/**
	 * JUnit creates a new test instance for each test method, so each test gets a fresh injector
	 * and a Service whose attempts start at zero.
	 */
	private final Service service = Guice.createInjector(new FaultToleranceModule()).getInstance(Service.class);

	@Test
	void retryLeftAtItsDefaultTakesTheOptionsValue()
	{
		assertThrows(IllegalStateException.class, service::defaultRetries);
		// 2 attempts: the first call plus the one retry from retryMaxRetries = 1.
		assertEquals(2, service.attempts.get());
		// Both calls share one Service, so the counter is reset before the second count is
		// checked.
		service.attempts.set(0);
		assertThrows(IllegalStateException.class, service::explicitRetries);
		assertEquals(3, service.attempts.get());
	}

	@Test
	void timeoutLeftAtItsDefaultTakesTheOptionsValue()
	{
		// PT0.05S is how Duration prints 50 ms, which shows the options' value was used.
		assertEquals("Method defaultTimeout timed out after PT0.05S",
				assertThrows(TimeoutException.class, service::defaultTimeout).getMessage());
		assertEquals("Method explicitTimeout timed out after PT0.1S",
				assertThrows(TimeoutException.class, service::explicitTimeout).getMessage());
	}
}
