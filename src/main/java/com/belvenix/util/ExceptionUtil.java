/*
 * Helpers for errors raised while cleaning up after another error.
 */
package com.belvenix.util;

/**
 * Keeps cleanup errors from hiding the failure that came first.
 */
public class ExceptionUtil {

    /**
     * Attaches a cleanup error to the failure that is already propagating.
     */
    public static void addFailure(Throwable failure, Throwable cleanupError) {
        failure.addSuppressed(cleanupError);
    }

    /**
     * Throws t itself when it is unchecked, else wrapped in a RuntimeException.
     */
    public static void rethrowUnchecked(Throwable t) {
        if (t instanceof RuntimeException)
            throw (RuntimeException) t;
        if (t instanceof Error)
            throw (Error) t;
        throw new RuntimeException(t);
    }
}
