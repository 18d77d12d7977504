/*
 * Contract for turning one argument array into another non-null argument array.
 */
package com.apple.transporter.core.api;

import javax.annotation.Nonnull;

public interface ArgumentPreProcessor {

    @Nonnull String[] preProcessArguments(@Nonnull String[] args);
}
