/*
 * Exposes the injected CorrelationKey service as the x-tx-correlation-key header, handing both
 * reading and resetting to it.
 */
package com.apple.transporter.core.webservice.headers;

import com.apple.transporter.core.api.CorrelationKey;

import java.util.Optional;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;

@Component(
		scope = ServiceScope.SINGLETON,
		property = {"header.name=x-tx-correlation-key"} )
public class CorrelationKeyHeaderSupplier implements HttpHeaderSupplier {

	// Injected by the component runtime; value() and reset() need it set first.
	@Reference
	private CorrelationKey correlationKey;

	public CorrelationKeyHeaderSupplier() {
	}

	@Override
	public String name() {
		return "x-tx-correlation-key";
	}

	@Override
	public Optional<String> value() {
		// Always present; Optional.of throws if the key yields null.
		return Optional.of(correlationKey.value());
	}

	@Override
	public void reset() {
		correlationKey.reset();
	}
}
