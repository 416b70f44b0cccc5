/*
 * Checks whether a named host, or a TCP port on it, can be reached within a timeout. The port
 * fixed at construction picks the test: without one, isAvailable calls InetAddress.isReachable,
 * and with one it attempts a TCP connection. Every failure, including an unknown host or a
 * security exception, ends as false and is logged only at trace level.
 */
package net.dalvavex.lib.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("WeakerAccess")
public class ServiceAvailable {

    /**
     * Marks that no port was given, so isAvailable tests host reachability instead of a
     * connection.
     */
    private static final int INVALID_PORT = -1;

    private static final Logger Log = LoggerFactory.getLogger(ServiceAvailable.class);

    @NotNull
    private final String name;

    private final int port;

    public ServiceAvailable(@NotNull String name, int port) {

        this.name = name;

        this.port = port;
    }

    public ServiceAvailable(@NotNull String name) {

        this(name, INVALID_PORT);
    }

    /**
     * Resolves the name on every call. The timeout, in milliseconds, goes to isReachable or to
     * connect, and for connect zero means no limit. A given port must lie in 0..65535 for
     * InetSocketAddress to accept it.
     */
    public boolean isAvailable(int timeout) {

        try {

            InetAddress address = InetAddress.getByName(name);

            if (address == null) {

                Log.trace("Host name resoution for {}  failed with null", name);

            } else {

                String addressText = address.toString();

                try {

                    if (port == INVALID_PORT) {
                        // Si prova se responde al ping
                        if (address.isReachable(timeout)) {
                            Log.trace("Host {} reachable", name);
                            return true;
                        } else {
                            Log.trace("Reachability test failed for: {}", addressText);
                        }
                    } else {
                        // Si prova se viene aperta la connessione
                        try {

                            // A successful TCP connect proves the port is open. The socket is
                            // closed at once. The connect gives up after the timeout.
                            try (Socket socket = new Socket()) {
                                socket.connect(new InetSocketAddress(address, port), timeout);
                            }
                            Log.trace("Service {}:{} available", name, port);
                            return true;

                        } catch (IOException exc) {
                            Log.trace("Service {}:{} not available", name, port);
                        }
                    }

                } catch (IOException exc) {
                    Log.trace("I/O exception while checking reachability of {}: {}", addressText, exc);
                }
            }

        } catch (SecurityException exc) {
            Log.trace("Security exception while checking host {}: {}", name, exc);
        } catch (UnknownHostException exc) {
            Log.trace("Host does not exist: {}", name);
        }

        return false;
    }
}
