package com.obterel.dc;

import com.fazecast.jSerialComm.SerialPort;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Result of a command sent to the DC</p>
 */
public class DcResult<T>
{
    /**
     * Default timeout and retries
     */
    private final static int DEFAULT_TIMEOUT_MS = 1000;                                                                 // Default timeout
    /**
     * Five attempts in total including the first send, since waitForCompletion pre-decrements
     * before each resend.
     */
    private final static int DEFAULT_MAX_RETRIES = 5;                                                                   // Default retries
    /**
     * Default general purpose tenacity
     */
    @NotNull
    public final static Tenacity DEFAULT_TENACITY = new Tenacity();                                                     // Default tenacity
    /**
     * Proprietary tenacity for WPT
     */
    @NotNull
    public final static Tenacity DEFAULT_WPT_TENACITY = new Tenacity(1500, 6);                                          // WPT tenacity

    /**
     * Logger
     */
    private final static Logger Log = LoggerFactory.getLogger(DcResult.class);

    /**
     * Decoder for ACK payload
     *
     * @param <T>       The payload type
     */
    public interface Decoder<T>
    {
        /**
         * Decode the ACK payload
         * @param frame     The ACK frame
         * @return          The actual typed value
         */
        T decode(DcFrame frame);
    }

    /**
     * Tenacity of the command sending and waiting strategy
     */
    public static final class Tenacity
    {
        /**
         * Also the sleep before each resend, so a full timeout sequence takes roughly (maxRetries
         * - 1) times this value plus read waits.
         */
        public final int timeoutMs;     //!< Timeout in milliseconds
        /**
         * Counts every wait for a reply, including the first: with 5, a silent DC gets one send
         * and four resends before TIMED_OUT. A value of 0 or 1 gives no resend.
         */
        public final int maxRetries;    //!< Number of send retries

        /**
         * Tenacity constructor
         *
         * @param timeoutMs     Send timeout, in milliseconds
         * @param maxRetries    Number of send retries (>=0)
         */
        public Tenacity (int timeoutMs, int maxRetries)
        {
            this.timeoutMs = timeoutMs;
            this.maxRetries = maxRetries;
        }

        /**
         * Tenacity constructor with default number or retries
         *
         * @param timeoutMs     Send timeout, in milliseconds
         */
        public Tenacity (int timeoutMs)
        {
            this(timeoutMs, DEFAULT_MAX_RETRIES);
        }

        /**
         * Tenacity constructor with default retries and timeout
         */
        public Tenacity ()
        {
            this(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES);
        }
    }

    /**
     * The immutable Tenacity instance
     */
    @NotNull private final Tenacity tenacity;

    /**
     * Internal data
     */
    private final SerialPort serialPort;
    private final DcFramePool framePool;
    private DcCommand command;
    private DcFrame retryFrame;
    private final Decoder<T> decoder;
    private DcResultCode code;
    private int subcode;
    private T payload;

    /**
     * Internal constructor
     *
     * @param serialPort    SerialPort used to send the command
     * @param framePool     DcFramePool used to retry
     * @param command       The command sent to DC
     * @param retryFrame    Reference to the frame used for send (will be used for retry)
     * @param decoder       Optional ACK decoder
     * @param tenacity      Tenacity of the command
     */
    DcResult (SerialPort serialPort, DcFramePool framePool,
              DcCommand command, DcFrame retryFrame,
              Decoder<T> decoder, @Nullable Tenacity tenacity)
    {
        // A null tenacity falls back to the shared default, so the field is never null.
        this.tenacity = tenacity != null ? tenacity : DEFAULT_TENACITY;
        this.serialPort = serialPort;
        this.framePool = framePool;
        this.command = command;
        this.retryFrame = retryFrame;
        this.decoder = decoder;
        // Starts in WAITING so getCode reports a pending command until waitForCompletion settles
        // it.
        updateForWait();
    }

    /**
     * Internal constructor with default tenacity
     *
     * @param serialPort   SerialPort used to send the command
     * @param framePool    DcFramePool used to retry
     * @param command      The command sent to DC
     * @param retryFrame   Reference to the frame used for send (will be used for retry)
     * @param decoder      Optional ACK decoder
     */
    DcResult (SerialPort serialPort, DcFramePool framePool, DcCommand command, DcFrame retryFrame, Decoder<T> decoder)
    {
        this(serialPort, framePool, command, retryFrame, decoder, null);
    }

    /**
     * Internal constructor without ACK decoder and with default tenacity
     *
     * @param serialPort SerialPort used to send the command
     * @param framePool  DcFramePool used to retry
     * @param command    The command sent to DC
     * @param retryFrame Reference to the frame used for send (will be used for retry)
     */
    DcResult (SerialPort serialPort, DcFramePool framePool, DcCommand command, DcFrame retryFrame)
    {
        this(serialPort, framePool, command, retryFrame, null, null);
    }

    /**
     * Get the last result code (can be WAITING is still running)
     * @return The result code
     */
    public DcResultCode getCode()
    {
        return code;
    }

    /**
     * Get the last command subcode (meaning depends on the code)
     * @return The result subcode
     */
    public int getSubcode()
    {
        return subcode;
    }

    /**
     * Get the final payload
     *
     * @return  The payload or null
     */
    public T getPayload()
    {
        return payload;
    }

    /**
     * Build an error code from result code and subcode
     * @return      The error code or 0 if not a NACK
     */
    public int getErrorCode ()
    {
        // NACK ids keep their low nibble clear, so OR-ing the subcode in rebuilds the byte the DC
        // sent: NACK_COMMAND_NOT_EXECUTED (0x50) with subcode 3 gives 0x53. Non-NACK codes give 0.
        return code.nack ? (((code.id | subcode) & 0xFF)) : 0;
    }

    /**
     * Wait for the completion of the command committed to DC
     *
     * Updates the result code to:
     * - ACK for successful command
     * - NACK codes in case of any error reported by DC
     * - TIMED_OUT when no reply arrived after all retries
     * - FAILED in case of invalid reply or send failure
     * - INTERRUPTED if a signal interrupted the wait
     */
    public void waitForCompletion ()
    {
        // Local copy, so each call gets the full retry budget without changing the shared
        // Tenacity.
        int maxRetries = tenacity.maxRetries;
        DcFrame frame = framePool.newFrame();
        try {
            // The loop ends only when recycleFrames clears retryFrame, which every terminal
            // outcome does. A resend keeps retryFrame and reads again.
            do {
                // A frame that reads but answers another command is neither empty nor a match, so
                // it ends in FAILED rather than being skipped.
                if (frame.read(serialPort) && frame.isResponseFor(command))
                {
                    if (frame.isAck())
                    {
                        Log.debug("ACK response received for command {}", command.name());
                        updateForAck(frame);
                    }
                    else if (frame.isNack())
                    {
                        Log.debug("NACK response received for command {}", command.name());
                        updateForNack(frame);
                    }
                    else
                    {
                        Log.debug("Unclassified response for command {}", command.name());
                        updateForFailure(frame);
                    }
                }
                else if (frame.isEmpty())
                {
                    Log.debug("Command {} timed out", command.name());
                    // Pre-decrement: maxRetries counts reads, not resends.
                    if (--maxRetries > 0)
                    {
                        resendCommandFrame(frame);
                    }
                    else
                    {
                        updateForTimeout(frame);
                    }
                }
                else
                {
                    Log.debug("Failed to receive any response for command {}", command.name());
                    // updateForFailure recycles both frames and clears retryFrame, which ends the
                    // loop.
                    updateForFailure(frame);
                }
            }
            while (retryFrame != null);
        }
        catch (Exception e)
        {
            Log.debug("Exception thrown while waiting for completion of command {}", command.name());
            // An unknown NACK code raises IllegalArgumentException from updateForNack and lands
            // here as FAILED.
            if (e instanceof InterruptedException)
                updateForInterruption(frame);
            else
                updateForFailure(frame);
        }
    }

    /**
     * Sleeps the tenacity timeout before resending, then reuses the same read frame after reset.
     * On a failed write the result is FAILED and the loop ends.
     */
    private void resendCommandFrame (DcFrame frame) throws InterruptedException
    {
        Thread.sleep(tenacity.timeoutMs);
        Log.debug("Retrying command {}", command.name());
        frame.reset();
        if (retryFrame.write(serialPort))
            updateForWait();
        else
        {
            Log.debug("Failed to retry command {}", command.name());
            updateForFailure(frame);
        }
    }

    /**
     * Returns both the read frame and the sent frame to the pool. The null retryFrame is what
     * stops the wait loop.
     */
    private void recycleFrames (DcFrame frame)
    {
        framePool.recycle(frame);
        framePool.recycle(retryFrame);
        retryFrame = null;
    }

    /**
     * Result state machine
     */
    private void updateForWait ()
    {
        code = DcResultCode.WAITING;
        subcode = 0;
        payload = null;
    }

    private void updateForFailure (DcFrame frame)
    {
        code = DcResultCode.FAILED;
        subcode = 0;
        payload = null;
        recycleFrames(frame);
    }

    private void updateForTimeout (DcFrame frame)
    {
        code = DcResultCode.TIMED_OUT;
        subcode = 0;
        payload = null;
        recycleFrames(frame);
    }

    private void updateForInterruption (DcFrame frame)
    {
        code = DcResultCode.INTERRUPTED;
        subcode = 0;
        payload = null;
        recycleFrames(frame);
    }

    /**
     * NACK_RETRY_COMMAND resends and leaves code at WAITING. Every other known NACK is final. The
     * error code is read from payload byte 1.
     */
    private void updateForNack (DcFrame frame) throws InterruptedException
    {
        payload = null;
        final int errorCode = frame.getPayload8(1);
        code = DcResultCode.parseNack(errorCode);
        if (code != null)
        {
            Log.debug("NACK EC {} ({})", String.format("0x%x", errorCode), code.name());
            // Only NACK_COMMAND_NOT_EXECUTED carries a detail in its low nibble: 0x5A gives
            // subcode 0x0A.
            subcode = code == DcResultCode.NACK_COMMAND_NOT_EXECUTED ? errorCode & 0x0F : 0;
            if (code == DcResultCode.NACK_RETRY_COMMAND)
                resendCommandFrame(frame);
            else
                recycleFrames(frame);
        }
        else
        {
            Log.debug("NACK EC {} (unknown)", String.format("0x%x", errorCode));
            throw new IllegalArgumentException("Unrecognised error code: " + errorCode);
        }
    }

    private void updateForAck (DcFrame frame)
    {
        code = DcResultCode.ACK;
        subcode = 0;
        // Without a decoder an ACK always has a null payload.
        payload = decoder != null ? decoder.decode(frame) : null;
        if (payload != null)
            Log.debug("Payload successfully decoded");
        recycleFrames(frame);
    }
}
