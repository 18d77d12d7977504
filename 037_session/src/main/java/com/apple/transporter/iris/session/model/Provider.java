package com.apple.transporter.iris.session.model;

/**
 * A content provider (team) an actor acts for.
 */
public class Provider {
    /**
     * This class has no fields; Jackson creates it through this constructor.
     */
    public Provider() {
    }

}
