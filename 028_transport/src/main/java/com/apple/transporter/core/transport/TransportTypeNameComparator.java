/*
 * Orders transport types alphabetically by enum constant name, case-sensitively, not by
 * declaration order.
 */
package com.apple.transporter.core.transport;

import java.util.Comparator;

public class TransportTypeNameComparator implements Comparator<TransportType> {
    @Override
    public int compare(TransportType o1, TransportType o2) {
        return o1.name().compareTo(o2.name());
    }
}
