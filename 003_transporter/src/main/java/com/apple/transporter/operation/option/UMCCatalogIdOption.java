/*
 * Defines the repeatable -umc_catalog_id option and checks it against the content and variant ID
 * options; the three UMC option classes check one another's presence and counts.
 */
package com.apple.transporter.operation.option;

import java.util.List;

import org.apache.commons.cli.CommandLine;

public class UMCCatalogIdOption extends BaseOption implements MultiValueOption, Validatable {
    public static final String NAME = "umc_catalog_id";

    public UMCCatalogIdOption() throws IllegalArgumentException {
        super(NAME, true,
            "The -" + NAME + " option specifies the UMC Catalog Identifier. You may specify this value multiple times." +
            " However, if specified multiple times, the number of times specified, must" +
            " match the number of UMC Content Identifiers and UMC Variant Identifiers." +
            " Otherwise, if only specified once, it will apply to all UMC Content Identifiers and UMC Variant Identifiers."
        );

        // Flag this as a multi-value option
        setMaxArgumentValues(-2);
    }

    /**
     * Builds a new option object to read its collected values, and returns null where the Optional
     * is empty.
     */
    public static List<String> catalogIds() {
        final UMCCatalogIdOption opt = new UMCCatalogIdOption();
        return opt.getMultiValues().orElse(null);
    }

    @Override
    public void validate(final CommandLine commandLine) throws OptionValidationException {
        // Falls back to the values held by this option object when the command line has none, and
        // passes when neither source has any.
        String[] values = commandLine.getOptionValues(getOpt());

        if (null == values) {
            values = getValues();
            if (null == values) {
                return;
            }
        }

        if (values.length == 0) {
            return;
        }

        final String[] contentIds = commandLine.getOptionValues(UMCContentIdOption.NAME);
        final String[] variantIds = commandLine.getOptionValues(UMCVariantIdOption.NAME);

        // Only presence is checked here; the count rules are enforced by the validation in
        // UMCContentIdOption and UMCVariantIdOption.
        if ((null != contentIds) && (null != variantIds)) {
            return;
        }

        throw new OptionValidationException(
            "Transporter option -" + NAME + " requires both " +
            "-" + UMCContentIdOption.NAME + " " +
            "and -" + UMCVariantIdOption.NAME + " to be specified."
        );
    }
}
