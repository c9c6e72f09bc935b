package com.dradetor.faulttolerance;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Configuration options for Fault Tolerance.
 * Place this annotation on a class or package to set global defaults for Retry, Timeout, and CircuitBreaker.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.PACKAGE})
public @interface FaultToleranceOptions {

    /**
     * Globally enable/disable fault tolerance features.
     * Default is true.
     */
    boolean enabled() default true;

    /**
     * Default maximum number of retries (if annotation doesn't specify).
     * Strictly speaking, annotations - if present - always win.
     * This acts as a fallback or global override if the annotation uses the default value.
     */
    int retryMaxRetries() default 3;

    /**
     * Default timeout in milliseconds (if annotation doesn't specify).
     */
    long timeoutValue() default 1000;

    /**
     * Default failure ratio for Circuit Breaker (if annotation doesn't specify).
     * 0.5 = 50% failure rate triggers open.
     */
    double circuitBreakerFailureRatio() default 0.5;
}
