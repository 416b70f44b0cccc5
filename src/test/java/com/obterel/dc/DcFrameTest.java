/*
 * Opens a DcConnection on end a of a PtyPair and a plain jSerialComm port on end b, then plays the
 * device by hand. request reads, as hex, the bytes a command put on the link, and reply writes hex
 * bytes back for the pending DcResult. Each test checks either the exact request bytes or how a
 * hand-made reply is classified.
 */
package com.obterel.dc;

import static org.junit.jupiter.api.Assertions.*;

import com.fazecast.jSerialComm.SerialPort;
import com.obterel.PtyPair;

import net.dalvavex.lib.text.HexConverter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * DcFrame as the program joins it: DcCommands builds, DcConnection writes, DcResult reads and classifies, over a
 * real serial link whose other end this test plays.
 */
class DcFrameTest {
    private PtyPair pty;
    private DcConnection connection;
    private SerialPort device;

    @BeforeEach
    void open() throws Exception {
        pty = new PtyPair();
        connection = new DcConnection(pty.a);
        assertTrue(connection.open());
        device = SerialPort.getCommPort(pty.b);
        // Reads block for up to 2000 ms, so request fails instead of hanging when too few bytes
        // arrive.
        device.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 2000, 0);
        assertTrue(device.openPort());
    }

    @AfterEach
    void close() throws Exception {
        connection.close();
        device.closePort();
        pty.close();
    }

    private String request(int size) {
        byte[] data = new byte[size];
        // Fails unless exactly size bytes arrive within the read timeout.
        assertEquals(size, device.readBytes(data, size));
        return HexConverter.toHexString(data);
    }

    private void reply(String hex) {
        byte[] data = HexConverter.parseHexString(hex);
        assertEquals(data.length, device.writeBytes(data, data.length));
    }

    @Test
    void requestBytes() {
        // The call writes the request at once; its result is not awaited here.
        assertNotNull(connection.commands.getEquipmentType(DcCommand.GET_EQUIPMENT_TYPE));
        assertEquals("550211ED3F1F", request(6).toUpperCase());
    }

    @Test
    void acknowledgementIsDecoded() {
        DcResult<DcDiveRange> result = connection.commands.getDcDiveRange();
        assertEquals("5502788DE20B", request(6).toUpperCase());
        // A stray byte before the start byte is skipped.
        reply("AA55067801000700061418");
        result.waitForCompletion();
        assertEquals(DcResultCode.ACK, result.getCode());
        assertEquals(1, result.getPayload().start);
        assertEquals(7, result.getPayload().end);
    }

    @Test
    void refusalIsMappedToItsCode() {
        DcResult<DcDiveRange> result = connection.commands.getDcDiveRange();
        request(6);
        reply("5503785815089E");
        result.waitForCompletion();
        assertEquals(DcResultCode.NACK_COMMAND_NOT_EXECUTED, result.getCode());
        assertEquals(0x58, result.getErrorCode());
        assertNull(result.getPayload());
    }

    @Test
    void garbledReplyFailsAndTheConnectionStillWorks() {
        DcResult<DcDiveRange> result = connection.commands.getDcDiveRange();
        request(6);
        // A range acknowledgement with a broken CRC.
        reply("55067801000700061419");
        result.waitForCompletion();
        // The broken frame ends in FAILED, and the command and reply that follow still go through,
        // so nothing of it stays on the link.
        assertEquals(DcResultCode.FAILED, result.getCode());

        DcResult<Void> next = connection.commands.resetToDefaults();
        // Only the first four of the six request bytes are compared.
        assertEquals("550210A4", request(6).substring(0, 8).toUpperCase());
        reply("55021006406B");
        next.waitForCompletion();
        assertEquals(DcResultCode.ACK, next.getCode());
    }
}
