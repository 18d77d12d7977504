/*
 * Models a bandwidth command entry by adding a command type, a throttle value and a
 * local-or-external initiator type to the initiator and name pair. Subclasses fix the command type
 * and initiator type in their constructors. Equality uses the command type, the name and the
 * initiator, while ordering uses only the command type's enum position.
 */
package com.talveno.interactivetransfer.engine.resourcemanagement.bandwidth;

import com.talveno.interactivetransfer.engine.resourcemanagement.AgentResource;
import com.talveno.mobilize.ddsclient.messagebus.DdsBandwidthCommandType;

import java.util.Objects;

public class BandwidthResource extends AgentResource implements Comparable<BandwidthResource>
{
  public enum InitiatorType
  {
    local,
    external
  }

  /**
   * These are sentinel throttle values; ResourceBandwidthMap's prioritization reads 0 as
   * unlimited.
   */
  protected static final Long UndefinedThrottle = -1L;
  protected static final Long UnlimitedThrottle = 0L;

  protected DdsBandwidthCommandType commandType;
  protected Long bandwidthThrottle;
  protected InitiatorType    initiatorType;

  public BandwidthResource(final String initiatorName, final String issuerName, final Long throttle)
  {
    super(initiatorName);

    resourceName = issuerName;
    bandwidthThrottle = throttle;
    // This starts as UNDEFINED, and each subclass constructor overwrites it after this constructor
    // returns.
    commandType = DdsBandwidthCommandType.UNDEFINED;
  }

  public DdsBandwidthCommandType getCommandType()
  {
    return (commandType);
  }

  public Long getBandwidthThrottle()
  {
    return (bandwidthThrottle);
  }

  public String getResourceName()
  {
    return (resourceName);
  }

  @Override
  public boolean equals(final Object compareTo)
  {
    boolean equal = false;

    if (compareTo instanceof BandwidthResource)
    {
      final BandwidthResource compare = (BandwidthResource) compareTo;

      // The throttle is not compared, so entries that differ only in throttle are equal;
      // InitiatorResourceBandwidthMap relies on this to replace an entry. commandType and
      // commandInitiator must be non-null here, while resourceName may be null.
      if ((compare.commandType.equals(commandType)) && 
          (Objects.equals(compare.resourceName, resourceName)) && 
          (compare.commandInitiator.equals(commandInitiator)))
      {
        equal = true;
      }
    }

    return (equal);
  }
  
  @Override
	public int compareTo( BandwidthResource compareTo ) 
  {
  	int result = 0;
 
  	// An entry whose command type has a smaller enum ordinal sorts first, and equal types compare
  	// as 0, so after sorting, element 0 holds the type declared earliest in
  	// DdsBandwidthCommandType.
  	if( commandType.equals( compareTo.commandType ) == true )
  	{
  		result = 0;
  	}
  	else if( commandType.ordinal() < compareTo.commandType.ordinal() )
  	{
  		result = -1;
  	}
  	else
  	{
  		result = 1;
  	}
  	
  	return( result );
	}

  public InitiatorType getInitiatorType()
  {
    return initiatorType;
  }
  
  @Override
  public String toString()
  {
    return String.format("Command Type %s, Initiator %s, Issuer %s, Throttle %d Bps, %s",
        commandType, commandInitiator, resourceName, bandwidthThrottle, initiatorType);
  }

}
