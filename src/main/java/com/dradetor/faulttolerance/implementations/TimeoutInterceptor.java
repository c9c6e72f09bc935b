/*
 * Enforces MicroProfile @Timeout, taking the annotation from the method or else its declaring
 * class. Methods returning Uni, CompletionStage, CompletableFuture or a Vert.x Future get a Uni
 * that fails with a TimeoutException if no item arrives in time, converted back to the declared
 * type. Synchronous methods run as tasks on the shared OwnedExecutor while the caller waits at
 * most the timeout. shutdownExecutor drains that executor, and later calls create a fresh one.
 */
package com.dradetor.faulttolerance.implementations;

import com.dradetor.faulttolerance.FaultToleranceOptions;

import io.smallrye.mutiny.Uni;
import io.vertx.core.Context;
import io.vertx.core.Future;
import io.vertx.core.Vertx;

import java.lang.reflect.Method;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.eclipse.microprofile.faulttolerance.Timeout;

public class TimeoutInterceptor implements MethodInterceptor
{
	private static final OwnedExecutor EXECUTOR = new OwnedExecutor();

	public static boolean shutdownExecutor()
	{
		return EXECUTOR.drain(5, TimeUnit.SECONDS);
	}

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable
	{
		Timeout annotation = getAnnotation(invocation);
		if (annotation == null)
		{
			return invocation.proceed();
		}

		long value = annotation.value();
		ChronoUnit unit = annotation.unit();
		FaultToleranceOptions options = FaultTolerancePreStartup.getOptions();
		// The annotation default of 1000 ms is treated as unset and replaced by the options'
		// timeoutValue, read as milliseconds; e.g. 2500 gives a 2.5 s limit.
		if (value == 1000 && unit == ChronoUnit.MILLIS && options != null)
		{
			value = options.timeoutValue();
		}
		Duration timeout = unit.getDuration().multipliedBy(value);
		// Checked before the method runs, so a zero or negative limit never invokes it.
		if (timeout.isZero() || timeout.isNegative())
		{
			throw new IllegalArgumentException("@Timeout must be positive");
		}

		Class<?> type = invocation.getMethod().getReturnType();
		if (type == Uni.class || type == CompletionStage.class
				|| type == CompletableFuture.class || type == Future.class)
		{
			Context context = Vertx.currentContext();
			// Deferred so the timer starts on each subscription rather than when the method is
			// intercepted.
			Uni<Object> result = Uni.createFrom().deferred(() -> timedInvocation(invocation, timeout));
			if (type == Uni.class)
			{
				return result;
			}
			// Subscribing here starts the timed call immediately for CompletionStage and Future
			// callers.
			CompletableFuture<Object> stage = result.subscribeAsCompletionStage();
			if (type == Future.class)
			{
				return context == null ? Future.fromCompletionStage(stage)
						: Future.fromCompletionStage(stage, context);
			}
			return stage;
		}

		// Synchronous methods run on a virtual thread so the caller can stop waiting after the timeout
		java.util.concurrent.Future<Object> future = EXECUTOR.get().submit(() -> {
			try
			{
				return invocation.proceed();
			}
			catch (Throwable t)
			{
				// Callable may throw any Exception, so checked exceptions and Errors pass through
				// unchanged; only other throwables are wrapped.
				if (t instanceof Exception e) throw e;
				if (t instanceof Error e) throw e;
				throw new RuntimeException(t);
			}
		});
		try
		{
			return future.get(timeout.toNanos(), TimeUnit.NANOSECONDS);
		}
		catch (TimeoutException e)
		{
			// Cancelling with interruption signals the worker virtual thread to stop before the
			// caller gets the timeout failure.
			future.cancel(true);
			throw timeoutFailure(invocation, timeout);
		}
		catch (InterruptedException e)
		{
			future.cancel(true);
			Thread.currentThread().interrupt();
			throw e;
		}
		catch (ExecutionException e)
		{
			// Unwrapping lets the caller see the method's own exception, as if it had been called
			// directly.
			Throwable cause = e.getCause();
			if (cause != null)
			{
				throw cause;
			}
			throw e;
		}
	}

	private Uni<Object> timedInvocation(MethodInvocation invocation, Duration timeout)
	{
		// Captured at subscription so the result, including a timeout raised from Mutiny's timer,
		// is delivered back on that Vert.x context.
		Context context = Vertx.currentContext();
		Uni<Object> result = Uni.createFrom().deferred(() -> invokeAsync(invocation))
				.ifNoItem().after(timeout)
				.failWith(() -> timeoutFailure(invocation, timeout));
		return context == null ? result : result.emitOn(task -> context.runOnContext(ignored -> task.run()));
	}

	@SuppressWarnings("unchecked")
	private Uni<Object> invokeAsync(MethodInvocation invocation)
	{
		try
		{
			// Exceptions thrown synchronously become failed Unis, so they reach the subscriber as
			// failures.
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
					"Async @Timeout returned null or an unsupported value"));
		}
		catch (Throwable failure)
		{
			return Uni.createFrom().failure(failure);
		}
	}

	private org.eclipse.microprofile.faulttolerance.exceptions.TimeoutException timeoutFailure(
			MethodInvocation invocation, Duration timeout)
	{
		// The message holds the method name and the ISO-8601 duration, e.g. PT1S for one second.
		return new org.eclipse.microprofile.faulttolerance.exceptions.TimeoutException(
				"Method " + invocation.getMethod().getName() + " timed out after " + timeout);
	}

	private Timeout getAnnotation(MethodInvocation invocation)
	{
		Method method = invocation.getMethod();
		Timeout annotation = method.getAnnotation(Timeout.class);
		if (annotation == null)
		{
			annotation = method.getDeclaringClass().getAnnotation(Timeout.class);
		}
		return annotation;
	}
}
