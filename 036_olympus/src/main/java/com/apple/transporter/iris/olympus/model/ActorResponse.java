package com.apple.transporter.iris.olympus.model;

/**
 * A single actor resource.
 */
public class ActorResponse {
    /**
     * This class has no fields; Jackson creates it through this constructor.
     */
    public ActorResponse() {
    }

}
