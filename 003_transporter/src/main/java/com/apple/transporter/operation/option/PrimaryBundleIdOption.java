/*
 * Declares the -primaryBundleId option and checks it against the distribution setting and the two
 * developer asset file options. Its value is read through optValue, which uses
 * SysProps.getTrimmedString on the option's system property. Both static accessors rely on
 * optValue, so whatever that call treats as absent counts as not given.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.util.SysProps;

import java.util.Optional;

import org.apache.commons.cli.CommandLine;

public class PrimaryBundleIdOption extends BaseOption implements Validatable
{
    private static final long serialVersionUID = -5884967918643578162L;

    public static final String NAME = "primaryBundleId";

    public PrimaryBundleIdOption() throws IllegalArgumentException
    {
        super(NAME, true,
                "The -" + NAME
                        + " option value specifies the primary bundle identifier used to generate the 'metadata.xml' file when the -"
                        + "distribution option is set to 'DeveloperId'.");
    }

    public static boolean primaryBundleIdWasGiven()
    {
        return optValue().isPresent();
    }

    /**
     * Returns null when the value is absent, for callers that need a plain String.
     */
    public static String primaryBundleId() {
      Optional<String> v = optValue();
      if (!v.isPresent()) { return null; }
      return v.get();
    }

    public static Optional<String> optValue()
    {
        return SysProps.getTrimmedString(NAME);
    }

    @Override
    public void validate(CommandLine commandLine) throws OptionValidationException
    {
        // A missing value is an error only when the distribution is DeveloperId and a developer
        // API asset file was given; otherwise absence is accepted.
        if (!primaryBundleIdWasGiven())
        {
            if (DistributionOption.isDeveloperId() && FileOption.Variant.DeveloperApiAssetFile.wasGiven())
            {
                throw new OptionValidationException("The -" + NAME
                        + " option is required when the distribution option is set to 'DeveloperId'.");
            }

            return;
        }

        // A present value requires the DeveloperId distribution, and the asset description file
        // option must not also be given. For example, DeveloperId together with that file option
        // fails the second check.
        if (!DistributionOption.isDeveloperId())
        {
            throw new OptionValidationException("The -" + NAME
                    + " option is only usable when the -distribution option is set to 'DeveloperId'.");
        }

        if (FileOption.Variant.DeveloperApiAssetDescriptionFile.wasGiven())
        {
            throw new OptionValidationException("The -" + NAME + " option cannot be used with the "
                    + FileOption.Variant.DeveloperApiAssetDescriptionFile.getOpt() + " option.");
        }
    }
}
