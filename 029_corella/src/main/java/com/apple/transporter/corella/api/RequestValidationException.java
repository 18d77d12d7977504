package com.apple.transporter.corella.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Thrown when a Corella request is not valid; it carries every problem found, in the order they
 * were added.
 */
public class RequestValidationException extends Exception {
    private final List<String> errors = new ArrayList<>();

    public RequestValidationException(String message) {
        super(message);
    }

    public void addError(String error) {
        errors.add(error);
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public List<String> getErrors() {
        return errors;
    }
}
