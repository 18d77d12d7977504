package com.apple.transporter.core.api;

/**
 * Generic contract for objects exposing an identifier of type T.
 */
public interface Identifier<T> {

    T id();
}
