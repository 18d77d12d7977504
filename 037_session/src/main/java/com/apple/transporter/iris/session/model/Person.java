package com.apple.transporter.iris.session.model;

/**
 * The person behind an actor.
 */
public class Person {
    /**
     * This class has no fields; Jackson creates it through this constructor.
     */
    public Person() {
    }

}
