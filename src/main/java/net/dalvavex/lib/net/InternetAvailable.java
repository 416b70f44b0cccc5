/*
 * Decides whether the Internet is reachable by sending a small DNS query over UDP to a fixed list
 * of public resolvers, or only to the one named by the forceDnsServer system property. It accepts
 * the first reply that looks like a DNS response to that query. available opens one socket and
 * calls callDns for each server in turn; callDns builds the packet with newDnsRequest and judges
 * the reply with checkDnsResponse. A success is remembered for an hour in the shared lastCheck
 * timestamp, so later calls with useCache return at once, while failures are never cached.
 */
package net.dalvavex.lib.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;

import net.dalvavex.lib.text.HexConverter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InternetAvailable {

    private static final int STANDARD_PORT = 53;
    private static final int DATAGRAM_MAXLEN = 512;
    private static final int HEADER_LEN = 12;

    /**
     * One hour; only positive results are cached.
     */
    private static final int TTL_SECONDS = 60 * 60;

    private static final Logger Log = LoggerFactory.getLogger(InternetAvailable.class);

    /**
     * Time of the last successful check, shared by all callers and guarded by the class lock of
     * the two synchronized methods.
     */
    @Nullable
    private static Instant lastCheck = null;

    /**
     * True while the last success is less than TTL_SECONDS old; an expired entry is dropped so
     * that the next success starts a fresh hour.
     */
    private static synchronized boolean availableCached() {

        if (lastCheck != null) {

            if (lastCheck.plus(TTL_SECONDS, ChronoUnit.SECONDS).isAfter(Instant.now())) {
                return true;
            } else {
                lastCheck = null;
            }
        }

        return false;
    }

    private static synchronized void updateAvailableCache() {

        lastCheck = Instant.now();
    }

    /**
     * Builds a fixed query: a 12-byte header, one question name written as length-prefixed labels,
     * then two bytes each for type and class. pos ends at 32, and only those 32 bytes are sent.
     * Returns null when the server name cannot be resolved.
     */
    @Nullable
    private static DatagramPacket newDnsRequest(@NotNull String host) {

        byte[] buffer = new byte[DATAGRAM_MAXLEN];

        int pos = 0;

        // ID: 0x4941

        buffer[pos++] = 0x49;
        buffer[pos++] = 0x41;

        // flags

        buffer[pos++] = 0x00;
        buffer[pos++] = 0x00;

        // query parts

        buffer[pos++] = 0x00;
        // Four two-byte counts follow the flags; only the first, the question count, is one.
        buffer[pos++] = 0x01;

        buffer[pos++] = 0x00;
        buffer[pos++] = 0x00;

        buffer[pos++] = 0x00;
        buffer[pos++] = 0x00;

        buffer[pos++] = 0x00;
        buffer[pos++] = 0x00;

        // dns

        buffer[pos++] = 0x03;

        buffer[pos++] = 100; // d
        buffer[pos++] = 110; // n
        buffer[pos++] = 115; // s

        buffer[pos++] = 0x06;

        buffer[pos++] = 103; // g
        buffer[pos++] = 111; // o
        buffer[pos++] = 111; // o
        buffer[pos++] = 103; // g
        buffer[pos++] = 108; // l
        buffer[pos++] = 101; // e

        buffer[pos++] = 0x03;

        buffer[pos++] = 99; // c
        buffer[pos++] = 111; // o
        buffer[pos++] = 109; // m

        // A zero-length label ends the name; each label before it is a length byte followed by
        // that many characters.
        buffer[pos++] = 0x00;

        // query type and class

        buffer[pos++] = 0x00;
        buffer[pos++] = 0x01;

        buffer[pos++] = 0x00;
        buffer[pos++] = 0x01;

        Log.trace("Datagram size: {}", pos);

        // A host given as host:port (see forceDnsServer) is asked on that port.
        final int colon = host.indexOf(':');

        try {
            // Only the part before the first colon is resolved, so a bare host goes to
            // STANDARD_PORT and resolver:5353 goes to port 5353.
            return new DatagramPacket(buffer, pos, InetAddress.getByName(colon < 0 ? host : host.substring(0, colon)),
                                      colon < 0 ? STANDARD_PORT : Integer.parseInt(host.substring(colon + 1)));
        } catch (UnknownHostException exc) {
            Log.error("Cannot resolve host {}: {}", host, exc);
        }

        return null;
    }

    /**
     * Accepts a reply of at least HEADER_LEN bytes whose ID equals the request's and whose third
     * byte, masked with 0xf8, leaves exactly 0x80 (response bit set, standard-query opcode). For
     * example, 0x81 passes while 0x01 and 0x88 fail. The response code in the low four bits of the
     * fourth byte must be at most 5, so a reply reporting an error still counts as reachable.
     */
    private static boolean checkDnsResponse(@NotNull DatagramPacket request, @NotNull DatagramPacket response) {

        byte[] responseData = response.getData();

        if (response.getLength() >= HEADER_LEN) {

            if (Log.isTraceEnabled()) {
                byte[] header = Arrays.copyOf(responseData, HEADER_LEN);
                Log.trace("DNS response header: {}", HexConverter.toHexString(header));
            }

            byte[] requestData = request.getData();

            if (responseData[0] == requestData[0] && responseData[1] == requestData[1]) {

                Log.trace("Response ID matches request ID");

                if ((responseData[2] & 0xf8) == 0x80) {

                    Log.trace("Appears a DNS response");

                    if ((responseData[3] & 0x0f) <= 0x05) {

                        Log.trace("DNS response code is valid: {}", (responseData[3] & 0x0f));

                        return true;
                    }
                }
            }
        }

        Log.trace("Not a valid DNS response");

        return false;
    }

    /**
     * Sends one query on the shared socket and waits for one reply up to the socket timeout.
     * Returns false for an unresolvable server, a timeout, an I/O error or a reply that fails
     * checkDnsResponse.
     */
    private static boolean callDns(@NotNull DatagramSocket socket, @NotNull String host) {

        DatagramPacket request = newDnsRequest(host);

        if (request != null) {

            try {

                // A reply longer than DATAGRAM_MAXLEN bytes is cut to that size by receive.
                DatagramPacket response = new DatagramPacket(new byte[DATAGRAM_MAXLEN], DATAGRAM_MAXLEN);

                Log.trace("Sending DNS request to: {}", host);

                socket.send(request);

                Log.trace("Waiting for DNS response from: {}", host);

                socket.receive(response);

                Log.trace("DNS response received from: {}", response.getAddress());

                return checkDnsResponse(request, response);

            } catch (SocketTimeoutException e) {
                Log.debug("Call to receive() timed out");
            } catch (IOException exc) {
                Log.error("Cannot send datagram to {}: {}", host, exc.getMessage());
            }
        }

        return false;
    }

    /**
     * timeoutMillis bounds each receive separately, so with no forced server and no replies the
     * call can wait about nine times the timeout. A value of zero means no limit, and a negative
     * value makes setSoTimeout throw.
     */
    public static boolean available(int timeoutMillis, boolean useCache) {

        if (useCache) {
            if (availableCached()) {
                Log.trace("Assuming Internet available because of a cached valid response");
                return true;
            }
        }

        try (DatagramSocket socket = new DatagramSocket()) {

            socket.setSoTimeout(timeoutMillis);

            // Ensures that each socket buffer holds at least one full DATAGRAM_MAXLEN packet.
            if (socket.getSendBufferSize() < DATAGRAM_MAXLEN) {
                Log.trace("Platform needs larger send buffer size for UDP packets");
                socket.setSendBufferSize(DATAGRAM_MAXLEN);
            }

            if (socket.getReceiveBufferSize() < DATAGRAM_MAXLEN) {
                Log.trace("Platform needs larger receive buffer size for UDP packets");
                socket.setReceiveBufferSize(DATAGRAM_MAXLEN);
            }

            // For testing purpose, the fixed servers can be replaced by one server through the
            // forceDnsServer=host[:port] system property.
            final String forcedServer = System.getProperty("forceDnsServer");

            // The || chain stops at the first server that answers validly; with the property set,
            // only the forced server is asked.
            if (forcedServer != null ? callDns(socket, forcedServer) :

               // Google DNS:
               callDns(socket, "8.8.8.8") ||

                // Cloudflare DNS:
               callDns(socket, "1.1.1.1") ||
               callDns(socket, "1.0.0.1") ||

               // OpenDNS:
               callDns(socket, "208.67.222.222") ||
               callDns(socket, "208.67.220.220") ||

               callDns(socket, "91.80.35.134") ||
               callDns(socket, "91.80.35.166") ||

               callDns(socket, "31.11.38.53") ||

               // Alternate Google DNS
               callDns(socket, "8.8.4.4")) {

                Log.trace("Google DNS has responded: Internet available");

                // The cache is refreshed only here, so failed checks never extend it.
                updateAvailableCache();

                return true;
            }

        } catch (SocketException exc) {
            Log.error("Cannot open UDP socket", exc);
        }

        Log.trace("Internet not available");

        return false;
    }

    /**
     * Uses the cache, so a success within the last hour returns true without any network traffic.
     */
    public static boolean available(int timeoutMillis) {

        return available(timeoutMillis, true);
    }
}
