package com.apple.transporter.iris.session.model;

/**
 * An owner named in an OFAC case.
 */
public class OfacCaseAttributesOwners {
    /**
     * This class has no fields; Jackson creates it through this constructor.
     */
    public OfacCaseAttributesOwners() {
    }

}
