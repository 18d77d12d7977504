/*
 * An external auto-agent bandwidth entry that sets the command type to AUTO_AGENT and the
 * initiator type to external after the base constructor sets UNDEFINED.
 */
package com.talveno.interactivetransfer.engine.resourcemanagement.bandwidth;

import com.talveno.mobilize.ddsclient.messagebus.DdsBandwidthCommandType;

public class ManagerBandwidthAutoAgent extends BandwidthResource
{
  public ManagerBandwidthAutoAgent(final String initiatorName, final String issuerName, final Long throttle)
  {
    super(initiatorName, issuerName, throttle);

    commandType = DdsBandwidthCommandType.AUTO_AGENT;
    initiatorType = BandwidthResource.InitiatorType.external;
  }
}
