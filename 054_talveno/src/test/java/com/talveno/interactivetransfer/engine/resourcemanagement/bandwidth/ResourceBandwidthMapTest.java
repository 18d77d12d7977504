/*
 * Tests how ResourceBandwidthMap picks the resource in force and how BandwidthResourceFactory
 * builds resources from command maps. The first test expects a manager's limit to beat the job's
 * own request, an entry with the same manager, issuer and type to replace its predecessor, and the
 * job to return once the managers are removed. The other tests cover replacing an issuer-less
 * local override, the factory's type choice by source and its required throttle.
 */
package com.talveno.interactivetransfer.engine.resourcemanagement.bandwidth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talveno.mobilize.ddsclient.messagebus.DdsBandwidthCommandType;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

class ResourceBandwidthMapTest {

    @Test
    void lowestLimitOfTheManagersWinsOverTheJobsOwnRequest() throws Exception {
        ResourceBandwidthMap map = new ResourceBandwidthMap("slave");
        BandwidthResource job = new ClientBandwidthManualJob("host", "host", 100L);
        // Throttle 0 is expected not to be chosen, although it is numerically below 5000.
        BandwidthResource unlimited = new ManagerBandwidthAutoAgent("managerA", "a", 0L);
        BandwidthResource limit = new ManagerBandwidthAutoAgent("managerB", "b", 5000L);
        map.addBandwidthResource(job);
        map.addBandwidthResource(unlimited);
        map.addBandwidthResource(limit);
        // 5000 is chosen over the job's 100, so a manager entry outranks the job's request
        // regardless of size.
        assertSame(limit, map.getPriorityBandwidth());

        // a repeat from the same manager, issuer and type replaces the earlier entry
        BandwidthResource lower = new ManagerBandwidthAutoAgent("managerB", "b", 2000L);
        map.addBandwidthResource(lower);
        assertSame(lower, map.getPriorityBandwidth());

        // The 5000 entry was already replaced by lower, so removing lower and the 0 entry leaves
        // only the job.
        map.removeBandwidthResource(lower);
        map.removeBandwidthResource(unlimited);
        assertSame(job, map.getPriorityBandwidth());
    }

    @Test
    void aLocalOverrideWithoutIssuerIsReplacedByTheNextOne() throws Exception {
        BandwidthResourceFactory factory = BandwidthResourceFactory.getInstance();
        HashMap<String, String> command = new HashMap<String, String>();
        command.put(BandwidthResourceFactory.MANAGERNAME, "cte");
        command.put(BandwidthResourceFactory.THROTTLE, "64000");
        ResourceBandwidthMap map = new ResourceBandwidthMap("slave");
        // Only the manager name and throttle are set, so the override has no issuer. The next
        // override is expected to replace this one, not sit beside it.
        map.addBandwidthResource(factory.getCTELocalManualOverride(command));

        command.put(BandwidthResourceFactory.THROTTLE, "32000");
        // The same command map is reused with a new throttle, so the factory must read the value
        // at call time.
        BandwidthResource lower = factory.getCTELocalManualOverride(command);
        map.addBandwidthResource(lower);
        assertSame(lower, map.getPriorityBandwidth());
    }

    @Test
    void factoryDerivesTheTypeFromTheSourceAndNeedsAThrottle() {
        BandwidthResourceFactory factory = BandwidthResourceFactory.getInstance();
        HashMap<String, String> command = new HashMap<String, String>();
        command.put(BandwidthResourceFactory.MANAGERNAME, "manager");
        command.put(BandwidthResourceFactory.CMDSOURCE, "gui");
        command.put(BandwidthResourceFactory.THROTTLE, "64000");
        BandwidthResource fromGui = factory.getBandwidthResource(command);
        // Source gui gives MANUAL_OVERRIDE, and the throttle string becomes the long 64000.
        assertEquals(DdsBandwidthCommandType.MANUAL_OVERRIDE, fromGui.getCommandType());
        assertEquals(64000L, fromGui.getBandwidthThrottle());

        command.put(BandwidthResourceFactory.CMDSOURCE, "scheduler");
        // Source scheduler, with everything else unchanged, gives AUTO_AGENT.
        assertEquals(DdsBandwidthCommandType.AUTO_AGENT, factory.getBandwidthResource(command).getCommandType());

        command.remove(BandwidthResourceFactory.THROTTLE);
        // Without a throttle the factory is expected to reject the command rather than fill in a
        // value.
        assertThrows(IllegalArgumentException.class, () -> factory.getBandwidthResource(command));
    }
}
