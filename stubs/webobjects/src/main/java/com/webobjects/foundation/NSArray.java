// Stand-in for the maker's WebObjects foundation classes (com.webobjects.foundation), which cannot
// be had: only the members the transporter calls.
package com.webobjects.foundation;

import java.util.AbstractList;
import java.util.List;

/**
 * An immutable array, as read from a property list; it is a read-only java.util.List.
 */
public class NSArray<E> extends AbstractList<E> {
    private final List<E> elements;

    public NSArray(List<E> elements) {
        this.elements = List.copyOf(elements);
    }

    public int count() {
        return elements.size();
    }

    @Override
    public E get(int index) {
        return elements.get(index);
    }

    @Override
    public int size() {
        return elements.size();
    }
}
