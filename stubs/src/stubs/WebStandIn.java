/*
 * Stand-in for the maker's web services, on 127.0.0.1 only:
 * - the update service: GET of any file of one folder (by default stubs/web/), i.e. the update descriptors
 *   (update.properties and its variants) and the firmware hex files they name; "${base}" in a served text
 *   becomes http://127.0.0.1:PORT, so the descriptor's URLs point back at this server;
 * - the upgrade service: POST on /api/upgrade. It authorises paid upgrades, so this stand-in always refuses:
 *   code 8 for a body that does not parse or lacks a field, 1/3/4 for an unknown model, device variant or
 *   upgrade variant, 5 (invalid token) for every other request;
 * - a DNS server for the Internet check, on UDP 127.0.0.1 at the same port number when it is free.
 * Start: stubs/web-server [PORT [DESCRIPTOR]], or WebStandIn.start(folder, 0) in tests.
 */
package stubs;

import com.fasterxml.jackson.jr.ob.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebStandIn implements Closeable {
    public static final String UPGRADE_PATH = "/api/upgrade";

    private static final List<String> MODELS = List.of("IX3M GPS", "IX3M PRO", "IDIVE", "IDIVEHD",
            "IX3M 2021 GPS", "IX3M 2021 PRO", "IX3M 2 GPS", "IX3M 2 PRO");
    private static final List<String> VARIANTS = List.of("EASY", "DEEP", "TECH+");
    private static final List<String> FIELDS = List.of("deviceModelName", "deviceSerialNumber",
            "deviceVariantName", "upgradeVariantName", "authorisationToken");

    private final Path folder;
    private final HttpServer http;
    private final DatagramSocket dns;

    private WebStandIn(Path folder, HttpServer http, DatagramSocket dns) {
        this.folder = folder;
        this.http = http;
        this.dns = dns;
    }

    /**
     * Serves the files of folder on HTTP port (0 = any free port), and DNS on the same UDP port number, or any
     * free one when that is taken.
     */
    public static WebStandIn start(Path folder, int port) throws IOException {
        final InetAddress loopback = InetAddress.getLoopbackAddress();
        final HttpServer http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        DatagramSocket dns;
        try {
            dns = new DatagramSocket(new InetSocketAddress(loopback, http.getAddress().getPort()));
        } catch (SocketException e) {
            dns = new DatagramSocket(new InetSocketAddress(loopback, 0));
        }
        final WebStandIn server = new WebStandIn(folder.toAbsolutePath().normalize(), http, dns);
        http.createContext("/", server::serveFile);
        http.createContext(UPGRADE_PATH, server::answerUpgrade);
        http.start();
        final Thread dnsThread = new Thread(server::answerDns, "dns-stand-in");
        dnsThread.setDaemon(true);
        dnsThread.start();
        return server;
    }

    public int httpPort() { return http.getAddress().getPort(); }

    public int dnsPort() { return dns.getLocalPort(); }

    /** The URL the descriptor's "${base}" is replaced with, e.g. http://127.0.0.1:8077 */
    public String base() { return "http://127.0.0.1:" + httpPort(); }

    @Override
    public void close() {
        http.stop(0);
        dns.close();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        final Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!"GET".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "text/plain", "Method not allowed");
        } else if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            reply(exchange, 404, "text/plain", "Not found");
        } else {
            // ISO-8859-1 maps every byte to one char and back, so only the placeholder changes.
            reply(exchange, 200, "text/plain; charset=ISO-8859-1",
                  new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).replace("${base}", base()));
        }
    }

    private void answerUpgrade(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "text/plain", "Method not allowed");
            return;
        }
        Map<String, Object> parsed;
        try {
            parsed = JSON.std.mapFrom(exchange.getRequestBody());
        } catch (IOException e) {
            parsed = null;
        }
        final Map<String, Object> request = parsed;
        final Map<String, Object> response = new LinkedHashMap<>();
        if (request == null || !FIELDS.stream().allMatch(f -> request.get(f) instanceof String)) {
            response.put("code", 8);
            response.put("message", "Malformed request: a JSON object with the fields " + FIELDS + " is expected.");
        } else {
            FIELDS.forEach(f -> response.put(f, request.get(f)));
            if (!MODELS.contains(request.get("deviceModelName"))) {
                response.put("code", 1);
                response.put("message", "Unknown device model: " + request.get("deviceModelName"));
            } else if (!VARIANTS.contains(request.get("deviceVariantName"))) {
                response.put("code", 3);
                response.put("message", "Unknown device variant: " + request.get("deviceVariantName"));
            } else if (!VARIANTS.contains(request.get("upgradeVariantName"))) {
                response.put("code", 4);
                response.put("message", "Unknown upgrade variant: " + request.get("upgradeVariantName"));
            } else {
                response.put("code", 5);
                response.put("message", "The authorisation token is not valid for this device.");
            }
        }
        reply(exchange, 200, "application/json; charset=UTF-8", JSON.std.asString(response));
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        final byte[] bytes = body.getBytes(type.endsWith("UTF-8") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void answerDns() {
        final byte[] buffer = new byte[512];
        while (!dns.isClosed()) {
            try {
                final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                dns.receive(packet);
                final byte[] reply = dnsReply(Arrays.copyOf(buffer, packet.getLength()));
                if (reply != null) {
                    dns.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed, or a reply that could not be sent
            }
        }
    }

    /**
     * The reply to a DNS query q: the query with its question, marked as a response (same ID, QR set, opcode 0,
     * RD kept, rcode 0) with no records. Null for what is not a query.
     */
    private static byte[] dnsReply(byte[] q) {
        if (q.length < 12 || (q[2] & 0x80) != 0) {
            return null;
        }
        final byte[] r = q.clone();
        // Unlike a real DNS server, every query, whatever name or record type it asks for, gets
        // rcode 0 and no records. So the reply only shows that a server answered, and no name ever
        // resolves to an address here.
        r[2] = (byte) (0x80 | (q[2] & 0x01));
        r[3] = 0;
        // no answer, authority or additional records
        Arrays.fill(r, 6, 12, (byte) 0);
        return r;
    }

    /** Arguments: [PORT [DESCRIPTOR]], by default 0 (any free port) and stubs/web/update.properties. */
    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        final Path descriptor = Path.of(args.length > 1 ? args[1] : "stubs/web/update.properties").toAbsolutePath();
        final WebStandIn server = start(descriptor.getParent(), port);
        System.out.println("Web services stand-in serving " + server.folder + " on " + server.base()
                + ", DNS on UDP 127.0.0.1:" + server.dnsPort() + ". Point the program at it with:");
        System.out.println("  -DforceUpdateUri=" + server.base() + "/" + descriptor.getFileName()
                + " -DforceUpgradeUri=" + server.base() + UPGRADE_PATH
                + " -DforceDnsServer=127.0.0.1:" + server.dnsPort());
    }
}
