package com.apple.transporter.iris.olympus.model;

/**
 * The request document that updates an actor.
 */
public class ActorUpdateRequest {
    /**
     * This class has no fields; Jackson creates it through this constructor.
     */
    public ActorUpdateRequest() {
    }

}
