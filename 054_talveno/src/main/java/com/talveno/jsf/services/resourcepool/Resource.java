package com.talveno.jsf.services.resourcepool;

/**
 * Base class for resources that are pooled.  These resources can be invalidated.
 *
 */
public class Resource {

	protected boolean valid;
	protected ResourcePoolService owner;
	
	public boolean isValid() {
		return valid;
	}

	public void invalidate() {
		valid = false;
	}

	/**
	 * Package-private so only classes in this package can attach a resource to its owning pool
	 * service.
	 */
	void setResourcePool(ResourcePoolService owner) {
		this.owner = owner;
	}
}
