/*
 * Builds BandwidthResource subclasses from string key/value maps keyed by the constants below.
 * getBandwidthResource resolves the command type, either explicitly or from the command source. It
 * then parses the required throttle and picks the matching subclass. getCTELocalManualOverride
 * always builds a local manual override and takes its issuer from the issuer key. Every bad input
 * surfaces as IllegalArgumentException. A single shared, stateless instance is reached through
 * getInstance.
 */
package com.talveno.interactivetransfer.engine.resourcemanagement.bandwidth;

import com.talveno.mobilize.ddsclient.messagebus.DdsBandwidthCommandType;

import java.util.HashMap;

public class BandwidthResourceFactory
{
  public static final String MANAGERNAME = "managername";
  public static final String CMDSOURCE = "cmdsource";
  public static final String CMDTYPE = "commandtype";
  public static final String ISSUERNAME = "issuername";
  public static final String GUISOURCE = "GUI";
  public static final String THROTTLE = "throttle";

  /**
   * This instance is created eagerly when the class loads and keeps no data between calls.
   */
  private static BandwidthResourceFactory instance = new BandwidthResourceFactory();

  public static BandwidthResourceFactory getInstance()
  {
    return instance;
  }

  public BandwidthResource getBandwidthResource(final HashMap<String, String> map) throws IllegalArgumentException
  {
    BandwidthResource bwResource;
    String managerName = map.get(MANAGERNAME);
    String commandSource = map.get(CMDSOURCE);
    String commandType = map.get(CMDTYPE);
    String issuerName = null;
    String throttleString = null;
    Long throttle;
    DdsBandwidthCommandType type;

    if (managerName == null)
    {
      // A missing manager name becomes an empty initiator name rather than null, which keeps
      // BandwidthResource.equals from failing on a null commandInitiator.
      managerName = "";
    }
    
    // The type is resolved before the throttle, so a bad type is reported even when the throttle
    // is also missing.
    type = resolveCommandType(commandType, commandSource);

    // The command source is used as the issuer
    issuerName = commandSource;

    // The throttle must be specified for every command type
    throttleString = map.get(THROTTLE);
    throttle = resolveThrottleValue(throttleString);

    bwResource = createBandwidthResource(managerName, type, issuerName, throttle);

    return (bwResource);
  }
  
  public BandwidthResource getCTELocalManualOverride(final HashMap<String, String> map) throws IllegalArgumentException
  {
    BandwidthResource bwResource;
    String managerName = map.get(MANAGERNAME);
    String issuerName = null;
    String throttleString = null;
    Long throttle;

    if (managerName == null)
    {
      managerName = "";
    }

    // Unlike getBandwidthResource, the issuer comes from the issuername key rather than the
    // command source, and it may be null.
    issuerName = map.get(ISSUERNAME);

    // A manual override requires a throttle value
    throttleString = map.get(THROTTLE);
    throttle = resolveThrottleValue(throttleString);

    // Any command type key in the map is ignored here, because the subclass fixes MANUAL_OVERRIDE
    // with a local initiator.
    bwResource = new ClientBandwidthManualOverride(managerName, issuerName, throttle);
    

    return bwResource;
  }
  
  protected BandwidthResource createBandwidthResource(final String managerName, final DdsBandwidthCommandType type, final String issuerName, final Long throttle) throws IllegalArgumentException
  {
    BandwidthResource bwResource = null;
    
    // Create the appropriate CTE/Manager or Agent/Manager BandwidthResource
    if (type.equals(DdsBandwidthCommandType.AUTO_AGENT))
    {
      bwResource = new ManagerBandwidthAutoAgent(managerName, issuerName, throttle);
    }
    else if (type.equals(DdsBandwidthCommandType.MANUAL_OVERRIDE))
    {
      bwResource = new ManagerBandwidthManualOverride(managerName, issuerName, throttle);
    }
    else if (type.equals(DdsBandwidthCommandType.MANUAL_JOB))
    {
      bwResource = new ClientBandwidthManualJob(managerName, issuerName, throttle);
    }
    else
    {
      // Any type other than the three above ends here as IllegalArgumentException.
      throw new IllegalArgumentException("Invalid command type specified " + type);
    }
    return bwResource;
  }
  
  protected Long resolveThrottleValue(final String throttleString) throws IllegalArgumentException
  {
    Long throttle;

    throttle = BandwidthResource.UndefinedThrottle;
 
    // Null and empty are both rejected; a blank such as " " passes this check and then fails
    // parsing below.
    if ((throttleString == null) || (throttleString.length() == 0))
    {
      throw new IllegalArgumentException("unspecified throttle value");
    }
   
    try
    {
      // Any signed long is accepted, so negative values pass, and "0" yields 0, which
      // prioritization treats as unlimited.
      throttle = Long.valueOf(throttleString);
    }
    catch (NumberFormatException exception)
    {
      // The parse error is rewrapped with the offending text, so "12kb" gives "invalid throttle
      // value: 12kb".
      throw new IllegalArgumentException("invalid throttle value: " + throttleString);
    }
    return( throttle );
  }
  
  protected DdsBandwidthCommandType resolveCommandType(final String commandType, final String commandSource) throws IllegalArgumentException
  {
    DdsBandwidthCommandType type;

    // If the command type isn't provided, derive it from the command source:
    // the GUI issues manual overrides, anything else is treated as auto agent
    if (commandType == null)
    {
      // The GUI match ignores case, so "gui" also yields MANUAL_OVERRIDE; commandSource must be
      // non-null on this path.
      if (commandSource.equalsIgnoreCase(GUISOURCE))
      {
        type = DdsBandwidthCommandType.MANUAL_OVERRIDE;
      }
      else
      {
        type = DdsBandwidthCommandType.AUTO_AGENT;
      }
    }
    else
    {
      type = DdsBandwidthCommandType.getCommandType(commandType);
    }
    // This check catches a string that getCommandType maps to UNDEFINED, since the derived branch
    // above never produces it.
    if (type.equals(DdsBandwidthCommandType.UNDEFINED))
    {
      throw new IllegalArgumentException("Undefined command type received");
    }

    return type;
  }
  
}
