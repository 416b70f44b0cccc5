package net.dalvavex.lib.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.WebStandIn;

/**
 * The Internet check pointed by forceDnsServer at this machine only: the DNS stand-in, or a closed port.
 */
class InternetAvailableTest {

    @AfterEach
    void clear() {
        System.clearProperty("forceDnsServer");
    }

    @Test
    void availableWhenTheServerAnswers() throws IOException {
        try (WebStandIn server = WebStandIn.start(Path.of("stubs", "web"), 0)) {
            System.setProperty("forceDnsServer", "127.0.0.1:" + server.dnsPort());
            assertTrue(InternetAvailable.available(1000, false));
        }
    }

    @Test
    void notAvailableWhenNothingAnswers() throws IOException {
        final int closedPort;
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("forceDnsServer", "127.0.0.1:" + closedPort);
        assertFalse(InternetAvailable.available(300, false));
    }
}
