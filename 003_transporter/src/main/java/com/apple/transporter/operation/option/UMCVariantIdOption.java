/*
 * Defines the repeatable -umc_variant_id option; validation ties its count to the catalog and
 * content ID options, mirroring UMCContentIdOption with the roles swapped.
 */
package com.apple.transporter.operation.option;

import java.util.List;

import org.apache.commons.cli.CommandLine;

public class UMCVariantIdOption extends BaseOption implements MultiValueOption, Validatable {
    public static final String NAME = "umc_variant_id";

    public UMCVariantIdOption() throws IllegalArgumentException {
        super(NAME, true,
            "The -" + NAME + " option specifies the UMC Variant Identifier. If this value is specified multiple" +
            " times, the number of times specified must match the number of UMC Content Identifiers."
        );

        // Flag this as a multi-value option
        setMaxArgumentValues(-2);
    }

    /**
     * Builds a new option object to read its collected values, and returns null where the Optional
     * is empty.
     */
    public static List<String> variantIds() {
        final UMCVariantIdOption opt = new UMCVariantIdOption();
        return opt.getMultiValues().orElse(null);
    }

    @Override
    public void validate(final CommandLine commandLine) throws OptionValidationException {
        // Uses the command-line values, falling back to this option object's values; with neither
        // source there is nothing to check.
        String[] variantIds = commandLine.getOptionValues(getOpt());

        if (null == variantIds) {
            variantIds = getValues();
            if (null == variantIds) {
                return;
            }
        }

        final String[] catalogIds = commandLine.getOptionValues(UMCCatalogIdOption.NAME);
        // With 2 variant IDs, one catalog ID is shared by both and two catalog IDs pair
        // one-to-one; three catalog IDs fail, as does none.
        if ((null == catalogIds) || (catalogIds.length == 0) || ((catalogIds.length != 1) && (variantIds.length != catalogIds.length))) {
            throw new OptionValidationException(
                "Transporter option -" + NAME + " requires either one or " + variantIds.length +
                " of the option -" + UMCCatalogIdOption.NAME + " to be specified."
            );
        }

        final String[] contentIds = commandLine.getOptionValues(UMCContentIdOption.NAME);
        // Content IDs must match in count, so 2 variant IDs need exactly 2 content IDs.
        if ((null == contentIds) || (contentIds.length != variantIds.length)) {
            throw new OptionValidationException(
                "Transporter option -" + NAME + " requires exactly " + variantIds.length +
                " of the option -" + UMCContentIdOption.NAME + " to be specified."
            );
        }
    }
}
