/*
 * Keeps the bandwidth entries of one initiator in a list, holding at most one entry for each
 * command type, name and initiator. Its top entry is the first one after sorting by command type
 * ordinal, and entries can be filtered by command type. ResourceBandwidthMap holds one of these
 * per initiator.
 */
package com.talveno.interactivetransfer.engine.resourcemanagement.bandwidth;

import com.talveno.interactivetransfer.engine.resourcemanagement.ResourceNotDefinedException;
import com.talveno.mobilize.ddsclient.messagebus.DdsBandwidthCommandType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class InitiatorResourceBandwidthMap 
{
	protected String					 initiatorName;
	protected ArrayList<BandwidthResource> resourceMap;
	
	InitiatorResourceBandwidthMap(String name)
	{
		initiatorName = name;
		resourceMap = new ArrayList<BandwidthResource>();
	}

	String getInitiatorName()
	{
		return( initiatorName );
	}
	
	public void addBandwidthResource( BandwidthResource resource ) 
			{
		// Removing and then appending replaces an equal entry, so a new throttle for the same
		// type, name and initiator overwrites the old one and moves to the end.
		if (resourceMap.contains(resource))
		  resourceMap.remove(resource);

		resourceMap.add( resource );
	}
	
	public boolean removeBandwidthResource( BandwidthResource resource )
	{
		return( resourceMap.remove( resource ) );
	}
	
	void prioritizeResources()
	{
		// The sort works in place, so later callers see the new order; it is stable, so entries of
		// equal type keep their insertion order.
		Collections.sort( resourceMap );
	}
	
	public BandwidthResource getPriorityBandwidthResource() throws ResourceNotDefinedException
	{
		// An empty list throws rather than returning null, and ResourceBandwidthMap catches this
		// to skip the initiator.
		if( resourceMap.isEmpty() == true )
		{
			throw new ResourceNotDefinedException();
		}
		
		prioritizeResources();
		
		return( resourceMap.get( 0 ) );
	}
	
	public List<BandwidthResource> getBandwidthResourceByType(final DdsBandwidthCommandType commandType)
	{
	  List<BandwidthResource> bwResourceList = new ArrayList<BandwidthResource>();
	  
	  if (resourceMap.isEmpty() == false)
    {
      for (BandwidthResource currentBandwidthResource:resourceMap)
      {
        // A reference comparison is enough because enum constants are singletons.
        if (commandType == currentBandwidthResource.getCommandType())
          bwResourceList.add(currentBandwidthResource);
     }
    }
	  
	  return bwResourceList;
	}
}
