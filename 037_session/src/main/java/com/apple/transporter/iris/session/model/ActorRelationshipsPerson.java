package com.apple.transporter.iris.session.model;

/**
 * The person relationship of an actor.
 */
public class ActorRelationshipsPerson {
    /**
     * This class has no fields; Jackson creates it through this constructor.
     */
    public ActorRelationshipsPerson() {
    }

}
