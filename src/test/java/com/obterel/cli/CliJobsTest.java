/*
 * Drives CliDriver through picocli as the jar runs it, each test plugging a DeviceStandIn of kind
 * DC or TX onto end b of a fresh PtyPair and passing end a with -p. System.out and System.err both
 * go into one buffer during a test, and every run clears it first, so each assertion sees only the
 * text of that run. Several tests use a port path that cannot exist to show that argument,
 * firmware-file and update-server errors are reported before any serial port is touched. The
 * update tests point forceUpdateUri at other descriptors for one run each.
 */
package com.obterel.cli;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.obterel.PtyPair;
import com.obterel.dc.DcConnection;
import com.obterel.dc.DcConnectionFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;
import stubs.DeviceStandIn;
import stubs.DeviceStandIn.Kind;

/**
 * The command-line jobs as the jar runs them, against the device stand-in over a pseudo-terminal pair.
 */
class CliJobsTest {
    /**
     * Shared by both streams, so error and normal lines keep the order in which they were printed.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private PrintStream stdout, stderr;
    private PtyPair pty;
    private DeviceStandIn device;

    @BeforeEach
    void captureOutput() {
        stdout = System.out;
        stderr = System.err;
        // Autoflush makes each println reach the buffer before output() reads it.
        PrintStream both = new PrintStream(output, true, StandardCharsets.UTF_8);
        System.setOut(both);
        System.setErr(both);
    }

    @AfterEach
    void unplug() throws Exception {
        System.setOut(stdout);
        System.setErr(stderr);
        // Either field may be null when a test never plugged a device, as in the argument checks.
        if (device != null)
            device.close();
        if (pty != null)
            pty.close();
    }

    private void plug(Kind kind, String link) throws Exception {
        // Closing the previous pair also restores the real streams, so captureOutput saves them
        // again and redirects anew; without it the next run would print to the console and the
        // buffer would stay empty.
        unplug();
        captureOutput();
        pty = new PtyPair(link);
        // The DeviceStandIn answers on end b, while the code under test is given end a.
        device = new DeviceStandIn(kind, pty.b);
    }

    private int run(String... args) {
        // Drops the text of earlier runs, including one made before an earlier plug in the same
        // test.
        output.reset();
        // execute returns the exit code instead of throwing, and the tests compare it with 0 or 1.
        return new CommandLine(new CliDriver()).execute(args);
    }

    /** Runs with forceUpdateUri at another descriptor of the test web stand-in or another server, for this run only. */
    private int runWith(String updateUri, String... args) {
        String pomUri = System.getProperty("forceUpdateUri");
        System.setProperty("forceUpdateUri", URI.create(pomUri).resolve(updateUri).toString());
        try {
            return run(args);
        } finally {
            // Restored in finally, so a failing run cannot leave the changed descriptor for later
            // tests.
            System.setProperty("forceUpdateUri", pomUri);
        }
    }

    private String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    @Test
    void idPrintsModelFirmwareAndSerial() throws Exception {
        plug(Kind.DC, null);
        assertEquals(0, run("-p", pty.a, "id"));
        assertTrue(output().contains("Model: Ratio® iX3M GPS EASY\nFirmware version: 4.1.21 (Italiano)\n"
                + "Serial number: 123456\n"), output());

        // plug closes the DC pair before it makes the TX one, so each run talks to a single
        // device.
        plug(Kind.TX, null);
        assertEquals(0, run("-p", pty.a, "id"));
        assertTrue(output().contains("Model: Ratio® Wireless TX\nFirmware version: 1.0.3 (English)\n"
                + "Serial number: 654321\n"), output());
    }

    @Test
    void idFindsTheFt230xPortWithoutP() throws Exception {
        // Skipped unless the FT230X entry exists, because this run gets no -p and has to find the
        // port by itself.
        assumeTrue(Files.exists(Path.of("/sys/class/tty/ttyUSB0/device/interface")),
                "needs the FT230X entry: run inside stubs/with-device none");
        // End a is linked at /dev/ttyUSB0 instead of a private temporary path.
        plug(Kind.DC, "/dev/ttyUSB0");
        assertEquals(0, run("id"));
        assertTrue(output().contains("Serial number: 123456\n"), output());
        // The connection the factory returns is closed by the try once it has been checked.
        try (DcConnection found = DcConnectionFactory.getDcConnection()) {
            assertTrue(found.isOpen(), "the port that answered stays open");
        }
    }

    @Test
    void nowSetsTheDeviceClock() throws Exception {
        for (Kind kind : new Kind[] { Kind.DC, Kind.TX }) {
            plug(kind, null);
            assertEquals(0, run("-p", pty.a, "now"));
            assertTrue(output().contains("Date and time synchronisation successful."), output());
            // abs() accepts a device clock up to five seconds ahead of or behind this machine.
            assertTrue(Duration.between(device.time(), Instant.now()).abs().getSeconds() < 5, kind + " clock");
        }
    }

    @Test
    void pincodeEnableIsRefused() throws Exception {
        plug(Kind.DC, null);
        // The DC refuses the command, and the job exits with 1.
        assertEquals(1, run("-p", pty.a, "pincode", "enable", "3", "1234"));
        assertTrue(output().contains("Command `pincode enable` failed"), output());

        plug(Kind.TX, null);
        assertEquals(1, run("-p", pty.a, "pincode", "enable", "3", "1234"));
        // The TX case also exits with 1, but with the tool's own message rather than a refused
        // command.
        assertTrue(output().contains("Not a dive computer. This command supports only dive computers."), output());
    }

    @Test
    void pincodeArgumentsAreCheckedBeforeThePortIsOpened() {
        // 0 and 11 lie just outside the two ends of 1..10; the third case has a valid index and a
        // pincode with a letter.
        String[][] cases = { { "0", "1234", "The index must be in range 1..10." },
                { "11", "1234", "The index must be in range 1..10." },
                { "3", "12a4", "The pincode must contain only decimal digits." } };
        for (String[] c : cases) {
            assertEquals(1, run("-p", "/nonexistent/tty", "pincode", "enable", c[0], c[1]));
            // Comparing the whole output proves that nothing else was printed, such as an error
            // about the port.
            assertEquals(c[2] + "\n", output());
        }
    }

    @Test
    void pincodeResetIsAcknowledged() throws Exception {
        plug(Kind.DC, null);
        assertEquals(0, run("-p", pty.a, "pincode", "reset"));
        assertTrue(output().contains("Pincodes successfully reset."), output());
    }

    @Test
    void firmwareUploadStopsAtTheSilentBootloader(@TempDir Path dir) throws Exception {
        // This text has no line end and loads; the same text with a trailing newline is refused as
        // malformed in the next test.
        Path file = Files.writeString(dir.resolve("fw.hex"), "0003AABBCC0002DDEE");
        plug(Kind.DC, null);
        // The exit code is 0 although the upload stops; only the last line of output tells the
        // outcome.
        assertEquals(0, run("-p", pty.a, "fw", file.toString()));
        assertTrue(output().endsWith("Couldn't start firmware uploader.\n"), output());
    }

    @Test
    void firmwareFileIsCheckedBeforeThePortIsOpened(@TempDir Path dir) throws Exception {
        Path malformed = Files.writeString(dir.resolve("fw.hex"), "0003AABBCC0002DDEE\n");
        for (Path file : new Path[] { dir.resolve("missing.hex"), malformed }) {
            // Both a missing file and a malformed one fail before the port is opened, and no line
            // mentions a serial port.
            assertEquals(0, run("-p", "/nonexistent/tty", "fw", file.toString()));
            assertTrue(output().endsWith("Couldn't load firmware.\n"), output());
            assertFalse(output().contains("serial port"), output());
        }
    }

    @Test
    void checkDownloadsNewerFirmwareAndStopsAtTheSilentBootloader() throws Exception {
        plug(Kind.DC, null);
        assertEquals(0, run("-p", pty.a, "check"));
        assertTrue(output().contains("This dive equipment needs an update. Downloading new firmware...\n"), output());
        assertTrue(output().endsWith("Couldn't start firmware uploader.\n"), output());
    }

    @Test
    void checkFindsTheServersOwnVersionUpToDate() throws Exception {
        for (Kind kind : new Kind[] { Kind.DC, Kind.TX }) {
            plug(kind, null);
            assertEquals(0, runWith("/update-same.properties", "-p", pty.a, "check"));
            // endsWith proves that the check prints nothing after the verdict.
            assertTrue(output().endsWith("Serial number: " + (kind == Kind.DC ? "123456" : "654321")
                    + "\nThis dive equipment is up to date.\n"), output());
        }
    }

    @Test
    void checkRefusesFirmwareWithAWrongMd5() throws Exception {
        for (Kind kind : new Kind[] { Kind.DC, Kind.TX }) {
            plug(kind, null);
            // The update is found, but the download is refused after the version check, so the job
            // stops at the download.
            assertEquals(0, runWith("/update-badmd5.properties", "-p", pty.a, "check"));
            assertTrue(output().contains("needs an update"), output());
            assertTrue(output().endsWith("Couldn't download firmware.\n"), output());
        }
    }

    @Test
    void checkStopsBeforeThePortWhenTheUpdateServerIsDown() throws Exception {
        int closed;
        // Port 0 asks the system for a free port; closing the socket at once leaves nothing
        // listening there, so the update request cannot reach a server.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertEquals(0, runWith("http://127.0.0.1:" + closed + "/update.properties", "-p", "/nonexistent/tty", "check"));
        assertTrue(output().endsWith("Couldn't get updates.\n"), output());
        assertFalse(output().contains("serial port"), output());
    }
}
