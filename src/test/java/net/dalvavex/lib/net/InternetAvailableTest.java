package net.dalvavex.lib.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The Internet check pointed by forceDnsServer at this machine only: the DNS stand-in, or a closed port; and the
 * service check against a server on this machine that takes no more connections.
 */
class InternetAvailableTest {

    @Test
    void availableWhenTheServerAnswers() {
        assertTrue(InternetAvailable.available(1000, false));
    }

    @Test
    void notAvailableWhenNothingAnswers() throws IOException {
        final int closedPort;
        // The port is bound and then released, so nothing is listening on it when the check runs.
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

    @Test
    void serviceCheckGivesUpAfterItsTimeout() throws IOException {
        List<Socket> queued = new ArrayList<>();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // connections the server never accepts fill its backlog; then it drops further requests unanswered
            try {
                while (true) {
                    queued.add(new Socket());
                    // The loop ends only when a connect times out, that is, once the backlog of 1
                    // is full.
                    queued.get(queued.size() - 1).connect(server.getLocalSocketAddress(), 500);
                }
            } catch (SocketTimeoutException expected) {
            }
            ServiceAvailable service = new ServiceAvailable(server.getInetAddress().getHostAddress(), server.getLocalPort());
            // The preemptive 5 s limit makes a check that ignores its own 500 ms timeout fail
            // instead of hanging.
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertFalse(service.isAvailable(500)));
        } finally {
            // The socket whose connect timed out is in the list too, and is closed with the
            // others.
            for (Socket socket : queued)
                socket.close();
        }
    }
}
