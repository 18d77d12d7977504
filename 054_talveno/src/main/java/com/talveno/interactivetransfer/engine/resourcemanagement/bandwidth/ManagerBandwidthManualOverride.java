/*
 * An external manual-override bandwidth entry that sets the command type to MANUAL_OVERRIDE and
 * the initiator type to external after the base constructor sets UNDEFINED.
 */
package com.talveno.interactivetransfer.engine.resourcemanagement.bandwidth;

import com.talveno.mobilize.ddsclient.messagebus.DdsBandwidthCommandType;

public class ManagerBandwidthManualOverride extends BandwidthResource
{
  public ManagerBandwidthManualOverride(final String initiatorName, final String issuerName, final Long throttle)
  {
    super(initiatorName, issuerName, throttle);

    commandType = DdsBandwidthCommandType.MANUAL_OVERRIDE;
    initiatorType = BandwidthResource.InitiatorType.external;
  }
}
