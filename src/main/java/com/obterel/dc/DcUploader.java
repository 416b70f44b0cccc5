package com.obterel.dc;

import com.fazecast.jSerialComm.SerialPort;
import com.obterel.util.HexDump;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bootloader upload conversation with DC
 *
 * Conversation:
 * 1. Host sends probe command (B'x')
 * 2. DC answers with its bootloader signature
 * 3. Host sends start upload command (B'@#')
 * 4. DC sends start upload ACK (B'F')
 * 5. Host sends firmware frames, one at a time, each waiting for a reply
 * 6. If host receives 'WAIT', it waits for the bootloader delay before reading again
 * 7. When all frames are sent, host waits for the DC to restart
 *
 * Errors and strategy:
 * - Unknown DC signature or timeout: probe again, then restart
 * - Mismatching signature: log a bootloader selection error
 * - ACK: continue
 * - NACK: retry frame, at most PACKET_NRETRIES times, then restart
 * - WAIT: wait for the bootloader delay
 * - Letter replies: ignored
 * - DC timeout: restart
 */
public class DcUploader
{
    /**
     * Pause between failed probes in probeForBootloader.
     */
    private static final int EXTRA_WAIT_MS = 1000;                        // Extra-wait for uploader interaction
    private static final int RESTART_WAIT_MS = 6250;                      // Time to wait fro DC restarting
    private static final int PACKET_NRETRIES = 5;                           // Packet retries
    private static final byte[] BT_PROBE =                    {'x'};        // Probe code
    private static final byte[] BT_START_UPLOAD =             {'@','#'};    // Start upload command
    private static final byte[] BT_START_UPLOAD_ACK =         {'F'};        // Answer to start upload command
    private static final byte REPLY_A = 'A';
    private static final byte REPLY_B = 'B';
    private static final byte REPLY_C = 'C';
    private static final byte REPLY_D = 'D';
    private static final byte REPLY_E = 'E';
    private static final byte REPLY_F = 'F';
    private static final byte REPLY_G = 'G';
    private static final byte REPLY_H = 'H';
    private static final byte REPLY_K = 'K';
    private static final byte REPLY_X = 'X';
    /**
     * Control bytes used as single-byte replies to firmware frames: ACK 0x06, WAIT 0x13 (XOFF) and
     * NACK 0x15. Any other unlisted byte is treated as a NACK.
     */
    private static final byte REPLY_ACK  = 6;
    private static final byte REPLY_WAIT = 19;
    private static final byte REPLY_NACK = 21;

    /**
     * Logger
     */
    private final static Logger Log = LoggerFactory.getLogger(DcUploader.class);

    /**
     * Step executed actions
     */
    public enum Action { Continue, Restart, Interrupt, Abort, }

    /**
     * Internal data
     */
    private final SerialPort serialPort;     // Serial port used for bootloader DC interaction
    /**
     * 16 bytes caps every reply read, including the signature read in expectSignature.
     */
    private final byte[] ackBuffer;         // ACK buffer
    private int ackLength;                  // ACK valid length
    private DcBootloader bootloader;        // Bootloader

    /**
     * Constructor from serial port
     */
    DcUploader (SerialPort serialPort)
    {
        this.serialPort = serialPort;
        ackBuffer = new byte[16];
        ackLength = 0;
        bootloader = null;
    }

    /**
     * Confirmed bootloader, null if not yet detected
     *
     * @return  The bootloader
     */
    @Nullable
    public DcBootloader getBootloader ()
    {
        return bootloader;
    }

    /**
     * Probe for bootloader, expecting the given one (null accepts any known bootloader)
     *
     * Attempts 3 times and/or triggers a restart if required.
     *
     * @return      Actual action taked (Continue if probes succeeded)
     */
    @NotNull
    public Action probeForBootloader (@Nullable DcBootloader bootloader)
    {
        try {
            Log.info("Looking for bootloader");
            // Three probes, each with a drained queue so a stale reply cannot be mistaken for the
            // signature.
            for (int retry = 0; retry < 3; ++retry)
            {
                resetReadQueue();
                if (writeCommand(BT_PROBE) && expectSignature(bootloader))
                    return Action.Continue;
                Thread.sleep(EXTRA_WAIT_MS);
            }
            Log.trace("Bootloader timeout");
            return Action.Restart;
        }
        catch (InterruptedException e)
        {
            Log.trace("Bootloader probe interrupted");
            return Action.Interrupt;
        }
    }

    /**
     * Probe for bootloader, unknown model
     *
     * Attemps 3 times and/or triggers a restart if required.
     *
     * @return      Actual action taked (Continue if probes succeeded)
     */
    @NotNull
    public Action probeForBootloader()
    {
        return probeForBootloader(null);
    }

    /**
     * Start upload,
     *
     * @return      Actual action taked (Continue if start upload command was accepted)
     */
    @NotNull
    public Action startUpload(@Nullable DcBootloader bootloader)
    {
        resetReadQueue();
        // Probes again before starting, which also sets this.bootloader that the log line and
        // sendFrame depend on.
        if (writeCommand(BT_PROBE) && expectSignature(bootloader))
        {
            Log.info("Bootloader found: {}, ask to upload firmware", this.bootloader.name());
            if (writeCommand(BT_START_UPLOAD) && expectResponse(BT_START_UPLOAD_ACK))
            {
                Log.trace("Bootloader awaiting firmware");
                return Action.Continue;
            }
            else {
                Log.error("Bootloader canceled upload");
                return Action.Abort;
            }
        }
        else
        {
            Log.error("Bootloader not found");
            return Action.Abort;
        }
    }

    /**
     * Upload a firmware frame and waits for its completion
     *
     * @param frame     The frame to send
     *
     * @return          Actual executed action
     */
    @NotNull
    public Action sendFrame(DcFirmware.Frame frame)
    {
        assert bootloader != null;

        if (writeFirmwareFrame(frame))
        {
            // retry counts NACKs only. Ignored letters and WAIT replies loop without using it, so
            // a DC that keeps sending them never ends the loop.
            for (int retry = PACKET_NRETRIES; ; )
            {
                Action action = readAckData(1, 1);
                if (action != Action.Continue)
                    return action;

                switch (ackBuffer[0])
                {
                    case REPLY_ACK    :
                        Log.trace("Bootloader replied: ACK");
                        return Action.Continue;

                    case REPLY_A      :
                    case REPLY_B      :
                    case REPLY_C      :
                    case REPLY_D      :
                    case REPLY_E      :
                    case REPLY_F      :
                    case REPLY_G      :
                    case REPLY_H      :
                    case REPLY_K      :
                    case REPLY_X      :
                        if (Log.isTraceEnabled())
                            Log.trace("Bootloader replied: '{}'. Ignored", Character.toString(ackBuffer[0] & 0xFF));
                        // Reads the next reply without resending the frame.
                        continue;

                    case REPLY_WAIT   :
                        if (Log.isTraceEnabled())
                            Log.trace("Bootloader replied: WAIT. Waiting for {}ms", bootloader.delayMs);
                        try {
                            Thread.sleep(bootloader.delayMs);
                        } catch (InterruptedException e) {
                            Log.trace("Uploader interrupted");
                            // Returns Abort rather than Interrupt, unlike the other interruption
                            // paths.
                            return Action.Abort;
                        }
                        // Leaves the switch and loops to read again, with no resend.
                        break;

                    default           :
                        // Five NACKs in all: four resends, then Restart.
                        if (--retry > 0)
                        {
                            Log.trace("Bootloader replied: NACK. Retrying");
                            if (writeFirmwareFrame(frame))
                                continue;
                            else
                                return Action.Abort;
                        }
                        else
                        {
                            Log.trace("Bootloader replied: NACK");
                            Log.error("CRC error on frame #{}, firmware may be corrupted", frame.index);
                            return Action.Restart;
                        }
                }
            }
        }

        return Action.Abort;
    }

    /**
     * Wait for the restart of DC
     *
     * @return  Action
     */
    @NotNull
    public Action waitForRestart()
    {
        try {
            Thread.sleep(RESTART_WAIT_MS);
            return Action.Continue;
        } catch (InterruptedException e) {
            return Action.Interrupt;
        }
    }

    /**
     * Reset RX queue
     *
     * Drains the read queue by hand.
     */
    private void resetReadQueue ()
    {
        // Clears any break condition on the line before draining.
        serialPort.clearBreak();
        // Reads in chunks of at most the buffer size until nothing is available. Drained bytes are
        // discarded.
        for (int available = serialPort.bytesAvailable(); available > 0; available = serialPort.bytesAvailable())
        {
            if (ackBuffer.length < available)
                available = ackBuffer.length;
            //noinspection ResultOfMethodCallIgnored
            serialPort.readBytes(ackBuffer, available);
        }
        Log.trace("Read queue reset");
    }

    /**
     * Write the given command
     *
     * @param  command  The command to send
     * @return          TRUE if a command was been actually sent. FALSE is send was aborted or failed
     */
    private boolean writeCommand (byte[] command)
    {
        HexDump.trace(Log, "Sending command", command, command.length);
        return serialPort.writeBytes(command, command.length) == command.length;
    }

    /**
     * Write the given frame
     *
     * @param  frame    The frame to send
     * @return          TRUE if a frame was been actually sent. FALSE is send was aborted or failed
     */
    private boolean writeFirmwareFrame (DcFirmware.Frame frame)
    {
        if (Log.isTraceEnabled())
            HexDump.trace(Log, "Sending frame #" + frame.index, frame.firmware, frame.size, frame.startOffset);
        // A short write counts as failure. The caller aborts rather than retrying.
        return serialPort.writeBytes(frame.firmware, frame.size, frame.startOffset) == frame.size;
    }

    /**
     * Waits for a reply
     *
     * @param expected  The expected reply
     *
     * @return          TRUE if a match was detected. FALSE on timeout or if an interruption was detected
     */
    private boolean expectResponse(byte[] expected)
    {
        // Reads exactly the expected length, then scans the buffer for the expected bytes.
        return readAckData(expected.length, expected.length) == Action.Continue && matchAckData(expected);
    }

    /**
     * Waits for the model signature
     *
     * @param model    Expected model. Can be null of some compatible signature is accepted.
     * @return          TRUE if the expected signature was detected. FALSE on timeout or if an interruption was detected
     */
    private boolean expectSignature(@Nullable DcBootloader model)
    {
        // At least 5 bytes are needed before a signature is checked, and up to the whole buffer is
        // read.
        if (readAckData(5, ackBuffer.length) == Action.Continue)
        {
            if (model == null)
            {
                bootloader = detectBootloader();
                if (bootloader != null)
                {
                    Log.debug("Bootloader detected: {}", bootloader.name());
                    return true;
                }
            }
            else
            {
                if (model.findSignature(ackBuffer, ackLength))
                {
                    bootloader = model;
                    Log.debug("Bootloader detected: {}", bootloader.name());
                    return true;
                }
                // On mismatch the confirmed bootloader is cleared, even if a previous probe set
                // it.
                bootloader = null;

                // Detection here only reports which bootloader answered. The result is still
                // false.
                DcBootloader detected = detectBootloader();
                if (detected != null)
                {
                    Log.error("Invalid bootloader detected: found {} but expected {}", detected.name(), model.name());
                }
            }
        }

        return false;
    }

    /**
     * Detect bootloader signature
     *
     * @return  The detect bootloader or null
     */
    @Nullable
    private DcBootloader detectBootloader()
    {
        // First match in declaration order wins if signatures overlap.
        for (DcBootloader bl : DcBootloader.values())
        {
            if (bl.findSignature(ackBuffer, ackLength))
                return bl;
        }

        Log.error("Unknown bootloader signature");
        return null;
    }

    /**
     * Read ACK data up to a given length
     *
     * Returns when enough bytes are read, or when a timeout is detected (67 attempts, 30ms wait: ~2 seconds)
     * Bytes read are placed at the begin of the ACK buffer
     *
     * Timeouts:
     * - No data received: timeout
     * - Partial data received: timeout
     *
     * @param kLen          The minimum length of byte to receive
     * @param kMaxAckLen    The maximum number of bytes to receive
     *
     * @return              Action necessary to executed: Continue if ACK was read, Interrupt on interruption, Restart on timeout
     */
    private Action readAckData(int kLen, int kMaxAckLen)
    {
        int lReadCount = 0;
        int lAvailable;
        int lNBytes;

        // The buffer size caps the read, so kMaxAckLen larger than 16 is cut to 16.
        if (kMaxAckLen > ackBuffer.length)
            kMaxAckLen = ackBuffer.length;
        ackLength = 0;
        try
        {
            do
            {
                lAvailable = serialPort.bytesAvailable();
                if (lAvailable > 0)
                {
                    // Any new data restarts the 67 x 30 ms idle window, so a slowly trickling
                    // reply can exceed about 2 seconds.
                    lReadCount = 0;
                    if (lAvailable > kMaxAckLen)
                        lAvailable = kMaxAckLen;
                    // Appends at ackLength. kMaxAckLen is decreased so the total never exceeds the
                    // original limit.
                    lNBytes = serialPort.readBytes(ackBuffer, lAvailable, ackLength);
                    ackLength += lNBytes;
                    kMaxAckLen -= lNBytes;
                    HexDump.trace(Log, "DC response", ackBuffer, ackLength);
                    if (ackLength >= kLen)
                        return Action.Continue;
                }
                Thread.sleep(30);
            }
            while (++lReadCount < 67);

            Log.trace("Bootloader timeout");
            return Action.Restart;
        }
        catch (InterruptedException e)
        {
            Log.trace("Uploader interrupted");
            return Action.Interrupt;
        }
    }

    /**
     * Match data (scan)
     *
     * @param kData     Data to this ack buffer
     * @return          TRUE if data are found, FALSE if no match found
     */
    private boolean matchAckData(byte[] kData)
    {
        int iAck = 0;
        int iData = 0;
        int iMatch;

        do
        {
            // Naive scan: tries every start position iAck and compares kData from there.
            for (iMatch = iAck, iData = 0; iData < kData.length && ackBuffer[iMatch] == kData[iData]; ++iMatch, ++iData)
                ;
            if (iData < kData.length)
            {
                // Start positions stop before ackLength - kData.length, so a match ending exactly
                // at the last received byte is not tried unless it starts at 0.
                if (++iAck < ackLength - kData.length)
                    iData = 0;
                else
                {
                    Log.trace("ACK data[{}] didn't match", ackLength);
                    return false;
                }
            }
        }
        while (iData < kData.length);
        Log.trace("Match ACK data[{}] at {}", ackLength, iAck);
        return true;
    }
}
