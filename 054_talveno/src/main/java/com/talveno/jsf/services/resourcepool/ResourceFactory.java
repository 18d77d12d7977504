/*
 * Supplies each new Resource that ResourcePool.ensureCapacity adds to the pool's free queue.
 */
package com.talveno.jsf.services.resourcepool;

public interface ResourceFactory {
	public Resource makeResource();
}
