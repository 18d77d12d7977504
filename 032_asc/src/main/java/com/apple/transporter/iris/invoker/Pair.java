package com.apple.transporter.iris.invoker;

/**
 * One query parameter as it goes on the URL: name and value are already URL-encoded.
 */
public class Pair {
    private final String name;
    private final String value;

    /**
     * Stores name and value as given; no encoding happens here.
     */
    public Pair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }
}
