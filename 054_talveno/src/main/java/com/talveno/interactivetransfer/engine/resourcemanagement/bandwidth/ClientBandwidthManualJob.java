/*
 * A local manual-job bandwidth entry that sets the command type to MANUAL_JOB and the initiator
 * type to local after the base constructor sets UNDEFINED.
 */
package com.talveno.interactivetransfer.engine.resourcemanagement.bandwidth;

import com.talveno.mobilize.ddsclient.messagebus.DdsBandwidthCommandType;

public class ClientBandwidthManualJob extends BandwidthResource
{
  public ClientBandwidthManualJob(final String initiatorName, final String issuerName, final Long throttle )
  {
    super(initiatorName, issuerName, throttle);

    commandType = DdsBandwidthCommandType.MANUAL_JOB;
    initiatorType = BandwidthResource.InitiatorType.local;
  }
}
