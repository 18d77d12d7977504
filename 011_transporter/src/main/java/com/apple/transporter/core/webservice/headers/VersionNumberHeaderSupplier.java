/*
 * Supplies the x-tx-version header from the versionNumber value that SysProps reports, read at
 * construction and again on each reset; when that value is absent, no header is sent.
 */
package com.apple.transporter.core.webservice.headers;

import com.apple.transporter.core.util.SysProps;

import java.util.Optional;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

@Component(
		scope = ServiceScope.SINGLETON,
		property = {"header.name=x-tx-version"} )
public class VersionNumberHeaderSupplier implements HttpHeaderSupplier {

	private Optional<String> value = Optional.empty();

	public VersionNumberHeaderSupplier() {
		reset();
	}

	@Override
	public String name() {
		return "x-tx-version";
	}

	@Override
	public Optional<String> value() {
		return value;
	}

	@Override
	public void reset() {
		value = SysProps.getString("versionNumber");
	}
}
