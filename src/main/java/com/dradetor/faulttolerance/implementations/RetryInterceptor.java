/*
 * Enforces MicroProfile @Retry, taking the annotation from the method or else its declaring class.
 * Policy turns the annotation into nanosecond limits and decides, for each failure, whether to
 * retry and how long to wait first. Synchronous methods retry in a loop that blocks between
 * attempts. Methods returning Uni, CompletionStage, CompletableFuture or a Vert.x Future are
 * retried by resubscribing a Uni, which is then converted back to the declared type.
 */
package com.dradetor.faulttolerance.implementations;

import com.dradetor.faulttolerance.FaultToleranceOptions;

import io.smallrye.mutiny.Uni;
import io.vertx.core.Context;
import io.vertx.core.Future;
import io.vertx.core.Vertx;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ThreadLocalRandom;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.eclipse.microprofile.faulttolerance.Retry;

public class RetryInterceptor implements MethodInterceptor
{
	private static final class Policy
	{
		final Retry annotation;
		final long retries;
		final long delay;
		final long jitter;
		final long duration;

		Policy(Retry annotation)
		{
			this.annotation = annotation;
			FaultToleranceOptions options = FaultTolerancePreStartup.getOptions();
			// A maxRetries of 3 is treated as unset and replaced by the configured options value,
			// when options exist.
			this.retries = annotation.maxRetries() == 3 && options != null
					? options.retryMaxRetries() : annotation.maxRetries();
			// Durations are held in nanoseconds; e.g. delay 200 with MILLIS gives 200,000,000.
			this.delay = annotation.delayUnit().getDuration().multipliedBy(annotation.delay()).toNanos();
			this.jitter = annotation.jitterDelayUnit().getDuration().multipliedBy(annotation.jitter()).toNanos();
			this.duration = annotation.durationUnit().getDuration().multipliedBy(annotation.maxDuration()).toNanos();
		}

		boolean expired(long start)
		{
			// A maxDuration of zero or less means there is no overall time limit.
			return duration > 0 && System.nanoTime() - start >= duration;
		}

		/**
		 * Returns the delay in nanoseconds before the next retry, or -1 if the
		 * failure terminates the retry policy.
		 */
		long nextDelay(Throwable failure, long start, long retry)
		{
			// A negative retries count means unlimited attempts; with retries 3, failures at
			// counts 0, 1 and 2 may retry and the one at count 3 ends the policy, giving four
			// attempts in all.
			if (retries >= 0 && retry >= retries || expired(start))
			{
				return -1;
			}
			// abortOn is checked first, so a failure matching both abortOn and retryOn is never
			// retried.
			for (Class<? extends Throwable> abort : annotation.abortOn())
			{
				if (abort.isInstance(failure))
				{
					return -1;
				}
			}
			boolean matches = false;
			for (Class<? extends Throwable> on : annotation.retryOn())
			{
				if (on.isInstance(failure))
				{
					matches = true;
				}
			}
			if (!matches)
			{
				return -1;
			}
			// Jitter adds a random offset in [-jitter, jitter), clamped at zero; delay 100 ms with
			// jitter 50 ms gives a wait between 50 and 150 ms.
			long wait = Math.max(0, delay + (jitter == 0 ? 0
					: ThreadLocalRandom.current().nextLong(-jitter, jitter)));
			// Gives up early when the wait would reach the deadline; with maxDuration 1000 ms, 900
			// ms elapsed and a 150 ms wait, 150 ≥ 100 ends the policy.
			if (duration > 0 && wait >= duration - (System.nanoTime() - start))
			{
				return -1;
			}
			return wait;
		}
	}

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable
	{
		Retry annotation = getAnnotation(invocation);
		if (annotation == null)
		{
			return invocation.proceed();
		}

		Class<?> type = invocation.getMethod().getReturnType();
		boolean async = type == Uni.class || type == CompletionStage.class
				|| type == CompletableFuture.class || type == Future.class;
		Policy policy = new Policy(annotation);

		if (async)
		{
			// Captured on the calling thread so a returned Vert.x Future completes on the caller's
			// context.
			Context context = Vertx.currentContext();
			// Deferred so each subscription starts a fresh retry sequence with its own start time.
			Uni<Object> result = Uni.createFrom().deferred(
					() -> retryAsync(invocation, policy, Vertx.currentContext()));
			if (type == Uni.class)
			{
				return result;
			}
			CompletableFuture<Object> stage = result.subscribeAsCompletionStage();
			if (type == Future.class)
			{
				return context == null ? Future.fromCompletionStage(stage)
						: Future.fromCompletionStage(stage, context);
			}
			return stage;
		}

		long start = System.nanoTime();
		long retry = 0;
		while (true)
		{
			try
			{
				return invocation.proceed();
			}
			catch (Throwable failure)
			{
				long delay = policy.nextDelay(failure, start, retry);
				if (delay < 0)
				{
					throw failure;
				}
				// Blocking is refused on an event-loop thread, but only once a retry would
				// actually happen, so a first success or a final failure is unaffected.
				if (Context.isOnEventLoopThread())
				{
					throw new IllegalStateException(
							"Synchronous @Retry cannot retry on an event loop; return Uni, Future or CompletionStage",
							failure);
				}
				if (delay > 0)
				{
					// The sleep may use up the remaining time, so the deadline is checked again
					// before the next attempt.
					Uni.createFrom().voidItem().onItem().delayIt()
							.by(Duration.ofNanos(delay)).await().indefinitely();
					if (policy.expired(start))
					{
						throw failure;
					}
				}
				retry++;
			}
		}
	}

	private Uni<Object> retryAsync(MethodInvocation invocation, Policy policy, Context context)
	{
		long start = System.nanoTime();
		// One-element arrays let the lambdas below share and update per-subscription state.
		long[] retries = {0};
		long[] nextDelay = {0};
		Throwable[] lastFailure = {null};
		Uni<Object> operation = Uni.createFrom().deferred(() -> {
			// The first attempt runs at once; resubscriptions made by retry() wait the delay
			// chosen for the previous failure.
			if (lastFailure[0] == null)
			{
				return invokeAsync(invocation);
			}
			Uni<Void> timer = Uni.createFrom().voidItem().onItem().delayIt()
					.by(Duration.ofNanos(Math.max(1, nextDelay[0])));
			if (context != null)
			{
				timer = timer.emitOn(task -> context.runOnContext(ignored -> task.run()));
			}
			// If the deadline passed during the wait, the last failure is re-emitted; the
			// predicate then finds the policy expired and lets it propagate.
			return timer.onItem().transformToUni(ignored -> policy.expired(start)
					? Uni.createFrom().failure(lastFailure[0])
					: invokeAsync(invocation));
		});
		// Returning true resubscribes; the wait and the failure are recorded first so the deferred
		// supplier above can use them.
		return operation.onFailure().retry().until(failure -> {
			nextDelay[0] = policy.nextDelay(failure, start, retries[0]);
			if (nextDelay[0] < 0)
			{
				return false;
			}
			retries[0]++;
			lastFailure[0] = failure;
			return true;
		});
	}

	@SuppressWarnings("unchecked")
	private Uni<Object> invokeAsync(MethodInvocation invocation)
	{
		try
		{
			// Exceptions thrown before an async value is returned become failed Unis, so they are
			// retried like async failures.
			Object value = invocation.proceed();
			if (value instanceof Uni<?> uni)
			{
				return (Uni<Object>) uni;
			}
			if (value instanceof Future<?> future)
			{
				value = future.toCompletionStage();
			}
			if (value instanceof CompletionStage<?> stage)
			{
				return Uni.createFrom().completionStage(stage);
			}
			return Uni.createFrom().failure(new IllegalStateException(
					"Async @Retry returned null or an unsupported value"));
		}
		catch (Throwable failure)
		{
			return Uni.createFrom().failure(failure);
		}
	}

	private Retry getAnnotation(MethodInvocation invocation)
	{
		Method method = invocation.getMethod();
		Retry annotation = method.getAnnotation(Retry.class);
		if (annotation == null)
		{
			annotation = method.getDeclaringClass().getAnnotation(Retry.class);
		}
		return annotation;
	}
}
