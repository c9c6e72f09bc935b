/*
 * The Guice module that joins the library to its host: it runs the pre-startup and, unless the
 * options found say enabled = false, binds RetryInterceptor and then TimeoutInterceptor to every
 * method annotated directly or through its declaring class, the rule the interceptors read.
 */
package com.dradetor.faulttolerance.implementations;

import com.dradetor.faulttolerance.FaultToleranceOptions;
import com.google.inject.AbstractModule;
import com.google.inject.matcher.AbstractMatcher;
import com.google.inject.matcher.Matcher;
import com.google.inject.matcher.Matchers;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.eclipse.microprofile.faulttolerance.Retry;
import org.eclipse.microprofile.faulttolerance.Timeout;

public class FaultToleranceModule extends AbstractModule
{
	@Override
	protected void configure()
	{
		FaultToleranceOptions options = FaultTolerancePreStartup.getOptions();
		if (options != null && !options.enabled())
		{
			return;
		}
		// Bound in this order so Retry is outermost and each attempt is timed on its own.
		bindInterceptor(Matchers.any(), annotated(Retry.class), new RetryInterceptor());
		bindInterceptor(Matchers.any(), annotated(Timeout.class), new TimeoutInterceptor());
	}

	private static Matcher<Method> annotated(Class<? extends Annotation> annotation)
	{
		return new AbstractMatcher<Method>()
		{
			@Override
			public boolean matches(Method method)
			{
				return method.isAnnotationPresent(annotation)
						|| method.getDeclaringClass().isAnnotationPresent(annotation);
			}
		};
	}
}
