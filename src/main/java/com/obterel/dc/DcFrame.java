package com.obterel.dc;

import java.util.Arrays;
import java.util.Objects;

import com.fazecast.jSerialComm.SerialPort;
import com.obterel.util.HexDump;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One command or response frame of the serial protocol, reused through {@link DcFramePool}.
 * <p>
 * Wire format, both directions: start byte 0x55, one length byte, the payload, then a CRC-16/CCITT
 * (polynomial 0x1021, initial value 0xFFFF) over start byte, length byte and payload, sent big-endian.
 * A request payload is [command id][arguments]; a response payload is [command id echo][data][ACK] or
 * [command id echo][error code][NAK]. Multi-byte payload fields are little-endian.
 */
public class DcFrame {

    private static final Logger Log = LoggerFactory.getLogger(DcFrame.class);

    private static final int START_BYTE = 0x55;
    private static final int ACK = 0x06;
    private static final int NAK = 0x15;

    /**
     * Start byte and length byte before the payload.
     */
    private static final int HEADER_SIZE = 2;
    private static final int CRC_SIZE = 2;
    private static final int MAX_PAYLOAD_SIZE = 255;

    /**
     * A reply is awaited as long as the uploader waits for its own replies: 67 polls of 30 ms, restarted by any
     * new byte.
     */
    private static final int READ_POLL_MS = 30;
    private static final int READ_POLLS = 67;

    /**
     * 2 + 255 + 2 = 259 bytes, the largest frame that one length byte can describe.
     */
    private final byte[] buffer = new byte[HEADER_SIZE + MAX_PAYLOAD_SIZE + CRC_SIZE];
    /**
     * Payload bytes built or read.
     */
    private int payloadSize;
    /**
     * Bytes of the whole frame received so far by {@link #read(SerialPort)}.
     */
    private int received;
    /**
     * Turns FALSE as soon as any byte is seen during a read, even a stray one skipped before the
     * start byte.
     */
    private boolean empty;

    DcFrame() {
        reset();
    }

    /**
     * Wipes what was built or read.
     */
    public DcFrame reset() {
        payloadSize = 0;
        received = 0;
        empty = true;
        return this;
    }

    public DcFrame append(@NotNull DcCommand command) {
        return append8(command.id);
    }

    /**
     * Only the low 8 bits are kept.
     */
    public DcFrame append8(int value) {
        buffer[HEADER_SIZE + payloadSize++] = (byte) value;
        return this;
    }

    public DcFrame append16(int value) {
        // Low byte first, so append16(0x1234) adds 0x34 then 0x12; append32 and append64 chain the
        // same way.
        return append8(value).append8(value >> 8);
    }

    public DcFrame append32(int value) {
        return append16(value).append16(value >> 16);
    }

    public DcFrame append64(long value) {
        return append32((int) value).append32((int) (value >> 32));
    }

    /**
     * Adds start byte, length and CRC around the payload built so far.
     */
    public DcFrame prepare() {
        buffer[0] = (byte) START_BYTE;
        // The length byte counts the payload only, not the header or the CRC.
        buffer[1] = (byte) payloadSize;
        // The CRC covers the start and length bytes, so both must be in place before it is
        // computed.
        int crc = crc16(buffer, HEADER_SIZE + payloadSize);
        // The CRC goes high byte first, unlike the little-endian payload fields.
        buffer[HEADER_SIZE + payloadSize] = (byte) (crc >> 8);
        buffer[HEADER_SIZE + payloadSize + 1] = (byte) crc;
        return this;
    }

    /**
     * Writes the prepared frame; it can be written again for a resend.
     */
    public boolean write(@NotNull SerialPort serialPort) {
        int size = HEADER_SIZE + payloadSize + CRC_SIZE;
        HexDump.trace(Log, "Sending frame", buffer, size);
        return serialPort.writeBytes(buffer, size) == size;
    }

    /**
     * Reads one frame, skipping the bytes before its start byte. Input already waiting is part of the reply.
     *
     * @return TRUE if a complete frame with a valid CRC was read. On FALSE, {@link #isEmpty()} tells whether any
     *         byte at all arrived.
     */
    public boolean read(@NotNull SerialPort serialPort) throws InterruptedException {
        // Only the header is asked for until the length byte gives the full size.
        int expected = HEADER_SIZE;
        int idle = 0;
        do {
            int available = serialPort.bytesAvailable();
            // A negative count means the port reports an error, so waiting would not help.
            if (available < 0)
                break;
            if (available > 0) {
                // Any new byte restarts the idle count, so a slow but steady reply is never cut
                // off.
                idle = 0;
                empty = false;
                if (received == 0) {
                    // Bytes before the start byte are skipped one at a time.
                    if (serialPort.readBytes(buffer, 1) == 1 && (buffer[0] & 0xFF) == START_BYTE)
                        received = 1;
                    continue;
                }
                // Never reads past the expected count, so bytes of a following frame stay on the
                // port.
                int n = serialPort.readBytes(buffer, Math.min(available, expected - received), received);
                if (n > 0)
                    received += n;
                // Once both header bytes are in, the size is known: length 6 gives 2 + 6 + 2 = 10
                // bytes.
                if (received == HEADER_SIZE)
                    expected = HEADER_SIZE + (buffer[1] & 0xFF) + CRC_SIZE;
                if (received == expected && expected > HEADER_SIZE) {
                    HexDump.trace(Log, "Received frame", buffer, received);
                    payloadSize = expected - HEADER_SIZE - CRC_SIZE;
                    int crc = ((buffer[received - 2] & 0xFF) << 8) | (buffer[received - 1] & 0xFF);
                    if (crc == crc16(buffer, received - CRC_SIZE))
                        return true;
                    Log.debug("Frame CRC mismatch");
                    // A bad CRC leaves no payload, so isAck, isResponseFor and the getters see an
                    // empty frame.
                    payloadSize = 0;
                    return false;
                }
                continue;
            }
            // The read gives up after about 2 s (67 × 30 ms) with no new byte.
            Thread.sleep(READ_POLL_MS);
        }
        while (++idle < READ_POLLS);
        if (received > 0)
            HexDump.trace(Log, "Received partial frame", buffer, received);
        return false;
    }

    /**
     * TRUE when no byte at all arrived during the last read.
     */
    public boolean isEmpty() {
        return empty;
    }

    public boolean isAck() {
        // Needs at least the command id echo and the status byte.
        return payloadSize > 1 && (buffer[HEADER_SIZE + payloadSize - 1] & 0xFF) == ACK;
    }

    public boolean isNack() {
        return payloadSize > 1 && (buffer[HEADER_SIZE + payloadSize - 1] & 0xFF) == NAK;
    }

    /**
     * DC and TX command ids overlap, so only the echoed id byte is compared.
     */
    public boolean isResponseFor(@NotNull DcCommand command) {
        return payloadSize > 0 && buffer[HEADER_SIZE] == command.id;
    }

    public boolean isAckResponseFor(@NotNull DcCommand command) {
        return isAck() && isResponseFor(command);
    }

    /**
     * Payload size in bytes, from the command id echo to the status byte.
     */
    public int getPayloadSize() {
        return payloadSize;
    }

    public int getPayload8(int offset) {
        return buffer[at(offset, 1)] & 0xFF;
    }

    public int getPayload8s(int offset) {
        // Sign-extended: the byte 0xFF gives -1.
        return buffer[at(offset, 1)];
    }

    public int getPayload16(int offset) {
        int i = at(offset, 2);
        return (buffer[i] & 0xFF) | ((buffer[i + 1] & 0xFF) << 8);
    }

    public int getPayload16s(int offset) {
        // The short cast sign-extends: 0xFFFE gives -2.
        return (short) getPayload16(offset);
    }

    public long getPayload32(int offset) {
        // Masked into a long, so 0xFFFFFFFF reads as 4294967295 rather than -1.
        return getPayload32s(offset) & 0xFFFFFFFFL;
    }

    public int getPayload32s(int offset) {
        int i = at(offset, 4);
        return (buffer[i] & 0xFF) | ((buffer[i + 1] & 0xFF) << 8) | ((buffer[i + 2] & 0xFF) << 16)
                | ((buffer[i + 3] & 0xFF) << 24);
    }

    /**
     * A fresh copy of the payload, since the frame is recycled right after decoding.
     *
     * @param skipCommand Leave out the command id echo
     * @param skipStatus  Leave out the trailing status byte
     */
    public byte[] getPayload(boolean skipCommand, boolean skipStatus) {
        int from = HEADER_SIZE + (skipCommand ? 1 : 0);
        int to = HEADER_SIZE + payloadSize - (skipStatus ? 1 : 0);
        // Math.max turns a crossed range into an empty array, e.g. an empty payload with both
        // parts skipped gives from 3 and to 1.
        return Arrays.copyOfRange(buffer, from, Math.max(from, to));
    }

    private int at(int offset, int size) {
        // Offsets count from the payload start; reading past payloadSize throws
        // IndexOutOfBoundsException even though the buffer is larger.
        return HEADER_SIZE + Objects.checkFromIndexSize(offset, size, payloadSize);
    }

    /**
     * CRC-16/CCITT, polynomial 0x1021, initial value 0xFFFF, no final xor, most significant bit first.
     */
    private static int crc16(byte[] data, int size) {
        int crc = 0xFFFF;
        for (int i = 0; i < size; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            // Bits shifted above bit 15 never reach the 0x8000 test, so masking once per byte is
            // enough.
            crc &= 0xFFFF;
        }
        return crc;
    }
}
