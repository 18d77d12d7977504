package com.apple.transporter.iris.session.model;

/**
 * The user modules relationship of an actor.
 */
public class ActorRelationshipsUserModules {
    /**
     * This class has no fields; Jackson creates it through this constructor.
     */
    public ActorRelationshipsUserModules() {
    }

}
