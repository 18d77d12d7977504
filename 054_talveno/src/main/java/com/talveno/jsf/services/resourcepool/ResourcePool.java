package com.talveno.jsf.services.resourcepool;

import com.talveno.jsf.services.event.EventService;
import com.talveno.jsf.services.event.events.PrivateError;
import com.talveno.jsf.services.resourcepool.events.ResourcePoolMemoryCapacityReachedEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * For service info, see ResourcePoolService.
 *
 */
public class ResourcePool {

	protected LinkedBlockingQueue<Resource> freeResources;
	protected HashMap<Resource, StackTraceElement[]> allocatedResources;
	protected ResourceFactory factory;
	protected Object lock;
	protected boolean memoryCapacityReached;
	/**
	 * Headroom of 16 MiB (16 * 1048576 bytes) that pool growth must leave unused in the heap.
	 */
	private static final int reservedFreeMemory = 16 * 1048576;

	/**
	 * Constructs a new pool using the provided factory.
	 * @param factory
	 */
	public ResourcePool(ResourceFactory factory) {
		freeResources = new LinkedBlockingQueue<Resource>();
		allocatedResources = new HashMap<Resource, StackTraceElement[]>();
		this.factory = factory;
		lock = new Object();
		memoryCapacityReached = false;
	}

	public void releaseAllResources() {
		synchronized (lock) {
			// Replaces both collections instead of clearing them, so resources still held by
			// callers are no longer tracked and release() on them becomes a no-op.
			freeResources = new LinkedBlockingQueue<Resource>();
			allocatedResources = new HashMap<Resource, StackTraceElement[]>();
		}
	}

	/**
	 * Creates new Resources using the provided factory up to the maximumCapacity.
	 * WARNING: Filling the pool may cause significant delay.
	 * @param maximumCapacity the maximum number of resources (including those allocated).
	 */
	public synchronized int ensureCapacity(int maximumCapacity) {

		// Check for capacity
		int currentCapacity;
		synchronized (lock) {
			currentCapacity = getCapacity();
		}
		
		// Once the memory limit has been hit, this pool never grows again, even if memory is later
		// freed.
		if (memoryCapacityReached) {
			return currentCapacity;
		}
		
		// Usable heap is the ungrown part (max - total) plus free space inside the current heap;
		// e.g. 512 MiB max, 300 MiB total, 40 MiB free gives 252 MiB.
		long memory =  Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();

		if (memory < reservedFreeMemory) {
			EventService.publishEvent(ResourcePoolMemoryCapacityReachedEvent.class, memory, maximumCapacity);
			memoryCapacityReached = true;
			return currentCapacity;
		}

		// Expand pool
		while (currentCapacity < maximumCapacity && memory > reservedFreeMemory) {
			Resource resource = null;
			try {
				resource = factory.makeResource();
			}
			catch (OutOfMemoryError goneTooFar) {
				memoryCapacityReached = true;
				memory = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
				EventService.publishEvent(ResourcePoolMemoryCapacityReachedEvent.class, memory, maximumCapacity,goneTooFar);
				return currentCapacity;
			}
			synchronized (lock) { 
				freeResources.add(resource);
			}
			currentCapacity++;
			// Rechecked after every resource so growth halts as soon as headroom falls to the
			// reserve.
			memory = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
		}
		return currentCapacity;
	}

	/**
	 * Total maximum capacity of the pool. NOTE: This is not the likely the maximum
	 * capacity provided to the ensureCapacity method as the pools may have been
	 * decreased over the time they were in use.
	 * @return total capacity
	 */
	public int getCapacity() {
		int currentCapacity;
		synchronized (lock) {
			// Counts both free and allocated resources, so capacity does not change as resources
			// are borrowed and returned.
			currentCapacity = freeResources.size() + allocatedResources.size();
		}
		return currentCapacity;
	}

	/**
	 * Number of free resources at time of call.
	 * @return the number of currently available free resources.
	 */
	public int getFreeCount() {
		return freeResources.size();
	}

	/**
	 * Number of currently allocated resources at the time of the call.
	 * @return the number of allocated resources.
	 */
	public int getAllocatedCount() {
		return allocatedResources.size();
	}
	
	static Object dumper=new Object();
	/**
	 * Allocates a free resource from the pool, waits 5 seconds for one to become free
	 * thereafter InterruptedException will be thrown.
	 * @return the newly acquired resource
	 */
	public Resource allocate() throws InterruptedException {
		Resource resource = null;

		// Takes free resources in FIFO order; blocks up to 5 seconds.
		resource = freeResources.poll(5, TimeUnit.SECONDS);	
		if(resource==null){
			// timeout for some reason, dump current stackpoints
			synchronized(dumper){
				EventService.publishEvent(PrivateError.class,"Timeout waiting for resource", this, Thread.currentThread().getName(), Thread.currentThread().getStackTrace());
				synchronized (lock) {
				int max=allocatedResources.size();
				int cur=0;
				Resource r;
				StackTraceElement[] backtrace;
				for(Iterator<Resource> iter=allocatedResources.keySet().iterator();iter.hasNext();){
					r=iter.next();
					backtrace = allocatedResources.get(r);
					// Element 3 of the stored trace is taken as the allocating frame; this depends
					// on the call depth between allocate and getStackTrace.
					EventService.publishEvent(PrivateError.class,(cur++)+"/"+max+": "+backtrace[3]);
				}
				}
			}
			// A timeout is reported as InterruptedException, so callers cannot tell it apart from
			// a real interrupt.
			throw new InterruptedException("Timeout waiting for a resource");
		}
		synchronized (lock) {
			// The allocator's stack trace is kept so timeouts can show who holds each resource.
			allocatedResources.put(resource, Thread.currentThread().getStackTrace());
		}
		return resource;
	}

	/**
	 * Allocates a free resource from the pool. Waits for up to the specified amount of time as
	 * specified by timeoutMilliseconds. On timeout, null is returned. 
	 * @return the newly acquired resource or null if timeout has expired waiting for one
	 */
	public Resource allocate(int timeoutMilliseconds) throws InterruptedException {
		Resource resource = null;
		
		// Unlike allocate(), a timeout here returns null instead of throwing.
		resource = freeResources.poll(timeoutMilliseconds, TimeUnit.MILLISECONDS);
		synchronized (lock) {
			if (resource != null) {
				allocatedResources.put(resource, Thread.currentThread().getStackTrace());
			}
		}
		return resource;
	}

	/**
	 * Releases a due typically recently allocated resource back into the pool.
	 * @param freedResource the resource being released to the pool.
	 */
	public void release(Resource freedResource) {
		synchronized (lock) {
			// Only resources recorded as allocated are returned, so double releases or foreign
			// resources are ignored.
			if (allocatedResources.remove(freedResource) != null) {
				freeResources.add(freedResource);
			}
		}
	}
}
