/*
 * Defines an authenticated command-line mode that lists the versions of an asset pack through the
 * web service, with execution left to SimpleModeOperation. It names the service to call, turns off
 * session authentication in preExecuteHook when an API key or JSON web token was supplied, and
 * adds its own options to the base set.
 */
package com.apple.transporter.mode.assetpack;

import com.apple.transporter.WebService;
import com.apple.transporter.operation.SimpleModeOperation;
import com.apple.transporter.operation.option.APIKeyOption;
import com.apple.transporter.operation.option.AppleIdOption;
import com.apple.transporter.operation.option.AssetPackIdOption;
import com.apple.transporter.operation.option.JSONWebTokenOption;

import javax.annotation.Nonnull;

import org.apache.commons.cli.Options;

public class ListAssetPackVersions extends SimpleModeOperation {

	public static final String MODE_VALUE = "listAssetPackVersions";

	public ListAssetPackVersions(WebService webService) {
		super(webService);
	}

	@Override
	public boolean requiresAuthentication() {
		return true;
	}

	@Override
	public void preExecuteHook() {
		super.preExecuteHook();
		if (APIKeyOption.apiKeyWasGiven() || JSONWebTokenOption.jwtWasGiven()) {
			System.setProperty("shouldUseSessionAuthentication", "false");
		}
	}

	@Override
	@Nonnull
	public String getModeServiceName() {
		return "mode.software.listAssetPackVersions";
	}

	@Override
	public Options getOptions(boolean hiddenOptions, String mode) {
		Options options = super.getOptions(hiddenOptions, mode);

		// Unlike the status mode, setRequiredFluently(true) makes the AppleIdOption mandatory, and
		// the asset pack id option is built with true instead of false.
		options.addOption(new AppleIdOption(AppleIdOption.Variant.BackgroundAssetPack).setRequiredFluently(true));
		options.addOption(new AssetPackIdOption(true));

		return options;
	}
}
