/*
 * Checks that ServerConnectionService, after init, start and pause, starts again without throwing,
 * then stops it.
 */
package com.talveno.jsf.services.serverconnection;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import org.junit.jupiter.api.Test;

class ServerConnectionServiceTest {

    @Test
    void aPausedServiceStartsAgain() throws Exception {
        ServerConnectionService service = new ServerConnectionService();
        service.init();
        service.start();
        service.pause();

        assertDoesNotThrow(service::start);
        service.stop();
    }
}
