package com.apple.transporter.core.api;

import javax.annotation.Nonnull;

/**
 * Receives non-null throwables through addException.
 */
public interface ExceptionTracker {

    void addException(@Nonnull Throwable exception);
}
