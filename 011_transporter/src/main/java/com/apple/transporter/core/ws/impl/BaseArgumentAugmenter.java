/*
 * Fills a BaseArguments request with client details taken from the operating system, system
 * properties, option values, the base install version and the injected correlation key. Most
 * fields are set only when their property is present, so otherwise they keep whatever the
 * arguments already held.
 */
package com.apple.transporter.core.ws.impl;

import com.apple.transporter.core.api.CorrelationKey;
import com.apple.transporter.core.api.OptionName;
import com.apple.transporter.core.util.ConfigurationUtil;
import com.apple.transporter.core.util.OperatingSystemUtil;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.core.webservice.ArgumentAugmenter;
import com.apple.transporter.core.ws.dto.requests.BaseArguments;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;

/**
 * This class is used to fill in additional fields that are set by the core client.
 *
 */
@Component(scope = ServiceScope.SINGLETON,
		   property = { "augmenter.name=BaseArguments" })
public class BaseArgumentAugmenter implements ArgumentAugmenter<BaseArguments> {

	// Injected by the OSGi component runtime; augment copies its value into each request it fills.
	@Reference
	private CorrelationKey correlationKey;

	@Override
	public void augment(BaseArguments args) {
		args.osIdentifier = OperatingSystemUtil.getOSIdentifier();
		SysProps.getString("transporter.container.type").ifPresent((x) -> { args.osContainerType = x; });
		SysProps.getString("projectName").ifPresent((x) -> { args.application = x; });
		SysProps.getString("versionNumber").ifPresent((x) -> { args.version = x; });
		args.baseVersion = ConfigurationUtil.getBaseInstallVersion();
		SysProps.getString("transporter.client").ifPresent((x) -> { args.client = x; });
		SysProps.getString("transporter.client.version").ifPresent((x) -> { args.clientVersion = x; });
		args.correlationKey = correlationKey.value();
		// Must follow the projectName step, since it copies whatever application holds at this
		// point, which is its earlier value when projectName is absent.
		args.correlationKeySource = args.application;
		OptionName.Mode.getPropertyValue().ifPresent((x) -> { args.transporterMode = x; });
		OptionName.EHProvider_Short.getPropertyValue().ifPresent((x) -> { args.providerName = x; });
		// The long provider option is read only when the short one left providerName null, so the
		// short form takes precedence; ITC likewise takes precedence over ASC below.
		if (null == args.providerName) {
			OptionName.EHProvider_Long.getPropertyValue().ifPresent((x) -> { args.providerName = x; });
		}
		OptionName.ITCProvider.getPropertyValue().ifPresent((x) -> { args.itcProviderName = x; });
		if (null == args.itcProviderName) {
			OptionName.ASCProvider.getPropertyValue().ifPresent((x) -> { args.itcProviderName = x; });
		}
		SysProps.getString("transporter.launch.arguments").ifPresent((x) -> { args.commandLineArguments = x; });
	}

}
