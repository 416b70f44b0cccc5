package net.dalvavex.lib.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

/**
 * The Internet check pointed by forceDnsServer at this machine only: the DNS stand-in, or a closed port.
 */
class InternetAvailableTest {

    @Test
    void availableWhenTheServerAnswers() {
        assertTrue(InternetAvailable.available(1000, false));
    }

    @Test
    void notAvailableWhenNothingAnswers() throws IOException {
        final int closedPort;
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        final String server = System.setProperty("forceDnsServer", "127.0.0.1:" + closedPort);
        try {
            assertFalse(InternetAvailable.available(300, false));
        } finally {
            System.setProperty("forceDnsServer", server);
        }
    }
}
