package com.talveno.jsf.services.resourcepool;

import com.talveno.jsf.services.Service;
import com.talveno.jsf.services.event.EventService;
import com.talveno.jsf.services.event.events.HealthCheckEvent;

import java.util.HashMap;

/**
 * A service that serves up resource pools on behalf of users. Resource pools operate
 * in a FIFO manner. There is no specific limit of pool quantities so care should be taken
 * in the quantity of pools that are populated. Releasing the pool does not release the
 * resources to any of the associated pools.
 *
 *
 */
public class ResourcePoolService implements Service{

	protected HashMap<String,ResourcePool> resourcePools;

	@Override
	public void healthCheck() {
		// Reports the number of pools, not the number of resources.
		EventService.publishEvent(HealthCheckEvent.class, "Current pool count", resourcePools.size());
	}

	@Override
	public void init() throws Exception {
		resourcePools = new HashMap<String,ResourcePool>();
	}

	@Override
	public void pause() {
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	@Override
	public String getAdvertisedCapability() {
		return this.getClass().getSimpleName();
	}

	/**
	 * Retrieves a previously fetched or constructed resource pool by name.
	 * @param poolName of the desired previously created ResourcePool
	 * @return the ResourcePool, or null if none exists under that name
	 */
	public ResourcePool getResourcePool(String poolName) {
		return resourcePools.get(poolName);
	}
	
	/**
	 * Retrieves a previously fetched or constructed resource pool by name. If the
	 * requested resource pool is not found, the new one is constructed using the
	 * ResourceFactory.
	 * @param poolName the name of the resource
	 * @param factory resource factory
	 * @return usually an established ResourcePool or newly created one
	 */
	public ResourcePool getResourcePool(String poolName, ResourceFactory factory) {
		ResourcePool pool = resourcePools.get(poolName);
		if (pool == null) {
			pool = new ResourcePool(factory);
			// A later call with the same name returns this pool and ignores the new factory.
			resourcePools.put(poolName, pool);
		}
		return pool;
	}

	/**
	 * Releases the specified resource pool from service while allowing allocated resources
	 * to remain free from corruption.
	 * @param pool pool being released
	 */
	public void releaseResourcePool(ResourcePool pool) {
		if (resourcePools.containsValue(pool)) {
			// Removal stops at the first name mapped to this pool; the same pool registered under
			// other names stays reachable.
			synchronized (resourcePools) {
				for (String poolName : resourcePools.keySet()) {
					if (resourcePools.get(poolName) == pool) {
						resourcePools.remove(poolName);
						pool.releaseAllResources();
						break;
					}
				}
			}
		}
	}

	/**
	 * Releases the specified resource pool from service while allowing allocated resources
	 * to remain free from corruption.
	 * @param poolName name of the pool being released
	 */
	public void releaseResourcePool(String poolName) {
		// The pool is dropped from the map before its resources are released.
		ResourcePool pool = resourcePools.remove(poolName);
		if (pool != null) {
			pool.releaseAllResources();
		}
	}
}
