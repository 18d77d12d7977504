package com.apple.transporter.arg;

import javax.annotation.Nonnull;

import org.apache.commons.cli.Options;

/**
 * <p>An interface to allow the enhanced modes to participate in the option configuration processing.
 */
public interface EnhancedOptionsSupplier {
    /**
     * Callback to allow a mode to add options to generated Options.
     * 
     * When this method is called the Options passed in should have all
     * non-mode specific (aka base) options already added. If the mode 
     * supports any additional options it should add them in this method.
     * 
     * The mode should neither modify nor remove options from the options passed in.
     * 
     */
    @Nonnull
    Options getEnhancedOptions(@Nonnull String[] args,
                               boolean isVerbose,
                               @Nonnull String toolName);
}
