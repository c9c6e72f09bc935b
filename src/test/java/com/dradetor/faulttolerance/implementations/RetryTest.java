/*
 * Tests @Retry through FaultToleranceModule, as a caller gets it from Guice: the synchronous loop
 * and its rules, then the async return types, which are retried by resubscribing.
 */
package com.dradetor.faulttolerance.implementations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;

import io.smallrye.mutiny.Uni;
import io.vertx.core.Context;
import io.vertx.core.Future;
import io.vertx.core.Vertx;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.microprofile.faulttolerance.Retry;
import org.junit.jupiter.api.Test;

class RetryTest
{
	// maxRetries is never left at 3 here: the options that OptionsTest places would replace it.
	public static class Service
	{
		/**
		 * Counts how many times the real method body ran. The assertions compare this against the
		 * number of attempts expected from each annotation.
		 */
		final AtomicInteger attempts = new AtomicInteger();

		/**
		 * The first call plus two retries makes three attempts. So the last thrown message the
		 * caller sees is "attempt 3".
		 */
		@Retry(maxRetries = 2, jitter = 0)
		public void failing() throws IOException
		{
			throw new IOException("attempt " + attempts.incrementAndGet());
		}

		/**
		 * FileNotFoundException is an IOException, so it matches both retryOn and abortOn. The
		 * test expects only one attempt, so abortOn decides.
		 */
		@Retry(maxRetries = 5, jitter = 0, retryOn = IOException.class, abortOn = FileNotFoundException.class)
		public void aborted() throws IOException
		{
			attempts.incrementAndGet();
			throw new FileNotFoundException();
		}

		/**
		 * IllegalStateException is not an IOException, so it falls outside retryOn and the test
		 * expects a single attempt.
		 */
		@Retry(maxRetries = 5, jitter = 0, retryOn = IOException.class)
		public void outsideRetryOn()
		{
			attempts.incrementAndGet();
			throw new IllegalStateException();
		}

		/**
		 * maxRetries = -1 sets no count limit, so maxDuration of 100 ms is the only bound. The
		 * test only expects more than one attempt.
		 */
		@Retry(maxRetries = -1, delay = 10, jitter = 0, maxDuration = 100)
		public void unlimited() throws IOException
		{
			attempts.incrementAndGet();
			throw new IOException();
		}

		@Retry(maxRetries = 5, jitter = 0)
		public Uni<String> uni()
		{
			// failure() runs when the method is called, not when the Uni is subscribed. So the
			// three attempts the test expects mean the method body itself ran three times.
			IOException failure = failure();
			return failure != null ? Uni.createFrom().failure(failure) : Uni.createFrom().item("ok");
		}

		@Retry(maxRetries = 5, jitter = 0)
		public CompletionStage<String> stage()
		{
			IOException failure = failure();
			return failure != null ? CompletableFuture.failedStage(failure) : CompletableFuture.completedStage("ok");
		}

		@Retry(maxRetries = 5, delay = 10, jitter = 0)
		public Future<String> future()
		{
			IOException failure = failure();
			return failure != null ? Future.failedFuture(failure) : Future.succeededFuture("ok");
		}

		// Null from the third attempt on, so an async method succeeds after two retries.
		private IOException failure()
		{
			// Attempts 1 and 2 get an IOException. Attempt 3 and any later attempt get null.
			int attempt = attempts.incrementAndGet();
			return attempt < 3 ? new IOException("attempt " + attempt) : null;
		}
	}

	/**
	 * The module's matcher also checks the declaring class, so failing() is intercepted though it
	 * carries no annotation. One retry makes two attempts.
	 */
	@Retry(maxRetries = 1, jitter = 0)
	public static class AnnotatedClass
	{
		final AtomicInteger attempts = new AtomicInteger();

		public void failing()
		{
			attempts.incrementAndGet();
			throw new IllegalStateException();
		}
	}

	/**
	 * Each call builds a new injector, so every instance has its own attempts counter.
	 */
	private static <T> T create(Class<T> type)
	{
		return Guice.createInjector(new FaultToleranceModule()).getInstance(type);
	}

	private final Service service = create(Service.class);

	@Test
	void synchronousMethodIsRetriedAndTheLastFailureReachesTheCaller()
	{
		IOException failure = assertThrows(IOException.class, service::failing);
		assertEquals("attempt 3", failure.getMessage());
		assertEquals(3, service.attempts.get());
	}

	@Test
	void abortOnWinsOverRetryOn()
	{
		assertThrows(FileNotFoundException.class, service::aborted);
		assertEquals(1, service.attempts.get());
	}

	@Test
	void failureOutsideRetryOnIsNotRetried()
	{
		assertThrows(IllegalStateException.class, service::outsideRetryOn);
		assertEquals(1, service.attempts.get());
	}

	@Test
	void unlimitedRetriesEndAtMaxDuration()
	{
		assertThrows(IOException.class, service::unlimited);
		assertTrue(service.attempts.get() > 1);
	}

	@Test
	void classLevelRetryCoversItsMethods()
	{
		AnnotatedClass annotated = create(AnnotatedClass.class);
		assertThrows(IllegalStateException.class, annotated::failing);
		assertEquals(2, annotated.attempts.get());
	}

	@Test
	void retryThatWouldBlockAnEventLoopIsRefused() throws Exception
	{
		Vertx vertx = Vertx.vertx();
		CompletableFuture<Throwable> thrown = new CompletableFuture<>();
		// runOnContext runs the lambda on a Vert.x event-loop thread. There, the test expects the
		// retry to be refused instead of blocking.
		vertx.runOnContext(ignored -> {
			try
			{
				// The body only throws IOException, so an IllegalStateException caught here can
				// only come from the interceptor, after a single run of the body.
				service.failing();
			}
			catch (Throwable failure)
			{
				thrown.complete(failure);
			}
		});
		// The timed get makes the test fail rather than hang if the lambda never completes the
		// future.
		assertInstanceOf(IllegalStateException.class, thrown.get(5, TimeUnit.SECONDS));
		assertEquals(1, service.attempts.get());
		vertx.close();
	}

	@Test
	void asynchronousMethodIsRetriedByResubscribing() throws Exception
	{
		assertEquals("ok", service.uni().await().indefinitely());
		assertEquals(3, service.attempts.get());
		// A second instance is needed because service.attempts is already 3, and failure() would
		// now return null at once.
		Service other = create(Service.class);
		assertEquals("ok", other.stage().toCompletableFuture().get(5, TimeUnit.SECONDS));
		assertEquals(3, other.attempts.get());
	}

	@Test
	void vertxFutureIsRetriedAndCompletesOnTheCallersContext() throws Exception
	{
		Vertx vertx = Vertx.vertx();
		CompletableFuture<Boolean> sameContext = new CompletableFuture<>();
		vertx.runOnContext(ignored -> {
			Context context = Vertx.currentContext();
			// The context is captured on the event loop and compared inside onSuccess. True means
			// the result came back on the caller's context, even after the 10 ms retry delays.
			service.future().onSuccess(item -> sameContext.complete(Vertx.currentContext() == context));
		});
		assertTrue(sameContext.get(5, TimeUnit.SECONDS));
		assertEquals(3, service.attempts.get());
		vertx.close();
	}
}
