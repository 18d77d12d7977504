/*
 * Event class that ResourcePool publishes when low memory or an OutOfMemoryError stops the pool
 * from growing, classed as a fine-level status event.
 */
package com.talveno.jsf.services.resourcepool.events;

import com.talveno.jsf.services.event.Event;
import com.talveno.jsf.services.event.events.BaseEvent;

public class ResourcePoolMemoryCapacityReachedEvent extends BaseEvent {

	public static final Event.Type type=Event.Type.STATUS;
	
	public static final Event.Severity severity=Event.Severity.FINE;
	
}
