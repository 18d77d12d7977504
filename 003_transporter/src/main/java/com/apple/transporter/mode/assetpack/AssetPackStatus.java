/*
 * Defines an authenticated command-line mode that asks the web service for the status of one asset
 * pack version. The base SimpleModeOperation drives execution, and this class supplies the service
 * name it calls, the extra options it accepts, and a pre-execution step that turns off session
 * authentication when an API key or JSON web token was given. The version must be named by exactly
 * one of a version number or a version id, while the AppleIdOption and asset pack id option are
 * added here as optional.
 */
package com.apple.transporter.mode.assetpack;

import com.apple.transporter.WebService;
import com.apple.transporter.operation.SimpleModeOperation;
import com.apple.transporter.operation.option.APIKeyOption;
import com.apple.transporter.operation.option.AppleIdOption;
import com.apple.transporter.operation.option.AssetPackIdOption;
import com.apple.transporter.operation.option.BaseOption;
import com.apple.transporter.operation.option.JSONWebTokenOption;
import com.apple.transporter.operation.option.NumericOption;

import javax.annotation.Nonnull;

import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

public class AssetPackStatus extends SimpleModeOperation {

	public static final String MODE_VALUE = "assetPackStatus";

	public AssetPackStatus(WebService webService) {
		super(webService);
	}

	@Override
	public boolean requiresAuthentication() {
		return true;
	}

	@Override
	public void preExecuteHook() {
		// The base hook runs first; the property is then set to false only when token credentials
		// were given, and otherwise its current value is left untouched.
		super.preExecuteHook();
		if(APIKeyOption.apiKeyWasGiven() || JSONWebTokenOption.jwtWasGiven()) {
			System.setProperty("shouldUseSessionAuthentication", "false");
		}
	}
	@Override
	@Nonnull
	public String getModeServiceName() {
		return "mode.software.assetPackStatus";
	}

	@Override
	public Options getOptions(boolean hiddenOptions, String mode) {
		Options options = super.getOptions(hiddenOptions, mode);

		options.addOption(new AppleIdOption(AppleIdOption.Variant.BackgroundAssetPack).setRequiredFluently(false));
		options.addOption(new AssetPackIdOption(false));
		// Commons CLI treats a group as mutually exclusive, and marking it required means exactly
		// one of the two version options must appear on the command line.
		OptionGroup optionGroup = new OptionGroup();
		optionGroup.setRequired(true);
		optionGroup.addOption(new NumericOption("assetPackVersionNumber", "The -assetPackVersionNumber of the background asset pack."));
		optionGroup.addOption(new BaseOption("assetPackVersionId", true, "The -assetPackVersionId of the asset pack version."));
		options.addOptionGroup(optionGroup);

		return options;
	}
}
