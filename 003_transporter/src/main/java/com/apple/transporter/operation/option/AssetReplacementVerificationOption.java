/*
 * Defines a true/false option that, after the standard processing, passes the parsed boolean to
 * the Application setting for asset replacement verification.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.Application;

import org.apache.commons.cli.CommandLine;

public class AssetReplacementVerificationOption extends TrueFalseOption {

    private static final long serialVersionUID = -5307015031361496683L;

    public AssetReplacementVerificationOption() {
	super("assetReplacementVerification", "The -assetReplacementVerification option is only valid when the transport is 'Aspera', 'Talveno' or DAV (the default).  Its value can be 'true' or 'false'.  When the value is true, a package will receive an error and not be uploaded if any of its files will be replaced using an existing asset.  The default value is 'false'.");
    }

    @Override
    public void process(CommandLine commandLine) {
	super.process(commandLine);

	// Boolean.parseBoolean gives true only for "true" in any case; an absent option (null) or any
	// other text gives false, and the setter runs even when the option is absent.
	Application.setShouldDoAssetReplacementVerification(Boolean.parseBoolean(commandLine.getOptionValue(getOpt())));
    }
}
