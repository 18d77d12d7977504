/*
 * Defines the -assetPackId option but stores its value under the differently cased key
 * "assetPackID". It does this through the propertyName field, which BaseOption.process prefers
 * over the option name, and value() reads that same key.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.util.SysProps;

import java.util.Optional;

public class AssetPackIdOption extends BaseOption {

    public static final String NAME = "assetPackId";

    private static final String PROPERTY_KEY = "assetPackID";

    public AssetPackIdOption(boolean required) {
        super(NAME, true, "The -assetPackId option specifies the ID of the asset pack.  This is not required if your system supports extraction of Apple Archive Files (.aar).");
        // Without this, process would write "assetPackId" and value() would find nothing under
        // "assetPackID".
        super.propertyName = PROPERTY_KEY;
        setRequired(required);
    }

    public static Optional<String> value() {
        return SysProps.getString(PROPERTY_KEY);
    }
}
