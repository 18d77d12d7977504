/*
 * Callback that adds to or changes an argument object in place.
 */
package com.apple.transporter.core.webservice;

public interface ArgumentAugmenter<T> {
	void augment(T args);
}
