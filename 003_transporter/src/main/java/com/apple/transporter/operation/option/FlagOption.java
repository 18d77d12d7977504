/*
 * Command-line flag with no argument that carries a default boolean for callers to use when the
 * flag is absent. Its setters return the FlagOption itself so calls can be chained.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.params.api.ParamCheck;

import javax.annotation.Nonnull;

/**
 * This is a command line flag that does not take any arguments.
 */
public class FlagOption extends BaseOption {

    private final boolean defaultValue;

    public FlagOption(@Nonnull final String opt, @Nonnull String description, final boolean defaultValue) {
        super(opt, false, description);
        this.defaultValue = defaultValue;
        this.setOptionalArg(false);
    }

    public FlagOption setPropertyName(@Nonnull final String propertyName) {
        // Rejects a null or empty name before storing it in the inherited propertyName field.
        this.propertyName = ParamCheck.requireNonNullNonEmpty(propertyName,"propertyName");
        return this;
    }

    @Override
    public FlagOption setHidden(boolean hidden) {
        super.setHidden(hidden);
        return this;
    }

    public boolean getDefaultValue() {
        return defaultValue;
    }

}
