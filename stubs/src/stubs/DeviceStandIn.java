package stubs;

import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;

/**
 * Stand-in for the device at the end of the serial link: a dive computer (model 0x22, firmware 4.1.21, Italian)
 * with three dives, the same dive computer with no dives, or a wireless pressure transmitter (model 0x2010,
 * firmware 1.0.3). It reads and writes one end of a socat pseudo-terminal pair and answers command frames
 * (start byte 0x55, length, payload, CRC-16/CCITT big-endian) from its own state. It stays silent to the
 * bootloader probe 'x', since the bootloader signatures are withheld.
 * <p>
 * Program: {@code DeviceStandIn dc|tx|dc-empty PORT}. Tests: {@code new DeviceStandIn(Kind.DC, port)}, then
 * {@link #close()}.
 */
public final class DeviceStandIn implements AutoCloseable {

    public enum Kind { DC, TX, DC_EMPTY }

    private static final int START = 0x55, ACK = 0x06, NAK = 0x15;
    /** Seconds from the Unix epoch to the device epoch, 2008-01-01T00:00:00Z. */
    private static final long EPOCH = 1199145600L;
    private static final int DC_MODEL = 0x22, TX_MODEL = 0x2010;
    private static final int DC_VERSION = 40121000, TX_VERSION = 10003000;
    private static final int DC_SERIAL = 123456, TX_SERIAL = 654321;
    private static final int LANGUAGE = 2;
    private static final int PRODUCED = 481161600, BATTERY_FITTED = 504921600;
    private static final int DIVES = 3, TRUNCATED_DIVE = 2, SAMPLE_SIZE = 64;

    private final Kind kind;
    private final SerialPort port;
    private final Thread worker;
    private volatile boolean running = true;
    private volatile boolean silent;
    private volatile int refusal;

    private volatile Instant time;
    private volatile byte[] ownerName;
    private volatile int txCalibration;
    private volatile int txId;
    private volatile int[] txSettings;
    /** Dive whose header was asked last, 0 for none. */
    private int dive;

    public DeviceStandIn(Kind kind, String portPath) throws IOException {
        this.kind = kind;
        setDefaults();
        port = SerialPort.getCommPort(portPath);
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 100, 0);
        if (!port.openPort())
            throw new IOException("Cannot open " + portPath);
        worker = new Thread(this::serve, "device-stand-in");
        worker.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: DeviceStandIn dc|tx|dc-empty PORT");
            System.exit(2);
        }
        new DeviceStandIn(Kind.valueOf(args[0].toUpperCase().replace('-', '_')), args[1]);
        System.out.println("Device stand-in " + args[0] + " ready on " + args[1]);
    }

    @Override
    public void close() throws InterruptedException {
        running = false;
        worker.join();
        port.closePort();
    }

    /** For tests: the next request is refused with this error code, once. */
    public void refuseNext(int code) {
        refusal = code;
    }

    /** For tests: while set, requests are read and left unanswered. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** The time last given by a time synchronisation, null before any. */
    public Instant time() {
        return time;
    }

    /** The owner name as kept, without its zero padding. */
    public String ownerName() {
        byte[] name = ownerName;
        int n = 0;
        while (n < name.length && name[n] != 0)
            n++;
        return new String(name, 0, n, StandardCharsets.ISO_8859_1);
    }

    public int txCalibration() {
        return txCalibration;
    }

    /** Channel in bits 0-4, lock in bit 7. */
    public int txId() {
        return txId;
    }

    /** LED mode, LED intensity, LED period, LED on period, HP low and high thresholds, HP TX period. */
    public int[] txSettings() {
        return txSettings.clone();
    }

    private void setDefaults() {
        ownerName = new byte[10];
        txCalibration = 0;
        txId = 0x01;
        txSettings = new int[] { 3, 1500, 4, 1, 50, 100, 5 };
    }

    private void serve() {
        byte[] b = new byte[1];
        while (running) {
            // Bytes before the start byte, the bootloader probe among them, are skipped.
            if (port.readBytes(b, 1) != 1 || (b[0] & 0xFF) != START)
                continue;
            byte[] len = new byte[1];
            if (!readFully(len))
                continue;
            byte[] rest = new byte[(len[0] & 0xFF) + 2];
            if (!readFully(rest) || rest.length == 2)
                continue;
            byte[] frame = new byte[rest.length + 2];
            frame[0] = (byte) START;
            frame[1] = len[0];
            System.arraycopy(rest, 0, frame, 2, rest.length);
            int crc = ((frame[frame.length - 2] & 0xFF) << 8) | (frame[frame.length - 1] & 0xFF);
            if (crc != crc16(frame, frame.length - 2))
                continue;
            byte[] reply = answer(Arrays.copyOfRange(frame, 2, frame.length - 2));
            if (reply != null)
                port.writeBytes(reply, reply.length);
        }
    }

    private boolean readFully(byte[] data) {
        int got = 0;
        for (int wait = 0; got < data.length && wait < 5; wait++)
            got += Math.max(0, port.readBytes(data, data.length - got, got));
        return got == data.length;
    }

    /** The framed reply to a request payload, null for none. */
    private byte[] answer(byte[] p) {
        int cmd = p[0] & 0xFF;
        if (silent)
            return null;
        if (refusal != 0) {
            int code = refusal;
            refusal = 0;
            return nack(cmd, code);
        }
        boolean tx = kind == Kind.TX;
        switch (tx ? cmd | 0x100 : cmd) {
            case 0x0A: case 0x10A: // ACTIVATE_BOOTLOADER
                return args(p, 3, 0xC9, 0x4B) ? ack(cmd, new Out()) : nack(cmd, 0x20);
            case 0x10: case 0x110: // SET_DEFAULTS
                if (!args(p, 2, 0xA4))
                    return nack(cmd, 0x20);
                setDefaults();
                return ack(cmd, new Out());
            case 0x11: case 0x31: case 0x111: // GET_EQUIPMENT_TYPE, DC_GET_XTD_EQUIPMENT_TYPE
                return args(p, 2, 0xED) ? ack(cmd, tx ? txIdentification() : dcIdentification()) : nack(cmd, 0x20);
            case 0x20: // DC_GET_HW_DATA
                return args(p, 2, 0xE0) ? ack(cmd, dcHardwareData()) : nack(cmd, 0x20);
            case 0x130: // TX_GET_HW_DATA
                return args(p, 2, 0xED) ? ack(cmd, txHardwareData()) : nack(cmd, 0x20);
            case 0x13: // DC_TIME_SYNCHRONIZATION
                return args(p, 6) ? setTime(cmd, p, 1) : nack(cmd, 0x20);
            case 0x120: // TX_TIME_SYNCHRONIZATION
                return args(p, 7, 0x35) ? setTime(cmd, p, 2) : nack(cmd, 0x20);
            case 0x32: // DC_SET_OWNER_NAME
                if (!args(p, 11))
                    return nack(cmd, 0x20);
                ownerName = Arrays.copyOfRange(p, 1, 11);
                return ack(cmd, new Out());
            case 0x1F: // DC_SET_TX_CALIBRATION
                if (!args(p, 3, 0x13))
                    return nack(cmd, 0x20);
                txCalibration = p[2];
                return ack(cmd, new Out());
            case 0x1B: // DC_ENABLE_PINCODE: paid upgrades are never unlocked here
                return nack(cmd, 0x50);
            case 0x3B: // DC_RESET_PINCODES
                return args(p, 3, 0xF1, 0xC0) ? ack(cmd, new Out()) : nack(cmd, 0x20);
            case 0x78: // DC_GET_DIVESEGMENTS_RANGE
                if (!args(p, 2, 0x8D))
                    return nack(cmd, 0x20);
                return kind == Kind.DC_EMPTY ? nack(cmd, 0x58) : ack(cmd, new Out().u16(1).u16(DIVES));
            case 0x79: // DC_GET_DIVESEGMENTS_HEADER
                return args(p, 3) ? diveHeader(cmd, u16(p, 1)) : nack(cmd, 0x20);
            case 0x7A: // DC_GET_DIVESEGMENTS_SAMPLE
                return args(p, 3) ? diveSamples(cmd, u16(p, 1)) : nack(cmd, 0x20);
            case 0x13A: // TX_SET_TX_ID
                if (!args(p, 3, 0x4B))
                    return nack(cmd, 0x20);
                txId = p[2] & 0xFF;
                return ack(cmd, new Out());
            case 0x140: // TX_GET_USER_SETTINGS
                if (!args(p, 2, 0xA4))
                    return nack(cmd, 0x20);
                int[] s = txSettings;
                return ack(cmd, new Out().u8(s[0]).u16(s[1]).u16(s[2]).u16(s[3]).u8(s[4]).u8(s[5]).u8(s[6]));
            case 0x141: // TX_SET_USER_SETTINGS
                return args(p, 12, 0xAF) ? setTxSettings(cmd, p) : nack(cmd, 0x20);
            default:
                return nack(cmd, 0x10);
        }
    }

    private byte[] setTime(int cmd, byte[] p, int at) {
        time = Instant.ofEpochSecond(EPOCH + s32(p, at));
        return ack(cmd, new Out());
    }

    /** Refuses values out of TxUserSettingsBuilder's ranges with 0x30. */
    private byte[] setTxSettings(int cmd, byte[] p) {
        int[] s = { p[2] & 0xFF, u16(p, 3), u16(p, 5), u16(p, 7), p[9] & 0xFF, p[10] & 0xFF, p[11] & 0xFF };
        boolean valid = s[0] <= 3 && s[1] <= 1500 && s[2] >= 2 && s[2] <= 30 && s[3] >= 1 && s[3] <= s[2] / 2
                && s[5] <= (s[0] == 3 ? 150 : 250) && s[4] < s[5] && s[6] >= 5 && s[6] <= 60;
        if (!valid)
            return nack(cmd, 0x30);
        txSettings = s;
        return ack(cmd, new Out());
    }

    private Out dcIdentification() {
        return new Out().u16(DC_MODEL).u32(DC_VERSION).u32(DC_SERIAL).u32(0).u32(0x3FF)
                .u32(PRODUCED).u32(BATTERY_FITTED).u8(LANGUAGE);
    }

    private Out txIdentification() {
        return new Out().u16(TX_MODEL).u32(TX_VERSION).u32(TX_SERIAL).u32(0)
                .u16(3600).u8(txId).u8(90).u32(PRODUCED).u32(BATTERY_FITTED);
    }

    private Out dcHardwareData() {
        return new Out().u32(DC_SERIAL).u16(DC_MODEL).u32(DC_VERSION).u32(0).u32(0x3FF)
                .u32(PRODUCED).u32(BATTERY_FITTED).u32(0b110).u32(5000).u8(80).u16(3900).u32(25).u32(31).u16(120)
                .u8(txCalibration).u8(5);
    }

    private Out txHardwareData() {
        return new Out().u32(TX_SERIAL).u16(TX_MODEL - 0x2000).u32(TX_VERSION).u32(0)
                .u32(PRODUCED).u32(BATTERY_FITTED).u32(1).u16(2100).u16(400).u16(300).u16(0)
                .u8(txId).u32(300).u8(90).u16(3600).u32(12).u32(29).u16(95);
    }

    private static int samples(int dive) {
        return 8 * dive + 4;
    }

    /** The truncated dive announces more samples than it holds. */
    private static int samplesHeld(int dive) {
        return dive == TRUNCATED_DIVE ? 9 : samples(dive);
    }

    private byte[] diveHeader(int cmd, int number) {
        dive = 0;
        if (kind == Kind.DC_EMPTY)
            return nack(cmd, 0x58);
        if (number < 1 || number > DIVES)
            return nack(cmd, 0x5F);
        dive = number;
        int n = samples(number);
        long start = 1717236000L + 86400L * (number - 1);
        Out h = new Out().u8(0).u16(n).u32(3600 * number).u32((int) start).u16(1013).u32(86400).u32(7200)
                .u16(maxDepth(number)).u16(30).u16(0).u8(30).u8(0).u8(0).u8(0).u8(30).u8(3).u8(0).u8(0).u8(0)
                .u16(0).u16(0).u8(5).u8(1).u32(DC_VERSION).u8(0).u8(0).u8(16).u16(maxDepth(number) / 2)
                .u8(0).u8(0).u8(0);
        return ack(cmd, h);
    }

    /** Three samples from the 1-based index asked; past what the dive holds, 0x30. */
    private byte[] diveSamples(int cmd, int first) {
        if (dive == 0)
            return nack(cmd, 0x59);
        if (first < 1 || first > samplesHeld(dive))
            return nack(cmd, 0x30);
        Out out = new Out();
        int n = samples(dive);
        for (int i = first; i < first + 3 && i <= samplesHeld(dive); i++) {
            int depth = maxDepth(dive) * Math.min(i, n + 1 - i) * 2 / (n + 1);
            out.u16(390).u32(10 * i).u16(depth).u16(180 - i).u8(21).u8(0).u8(21).u8(0).u8(1).u8(85).u8(30).u8(0)
                    .u8(0).u16(21 + depth / 5).u16(0).u16(0).u16(99).u16(i).u16(i);
            for (int t = 0; t < 16; t++)
                out.u8(10 + t + i);
            out.u8(1).u8(0).u8(200 - i).u16(i * 3).u16(0).zeros(SAMPLE_SIZE - 54);
        }
        return ack(cmd, out);
    }

    private static int maxDepth(int dive) {
        return 180 + 40 * dive;
    }

    /** The request is the command id, then the given key bytes, to a total of size bytes. */
    private static boolean args(byte[] p, int size, int... key) {
        if (p.length != size)
            return false;
        for (int i = 0; i < key.length; i++)
            if ((p[1 + i] & 0xFF) != key[i])
                return false;
        return true;
    }

    private static int u16(byte[] p, int at) {
        return (p[at] & 0xFF) | ((p[at + 1] & 0xFF) << 8);
    }

    private static int s32(byte[] p, int at) {
        return u16(p, at) | (u16(p, at + 2) << 16);
    }

    private static byte[] ack(int cmd, Out data) {
        byte[] d = data.toByteArray();
        byte[] p = new byte[d.length + 2];
        p[0] = (byte) cmd;
        System.arraycopy(d, 0, p, 1, d.length);
        p[p.length - 1] = ACK;
        return frame(p);
    }

    private static byte[] nack(int cmd, int code) {
        return frame(new byte[] { (byte) cmd, (byte) code, NAK });
    }

    private static byte[] frame(byte[] payload) {
        byte[] f = new byte[payload.length + 4];
        f[0] = (byte) START;
        f[1] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 2, payload.length);
        int crc = crc16(f, f.length - 2);
        f[f.length - 2] = (byte) (crc >> 8);
        f[f.length - 1] = (byte) crc;
        return f;
    }

    /** CRC-16/CCITT: polynomial 0x1021, initial 0xFFFF, no final xor, most significant bit first. */
    private static int crc16(byte[] data, int size) {
        int crc = 0xFFFF;
        for (int i = 0; i < size; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++)
                crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
        }
        return crc;
    }

    /** Little-endian payload writer. */
    private static final class Out extends ByteArrayOutputStream {
        Out u8(int v) {
            write(v);
            return this;
        }

        Out u16(int v) {
            return u8(v).u8(v >> 8);
        }

        Out u32(int v) {
            return u16(v).u16(v >> 16);
        }

        Out zeros(int n) {
            write(new byte[n], 0, n);
            return this;
        }
    }
}
