package com.apple.transporter.iris.session.model;

/**
 * The provider relationship of an actor.
 */
public class ActorRelationshipsProvider {
    /**
     * This class has no fields; Jackson creates it through this constructor.
     */
    public ActorRelationshipsProvider() {
    }

}
