package com.apple.transporter.iris.session.model;

/**
 * A user module of an actor.
 */
public class UserModule {
    /**
     * No state; an instance holds nothing but its type.
     */
    public UserModule() {
    }

}
