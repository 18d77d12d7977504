/*
 * Defines the repeatable -umc_content_id option; validation ties its count to the catalog and
 * variant ID options, mirroring UMCVariantIdOption with the roles swapped.
 */
package com.apple.transporter.operation.option;

import java.util.List;

import org.apache.commons.cli.CommandLine;

public class UMCContentIdOption extends BaseOption implements MultiValueOption, Validatable {
    public static final String NAME = "umc_content_id";

    public UMCContentIdOption() throws IllegalArgumentException {
        super(NAME, true,
            "The -" + NAME + " option specifies the UMC Content Identifier. If this value is specified multiple" +
            " times, the number of times specified must match the number of UMC Variant Identifiers."
        );

        // Flag this as a multi-value option
        setMaxArgumentValues(-2);
    }

    /**
     * Builds a new option object to read its collected values, and returns null where the Optional
     * is empty.
     */
    public static List<String> contentIds() {
        final UMCContentIdOption opt = new UMCContentIdOption();
        return opt.getMultiValues().orElse(null);
    }

    @Override
    public void validate(final CommandLine commandLine) throws OptionValidationException {
        // Uses the command-line values, falling back to this option object's values; with neither
        // source there is nothing to check.
        String[] contentIds = commandLine.getOptionValues(getOpt());

        if (null == contentIds) {
            contentIds = getValues();
            if (null == contentIds) {
                return;
            }
        }

        final String[] catalogIds = commandLine.getOptionValues(UMCCatalogIdOption.NAME);
        // A single catalog ID applies to all content IDs; otherwise the counts must match. With 3
        // content IDs, 1 or 3 catalog IDs pass, while none or 2 fail.
        if ((null == catalogIds) || (catalogIds.length == 0) || ((catalogIds.length != 1) && (contentIds.length != catalogIds.length))) {
            throw new OptionValidationException(
                "Transporter option -" + NAME + " requires either one or " + contentIds.length +
                " of the option -" + UMCCatalogIdOption.NAME + " to be specified."
            );
        }

        final String[] variantIds = commandLine.getOptionValues(UMCVariantIdOption.NAME);
        // Variant IDs pair one-to-one with content IDs, so 3 content IDs need exactly 3 variant
        // IDs.
        if ((null == variantIds) || (contentIds.length != variantIds.length)) {
            throw new OptionValidationException(
                "Transporter option -" + NAME + " requires exactly " + contentIds.length +
                " of the option -" + UMCVariantIdOption.NAME + " to be specified."
            );
        }
    }
}
