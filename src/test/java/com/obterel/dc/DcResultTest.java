/*
 * Runs a DcConnection on end a against a DeviceStandIn of kind DC on end b, and checks how
 * DcResult ends in three cases: ACK after a refusal that asks for a retry, FAILED for a reply to
 * another command, and TIMED_OUT when the device stays silent.
 */
package com.obterel.dc;

import static org.junit.jupiter.api.Assertions.*;

import com.obterel.PtyPair;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.DeviceStandIn;

/**
 * How DcResult waits for a reply: a resend on NACK_RETRY_COMMAND and a timeout after every resend went unanswered.
 */
class DcResultTest {
    private PtyPair pty;
    private DeviceStandIn device;
    private DcConnection connection;

    @BeforeEach
    void open() throws Exception {
        pty = new PtyPair();
        device = new DeviceStandIn(DeviceStandIn.Kind.DC, pty.b);
        connection = new DcConnection(pty.a);
        assertTrue(connection.open());
    }

    @AfterEach
    void close() throws Exception {
        connection.close();
        device.close();
        pty.close();
    }

    @Test
    void refusalToRetryResendsTheCommand() {
        // The device refuses the next command with this error code; the ACK that follows shows
        // that DcResult sent the command again.
        device.refuseNext(0x60);
        DcResult<DcDiveRange> result = connection.commands.getDcDiveRange();
        result.waitForCompletion();
        assertEquals(DcResultCode.ACK, result.getCode());
        assertEquals(3, result.getPayload().end);
    }

    @Test
    void replyToAnotherCommandFailsAndReturnsEachFrameToThePoolOnce() throws Exception {
        // Written into end b before the command goes out, these bytes wait on the link and are
        // read as its reply, since DcFrame.read counts waiting input as part of the reply.
        Files.write(Path.of(pty.b), new byte[] { 0x55, 0x02, 0x10, 0x06, 0x40, 0x6B }); // SET_DEFAULTS ACK
        DcResult<DcDiveRange> result = connection.commands.getDcDiveRange();
        result.waitForCompletion();
        assertEquals(DcResultCode.FAILED, result.getCode());
        DcFramePool pool = connection.getFramePool();
        // Three calls must give three distinct frames; the set would shrink if the pool handed out
        // one instance twice.
        assertEquals(3, new HashSet<>(List.of(pool.newFrame(), pool.newFrame(), pool.newFrame())).size());
    }

    @Test
    void silentDeviceTimesOut() {
        // With no reply at all, waitForCompletion returns only once waiting has run out.
        device.setSilent(true);
        DcResult<DcDiveRange> result = connection.commands.getDcDiveRange();
        result.waitForCompletion();
        assertEquals(DcResultCode.TIMED_OUT, result.getCode());
    }
}
