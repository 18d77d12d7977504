/*
 * Exposes a content type string and a UTI string, both declared non-null.
 */
package com.apple.transporter.core.api;

import javax.annotation.Nonnull;

public interface ContentTypeInfo {

    @Nonnull String getContentType();

    @Nonnull String getUTI();
}
