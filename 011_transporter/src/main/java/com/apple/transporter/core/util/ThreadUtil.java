package com.apple.transporter.core.util;

/** Convenience behaviors when working with threads. */
public class ThreadUtil {

    /**
     * Throws an exception indicating that this class is designed to be used statically.
     */
    private ThreadUtil() {
        // Throwing, rather than leaving an empty constructor, also blocks reflective
        // instantiation.
        throw new UnsupportedOperationException( getClass().getName() + " is designed to be used statically" ); //NON-NLS
    }


    /** Runs the apply method with an exceptional return and saves the thread' class loader, resetting upon completion.
     *
     * @param runnable Runnable to execute. Cannot be {@code null}.
     *
     * @throws Exception
     */
    public static void saveAndRestoreTCL( final CheckedRunnable runnable ) throws Exception {
        // The loader is restored even when the runnable throws or changes it. The exception still
        // propagates to the caller.
        final ClassLoader savedLoader = Thread.currentThread().getContextClassLoader();
        try {
            runnable.apply();
        }
        finally {
            Thread.currentThread().setContextClassLoader( savedLoader );
        }
    }


    /**
     * Like Runnable, but apply may throw checked exceptions, which saveAndRestoreTCL passes to its
     * caller.
     */
    @FunctionalInterface
    /** Functional interface for a runnable lambda that throws an {@code Exception}. */
    public interface CheckedRunnable {
        /** Runs a process, possibly throw an exception.
         *
         * @throws Exception
         */
        void apply() throws Exception;
    }
}
