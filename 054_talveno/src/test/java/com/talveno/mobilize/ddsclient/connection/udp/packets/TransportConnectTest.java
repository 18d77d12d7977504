package com.talveno.mobilize.ddsclient.connection.udp.packets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TransportConnectTest {

    @Test
    void headerFieldsAndHostNamesRoundTrip() {
        DatagramBuffer dgb = new DatagramBuffer(null, TransportType.CONNECT);
        TransportConnect.protocol_version(dgb, (byte) 6);
        TransportConnect.max_payload(dgb, (short) 1430);
        TransportConnect.initial_sequence(dgb, 0x3fffffff);
        TransportConnect.flow_window_size(dgb, 128);
        TransportConnect.seq_number(dgb, 65535);
        TransportConnect.src_port(dgb, 50000);
        TransportConnect.tgt_port(dgb, 33001);
        TransportConnect.src_host_name(dgb, "client.example");
        TransportConnect.tgt_host_name(dgb, "x".repeat(200));

        assertEquals(TransportType.CONNECT.code(), (short) (0xff & TransportConnect.type(dgb)));
        assertEquals(6, TransportConnect.protocol_version(dgb));
        assertEquals(1430, TransportConnect.max_payload(dgb));
        assertEquals(0x3fffffff, TransportConnect.initial_sequence(dgb));
        assertEquals(128, TransportConnect.flow_window_size(dgb));
        // 16-bit fields read back unsigned
        assertEquals(65535, TransportConnect.seq_number(dgb));
        assertEquals(50000, TransportConnect.src_port(dgb));
        assertEquals(33001, TransportConnect.tgt_port(dgb));
        // the source name is zero terminated inside its field; the target name is cut to the field size
        assertEquals("client.example", TransportConnect.src_host_name(dgb));
        assertEquals("x".repeat(TransportConnect.HOSTNAME_SZ), TransportConnect.tgt_host_name(dgb));
    }
}
