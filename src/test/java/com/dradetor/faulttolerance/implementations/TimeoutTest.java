/*
 * Tests @Timeout through FaultToleranceModule, as a caller gets it from Guice: synchronous calls
 * on the owned executor, an async Uni, draining the executor, and @Retry around each timed attempt.
 */
package com.dradetor.faulttolerance.implementations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;

import io.smallrye.mutiny.Uni;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.microprofile.faulttolerance.Retry;
import org.eclipse.microprofile.faulttolerance.Timeout;
import org.eclipse.microprofile.faulttolerance.exceptions.TimeoutException;
import org.junit.jupiter.api.Test;

class TimeoutTest
{
	// No limit is left at 1000 ms here: the options that OptionsTest places would replace it.
	public static class Service
	{
		/**
		 * Counts runs of the method body, so a test can check whether the body ran at all.
		 */
		final AtomicInteger attempts = new AtomicInteger();

		/**
		 * The 50 ms limit is far below the 5000 ms sleep, so every call times out.
		 */
		@Timeout(50)
		public String slow() throws InterruptedException
		{
			Thread.sleep(5000);
			return "late";
		}

		@Timeout(500)
		public void failing() throws IOException
		{
			// The test expects this IOException itself, with its message, and not a
			// TimeoutException or another wrapper.
			throw new IOException("own failure");
		}

		/**
		 * The test expects an IllegalArgumentException and attempts still at 0. So the limit is
		 * checked before the body runs.
		 */
		@Timeout(0)
		public void zero()
		{
			attempts.incrementAndGet();
		}

		@Timeout(50)
		public Uni<String> slowUni()
		{
			// nothing() never emits an item or a failure, so only the 50 ms timeout can end it.
			// The 5 s atMost in the test is a backstop.
			return Uni.createFrom().nothing();
		}

		@Timeout(500)
		public String quick()
		{
			return "ok";
		}

		/**
		 * RetryInterceptor is bound first, so it wraps the timeout. The first attempt sleeps past
		 * 50 ms and times out, the retry returns at once, and the result is "attempt 2".
		 */
		@Retry(maxRetries = 2, jitter = 0)
		@Timeout(50)
		public String slowFirst() throws InterruptedException
		{
			if (attempts.incrementAndGet() == 1)
			{
				Thread.sleep(5000);
			}
			return "attempt " + attempts.get();
		}
	}

	private final Service service = Guice.createInjector(new FaultToleranceModule()).getInstance(Service.class);

	@Test
	void slowSynchronousCallTimesOut()
	{
		TimeoutException failure = assertThrows(TimeoutException.class, service::slow);
		// PT0.05S is how Duration prints the 50 ms limit.
		assertEquals("Method slow timed out after PT0.05S", failure.getMessage());
	}

	@Test
	void ownCheckedExceptionReachesTheCallerUnwrapped()
	{
		assertEquals("own failure", assertThrows(IOException.class, service::failing).getMessage());
	}

	@Test
	void zeroLimitIsRefusedBeforeTheMethodRuns()
	{
		assertThrows(IllegalArgumentException.class, service::zero);
		assertEquals(0, service.attempts.get());
	}

	@Test
	void slowUniFailsWithTimeout()
	{
		assertThrows(TimeoutException.class, () -> service.slowUni().await().atMost(Duration.ofSeconds(5)));
	}

	@Test
	void shutdownExecutorDrainsAndLaterCallsStillWork()
	{
		assertEquals("ok", service.quick());
		// After shutdownExecutor returns true, the next quick() call must still return "ok". This
		// shows calls keep working after the executor is shut down.
		assertTrue(TimeoutInterceptor.shutdownExecutor());
		assertEquals("ok", service.quick());
	}

	@Test
	void retryIsOutermostSoATimedOutAttemptIsRetried() throws InterruptedException
	{
		assertEquals("attempt 2", service.slowFirst());
	}
}
