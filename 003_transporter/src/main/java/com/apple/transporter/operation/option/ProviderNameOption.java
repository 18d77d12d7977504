package com.apple.transporter.operation.option;

import com.apple.transporter.core.util.StringUtil;

import java.util.Optional;

/**
 * Provider short name option; a static flag records whether the most recently built instance was
 * required.
 */
public class ProviderNameOption extends BaseOption
{
    private static final long serialVersionUID = 2991032141615019277L;

    public enum Variant {
        Short("s"), Long("provider");

        String opt;

        Variant(String opt)
        {
            this.opt = opt;
        }
    };

    /**
     * Static and shared by all instances, so each new ProviderNameOption overwrites it.
     */
    private static boolean providerIsRequired;

    /**
     * Constructor
     * <p>
     * Constructs an Option taking a single provider short name value. For example
     * {@code new ProviderNameOption(Variant.Short, true)} denotes a required
     * Option \"-s providerName\".
     * </p>
     * 
     * @param variant  The variant that determines the option name
     * @param required Whether the option is required
     */
    public ProviderNameOption(Variant variant, boolean required)
    {
        super(variant.opt, true, "The -" + variant.opt + " option specifies the provider's short name.");
        super.setRequired(required);
        // The last constructed instance decides what providerIsRequired() returns.
        setProviderIsRequired(required);
        // Accepts at most one provider name.
        setMaxArgumentValues(1);
    }

    public ProviderNameOption(Variant variant) {
      // The long "provider" form is required by default; the short "s" form is optional.
      this(variant, (variant == Variant.Long));
    }

    /**
     * Set whether the Provider Name is required.
     * 
     * @param required
     *            required
     */
    private static void setProviderIsRequired(boolean required)
    {
        ProviderNameOption.providerIsRequired = required;
    }

    /**
     * Retrieve the provided Provider Name.
     * 
     * @return The Provider Name
     */
    public static String providerName()
    {
        // The -s value takes precedence; the -provider value is used only when -s is unset.
        return System.getProperty(Variant.Short.opt, System.getProperty(Variant.Long.opt));
    }

    public static Optional<String> optValue() {
        String name = providerName();
        // Both null and "" count as absent.
        if (StringUtil.stringIsNullOrEmpty(name)) { return Optional.empty(); }
        return Optional.of(name);

    }

    /**
     * Determines if the Provider Name is required.
     * 
     * @return boolean true if option was required.
     */
    public static boolean providerIsRequired()
    {
        return providerIsRequired;
    }

    /**
     * Determines if the Provider Name was given.
     * 
     * @return boolean true if the Provider Name was provided, false otherwise
     */
    public static boolean wasProviderNameGiven()
    {
        return optValue().isPresent();
    }
}
