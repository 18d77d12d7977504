/*
 * Derives provider identifiers from the configured options. getShortName returns the first present
 * of four provider options in a fixed order. getPublicId prefers the issuer claim of a configured
 * JWT and otherwise falls back to the public-id option, then the issuer option.
 */
package com.apple.transporter.core.auth.impl;

import com.apple.transporter.core.api.OptionName;
import com.apple.transporter.core.auth.ProviderInformationSupplier;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.osgi.service.component.annotations.Component;

/**
 * This data is obtained directly from the options provided.
 */
@Component
public class DefaultProviderInformationSupplier implements ProviderInformationSupplier {

  @Override
  public Optional<String> getShortName() {
    return findValue(Stream.of(OptionName.ITCProvider, OptionName.ASCProvider,
        OptionName.EHProvider_Short, OptionName.EHProvider_Long));
  }

  @Override
  public Optional<String> getPublicId() {

    // A configured but malformed JWT throws IllegalArgumentException here instead of falling back
    // to the options.
    final Optional<String> issuerId = extractIssuerFromJWT();
    if (issuerId.isPresent()) {
      return issuerId;
    }

    return findValue(Stream.of(OptionName.ProviderPublicId, OptionName.APIIssuer));
  }

  /**
   * Extracts the issuer (iss) value from a JWT if it exists.
   *
   * @return the issuer value.
   */
  private Optional<String> extractIssuerFromJWT() {
    final Optional<String> optJWT = OptionName.JSONWebToken.getPropertyValue();
    if (optJWT.isEmpty()) {
      return Optional.empty();
    }

    // split drops trailing empty strings, so "a.b." yields two parts and is rejected, while
    // "a.b.c" yields three.
    final String[] parts = optJWT.get().split("\\.");
    if (parts.length != 3) {
      throw new IllegalArgumentException("The JWT supplied is malformed. It does not have three parts.");
    }

    // JWT segments are base64url encoded.
    byte[] payloadBytes = Base64.getUrlDecoder().decode(parts[1]);
    // Only the middle segment is decoded and read as UTF-8 JSON. Invalid base64url makes the
    // decoder throw IllegalArgumentException, and the header and signature are not checked.
    String payload = new String(payloadBytes, StandardCharsets.UTF_8);
    try {
      final JSONParser parser = new JSONParser();
      final JSONObject jsonObject = (JSONObject)parser.parse(payload);
      String issuer = (String)jsonObject.get("iss");
      // A payload without an iss claim is rejected rather than treated as absent.
      if (null == issuer) {
        throw new IllegalArgumentException("The JWT supplied does not contain the issuer claim.");
      }

      return Optional.of(issuer);
    } catch (ParseException parseException) {
      throw new IllegalArgumentException("Could not parse the JSON payload of the supplied JWT.",
          parseException);
    }
  }

  private Optional<String> findValue(@Nonnull Stream<OptionName> optionNames) {
    // The stream is lazy and findFirst short-circuits, so options after the first present one are
    // never read.
    return optionNames
        .map(OptionName::getPropertyValue)
        .filter(Optional::isPresent)
        .map(Optional::get)
        .findFirst();
  }
}
