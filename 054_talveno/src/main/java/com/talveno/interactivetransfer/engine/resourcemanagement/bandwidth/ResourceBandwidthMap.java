package com.talveno.interactivetransfer.engine.resourcemanagement.bandwidth;

import com.talveno.interactivetransfer.engine.resourcemanagement.ResourceNotDefinedException;
import com.talveno.mobilize.ddsclient.messagebus.DdsBandwidthCommandType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Per-agent collection of bandwidth limits grouped by initiator, with a cached winner that every
 * add or remove clears.
 */
public class ResourceBandwidthMap
{
  protected String slaveName;
  protected HashMap<String, InitiatorResourceBandwidthMap> initiatorResourceMap;
  protected BandwidthResource prioritizedBandwidth = null;;

  public ResourceBandwidthMap(final String slaveAgent)
  {
    slaveName = slaveAgent;
    initiatorResourceMap = new HashMap<String, InitiatorResourceBandwidthMap>();
  }

  public String getSlaveAgentName()
  {
    return (slaveName);
  }

  /**
   * Clearing the cache forces the next getPriorityBandwidth to recompute with the new entry.
   */
  public synchronized void addBandwidthResource(final BandwidthResource resource)
  {
    InitiatorResourceBandwidthMap initiatorMap;
    String initiatorId = resource.getCommandInitiator();

    if (initiatorResourceMap.containsKey(initiatorId) == true)
    {
      initiatorResourceMap.get(initiatorId).addBandwidthResource(resource);
    } 
    else
    {
      initiatorMap = getInitiatorResourceMap(initiatorId);
      initiatorMap.addBandwidthResource(resource);
      initiatorResourceMap.put(initiatorId, initiatorMap);
    }

    prioritizedBandwidth = null;
  }

  /**
   * The cache is cleared even when nothing was removed.
   */
  public synchronized boolean removeBandwidthResource(final BandwidthResource resource)
  {
    String initiatorId = resource.getCommandInitiator();
    boolean bwHasBeenRemoved = false;

    if (initiatorResourceMap.containsKey(initiatorId) == true)
    {
      bwHasBeenRemoved = initiatorResourceMap.get(initiatorId).removeBandwidthResource(resource);
    }

    prioritizedBandwidth = null;

    return bwHasBeenRemoved;
  }

  /**
   * Takes each initiator's top entry, then picks one overall winner; initiators left with empty
   * lists are skipped.
   */
  public synchronized void prioritizeResources()
  {
    Iterator<Map.Entry<String, InitiatorResourceBandwidthMap>> iter;
    ArrayList<BandwidthResource> bandwidthEntries = new ArrayList<BandwidthResource>();

    iter = initiatorResourceMap.entrySet().iterator();

    while (iter.hasNext() == true)
    {
      try
      {
        InitiatorResourceBandwidthMap sourceMap = iter.next().getValue();

        sourceMap.prioritizeResources();

        bandwidthEntries.add(sourceMap.getPriorityBandwidthResource());
      } 
      catch (ResourceNotDefinedException exception)
      {
        // This exception will be ignored as it only indicates that no data has
        // been provided for this initiator.
      }
    }

    prioritizedBandwidth = prioritizeBandwidth(bandwidthEntries);
  } 

  /**
   * Recomputes only when the cache is empty; throws when no initiator has any resource.
   */
  public synchronized BandwidthResource getPriorityBandwidth() throws ResourceNotDefinedException
  {
    // Get the highest priority bandwidth resource limit
    BandwidthResource bandwidthResource = null;

    // Have the bandwidth entries been prioritized?
    if (prioritizedBandwidth == null)
    {
      prioritizeResources();
    }

    if (prioritizedBandwidth == null)
    {
      throw new ResourceNotDefinedException();
    }

    bandwidthResource = prioritizedBandwidth;

    return (bandwidthResource);
  }

  /**
   * Synchronized like the mutators, so it cannot run while another thread changes the maps.
   */
  public synchronized List<BandwidthResource> getBandwidthResourceByType(final DdsBandwidthCommandType commandType)
  {
    // Iterate over the map collecting the all bandwidth resources with the
    // specified command type into a list
    List<BandwidthResource> bandwidthResource = new ArrayList<BandwidthResource>();
    Iterator<Map.Entry<String, InitiatorResourceBandwidthMap>> iter;

    iter = initiatorResourceMap.entrySet().iterator();

    while (iter.hasNext() == true)
    {
      InitiatorResourceBandwidthMap sourceMap = iter.next().getValue();

      bandwidthResource.addAll(sourceMap.getBandwidthResourceByType(commandType));
    }

    return (bandwidthResource);
  }

  /**
   * Overridable hook for creating a fresh per-initiator map.
   */
  protected InitiatorResourceBandwidthMap getInitiatorResourceMap(final String initiatorName)
  {
    return (new InitiatorResourceBandwidthMap(initiatorName));
  }

  protected BandwidthResource prioritizeBandwidth(final ArrayList<BandwidthResource> bandwidthEntries)
  {
    // Iterate over the bandwidth entries to find the highest priority entry.
    // The prioritization is done as follows:
    //
    // 1. If the next resource is a manual job, skip it
    // 2. If the prioritized resource is a manual job, set the priority to the next resource
    // 3. If the two bandwidth throttle values are equal, set the prioritized resource to the next resource
    // 4. If the next throttle Non-Zero and less than the priority resource, set priority to next resource
    // 5. If the priority Throttle is 0 (unlimited), set the priority to the next resource
    
    BandwidthResource priorityBandwidth = null;
    BandwidthResource nextResource;
    Iterator<BandwidthResource> iter;

    iter = bandwidthEntries.iterator();

    while (iter.hasNext() == true)
    {
      nextResource = iter.next();

      // The first entry is taken even if it is a manual job, so an all-manual-job list returns the
      // first one.
      if (priorityBandwidth == null)
      {
        priorityBandwidth = nextResource;
      }

      if (!nextResource.getCommandType().equals(DdsBandwidthCommandType.MANUAL_JOB))
      {
         if (priorityBandwidth.getCommandType().equals(DdsBandwidthCommandType.MANUAL_JOB))
         {
          priorityBandwidth = nextResource; 
         }
         else 
         {
          // Equal throttles let the later entry win, so the result depends on map iteration order.
          if (Objects.equals(priorityBandwidth.getBandwidthThrottle(), nextResource.getBandwidthThrottle()))
          {
            priorityBandwidth = nextResource;
          }
          else if ((nextResource.getBandwidthThrottle() > BandwidthResource.UnlimitedThrottle)
                  && (nextResource.getBandwidthThrottle() < priorityBandwidth.getBandwidthThrottle()))
          {
            priorityBandwidth = nextResource;
          } 
          else if (priorityBandwidth.getBandwidthThrottle() == BandwidthResource.UnlimitedThrottle) 
          {
            priorityBandwidth = nextResource;
          }
        }
      }
    }

    return priorityBandwidth;
  }
}
