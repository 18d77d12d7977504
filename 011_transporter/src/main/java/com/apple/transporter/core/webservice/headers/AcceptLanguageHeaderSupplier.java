/*
 * Supplies the Accept-Language header value, computed at construction and again on each reset. A
 * configured message-language option wins outright; otherwise the JVM default locale becomes a tag
 * such as en-US.
 */
package com.apple.transporter.core.webservice.headers;

import com.apple.transporter.core.api.OptionName;

import java.util.Locale;
import java.util.Optional;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

@Component(
		scope = ServiceScope.SINGLETON,
		property = {"header.name=Accept-Language"} )
public class AcceptLanguageHeaderSupplier implements HttpHeaderSupplier {

	private Optional<String> value = Optional.empty();

	public AcceptLanguageHeaderSupplier() {
		reset();
	}

	@Override
	public String name() {
		return "Accept-Language";
	}

	@Override
	public Optional<String> value() {
		return value;
	}

	@Override
	public void reset() {
		{
			Optional<String> optMessageLocale = OptionName.MessageLanguage.getPropertyValue();
			if (optMessageLocale.isPresent()) {
				value = optMessageLocale;
				return;
			}
		}

		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		// A language code that is not exactly two characters, such as the empty one of the root
		// locale, yields no header at all.
		if (language.length() != 2) {
			value = Optional.empty();
			return;
		}
		String country = locale.getCountry();
		// Without a two-character country only the language is sent: fr with an empty country
		// gives fr, while fr with FR gives fr-FR.
		if (country.length() != 2) {
			value = Optional.of(language);
			return;
		}
		value = Optional.of(language + "-" + country);
	}
}
