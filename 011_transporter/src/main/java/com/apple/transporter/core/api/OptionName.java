/*
 * Lists command-line options, each tied to a system-property key and an optional default, and
 * reads an option's value from system properties.
 */
package com.apple.transporter.core.api;

import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.params.api.ParamCheck;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * 命令行选项，每个选项对应一个属性键和可选的默认值.
 */
public enum OptionName {

    APIIssuer("apiIssuer"),
    APIKey("apiKey"),
    /**
     * APIKeyType is the only constant with a default, team; all others pass null.
     */
    APIKeyType("apiKeyType", "team"),
    AuthSessionId("sessionid"),
    AuthSharedSecret("sharedsecret"),
    DSToken("dsToken"),
    Hsa2Headers("hsa2headers"),
    JSONWebToken("jwt"),
    MessageLanguage("messageLanguage"),

    Mode("m"),
    Password("p"),
    Username("u"),
    EventFile("eventFile"),

    /**
     * Short and long provider forms use separate keys, s and provider, so each is looked up on its
     * own.
     */
    EHProvider_Short("s"),
    EHProvider_Long("provider"),
    ITCProvider("itc_provider"),
    ASCProvider("asc_provider"),

    ProviderPublicId("providerPublicId"),
    DiagnosticMode("diagnostic"),
    UploadMode("upload");

    private final String propertyKey;
    private final String defaultValue;

    OptionName(@Nonnull String propertyKey, @Nullable String defaultValue) {
        // This runs during enum initialisation, so any exception thrown here makes the whole
        // OptionName class unusable.
        this.propertyKey = ParamCheck.requireNonNullNonEmpty(propertyKey, "propertyKey");
        this.defaultValue = defaultValue;
    }

    OptionName(String propertyKey) {
        this(propertyKey, null);
    }

    public String getPropertyKey() {
        return propertyKey;
    }

    public Optional<String> getPropertyValue() {
        // Delegates to SysProps with the default, which may be null for most constants.
        return SysProps.getString(propertyKey, defaultValue);
    }
}
