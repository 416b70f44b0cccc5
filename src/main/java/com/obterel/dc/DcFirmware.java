package com.obterel.dc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds a firmware image decoded from ASCII hex text, split into frames that each start with a
 * 2-byte big-endian length field. One instance is meant for a single read, since binarySize is
 * never reset.
 */
public class DcFirmware {
    /**
     * The firmware image must be less or equal than this size.
     */
    private static final int MAX_SIZE = 384 * 1024;

    private static final Logger Log = LoggerFactory.getLogger(DcFirmware.class);
    /**
     * Fixed buffer of MAX_SIZE bytes, so decodeBlock can reject oversized images without growing
     * anything.
     */
    private final byte[] binaryBuffer = new byte[MAX_SIZE];
    private int binarySize = 0;
    /**
     * Set by validateFirmware, so frames only carry a meaningful count after a successful read.
     */
    private int nFrames;

    public static final class Frame {
        public final int count;
        public final int index;
        /**
         * Pointer to the firmware data structure.
         */
        public final byte[] firmware;
        /**
         * Start offset of this frame from the beginning of the firmware data structure.
         */
        public final int startOffset;
        /**
         * This frame size in bytes, including the 2-bytes frame size field.
         */
        public final int size;

        public Frame(int count, int index, byte[] firmware, int startOffset, int size) {
            this.count = count;
            this.index = index;
            this.firmware = firmware;
            this.startOffset = startOffset;
            this.size = size;
        }

        /**
         * The index is counted from 0, so the last frame reports less than 100, e.g. index 9 of 10
         * gives 90.
         */
        public int percentage() {
            return (this.index * 100) / this.count;
        }
    }

    /**
     * Needs at least 2 decoded bytes. Call it only after read has returned true.
     */
    public Frame getFirstFrame() {
        // The length field excludes itself, so 2 is added: bytes 0x01 0x00 give a 258-byte frame.
        final int frameSize = (((binaryBuffer[0] & 0xFF) << 8) | (binaryBuffer[1] & 0xFF)) + 2;
        return new Frame(nFrames, 0, binaryBuffer, 0, frameSize);
    }

    /**
     * True while at least two bytes, enough for another length field, follow the given frame.
     */
    public boolean hasNextFrame(Frame frame) {
        return frame.startOffset + frame.size + 1 < binarySize;
    }

    /**
     * Return next frame in this firmware data structure.
     *
     * @param frame The previous frame obtained through a previous call to either {@link #getFirstFrame()} or
     *              to this method.
     * @return The next frame in the firmware data structure.
     */
    public Frame getNextFrame(Frame frame) {
        final int offset = frame.startOffset + frame.size;
        // Same big-endian length plus 2 as getFirstFrame, read at the end of the previous frame.
        final int frameSize = (((binaryBuffer[offset] & 0xFF) << 8) | (binaryBuffer[offset + 1] & 0xFF)) + 2;
        return new Frame(nFrames, frame.index + 1, binaryBuffer, offset, frameSize);
    }

    public boolean read(InputStream input) throws IOException {
        return read(input, null);
    }

    /**
     * With a non-null digest, MD5 is computed over the raw hex text as it is read, not over the
     * decoded bytes.
     */
    public boolean read(InputStream input, byte[] digestMD5) throws IOException {
        MessageDigest md = null;

        InputStream actualInput = input;
        if (digestMD5 != null) {
            try {
                md = MessageDigest.getInstance("MD5");
                actualInput = new DigestInputStream(input, md);
            } catch (NoSuchAlgorithmException e) {
                // MD5 not supported by this JRE: skip this step.
                Log.error("Skipping MD5 verification because this JRE doesn't support MD5: {}", e.getMessage());
                // Clearing the digest turns the check below off, so the image is accepted without
                // verification.
                digestMD5 = null;
            }
        }

        final BufferedReader reader = new BufferedReader(new InputStreamReader(actualInput, StandardCharsets.US_ASCII));
        int offset = 0;
        // An even size keeps every full block made of whole byte pairs; only a carried digit
        // breaks the pairing.
        final char[] buffer = new char[512]; // must be an even number - we need to decode hex digits in pairs.
        int carry = 0; // 0 or 1: if 1, there's an odd hex digit at the end of the last data block
        int r = reader.read(buffer);
        while (r != -1) {
            // The carried digit already sits at buffer[0], so it counts toward this block's
            // length.
            r += carry;
            carry = 0;
            // For example, r = 7 decodes 6 digits and leaves one to carry.
            if (!decodeBlock(buffer, r & 0xFFFFFE)) { // "r & 0xFFFFFE" rounds r down to the nearest even number
                Log.error("Invalid firmware block at offset {}: not an hex digits", offset);
                return false;
            }
            if ((r & 1) == 1) {
                // there's an extra hex digit at the end: copy it to the beginning of the buffer to decode it later
                buffer[carry++] = buffer[--r];
            }
            Log.trace("Read {} chars", r);
            offset += r;
            r = reader.read(buffer, carry, buffer.length - carry);
        }

        // A carry left over at end of input means the hex text had an odd length.
        if (carry == 1) {
            // there's an extra hex digit at the end
            Log.error("Invalid firmware: odd number of hex digits at offset {}", offset);
            return false;
        }
        Log.debug("Parsed hex digits: {}", offset);

        if (digestMD5 != null && md != null) {
            // compare the firmware's digest with the given one.
            if (!MessageDigest.isEqual(md.digest(), digestMD5)) {
                Log.error("Firmware integrity check failed: message digest didn't match");
                return false;
            }

            Log.info("Firmware integrity check passed: message digest matched");
        }

        // Runs only after every decode and digest check has passed, over the whole decoded image.
        return validateFirmware();
    }

    /**
     * Decode the given hex digits into binary data in {@link #binaryBuffer}.
     * The given data block's length MUST be an even number.
     *
     * @param buffer A buffer with hex digits.
     * @param length The number of hex digits, must be an even number.
     * @return True if all digits were decoded, false if one of the hex digits is invalid or the decoded data
     * would exceed {@link #MAX_SIZE}.
     */
    private boolean decodeBlock(char[] buffer, int length) {
        assert (length & 1) == 0;
        int i = 0;
        while (i < length) {
            // The check runs before each byte is written, so an image of exactly MAX_SIZE bytes is
            // accepted.
            if (binarySize >= binaryBuffer.length) {
                Log.error("Invalid firmware: image exceeds the maximum size of {} bytes", MAX_SIZE);
                return false;
            }
            final int highNibble = Character.digit(buffer[i++], 16);
            if (highNibble == -1) {
                return false; // invalid hex digit
            }
            final int lowNibble = Character.digit(buffer[i++], 16);
            if (lowNibble == -1) {
                return false; // invalid hex digit
            }
            // Pairs are big-endian nibbles: "A5" decodes to 0xA5.
            binaryBuffer[binarySize++] = (byte) (highNibble << 4 | lowNibble);
        }
        return true;
    }

    /**
     * Validate this firmware image.
     * <p>
     * Only the frame sizes are checked.
     * The firmware is considered valid if its frames exactly fill the decoded data.
     *
     * @return True if valid, false otherwise.
     */
    private boolean validateFirmware() {
        // Walks the length fields from offset 0 and counts the frames. The first two bytes are
        // read even when the image is shorter.
        nFrames = 0;
        int offset = 0;
        do {
            final int frameSize = (((binaryBuffer[offset] & 0xFF) << 8) | (binaryBuffer[offset + 1] & 0xFF)) + 2;
            Log.trace("Frame #{}: {} bytes", ++nFrames, frameSize);
            offset += frameSize;
        } while (offset + 1 < binarySize);

        // Frames must end exactly at the last decoded byte. A trailing single byte or an overrun
        // fails the check.
        if (offset == binarySize) {
            Log.debug("Firmware seems valid: {} frames, {} bytes", nFrames, binarySize);
            return true;
        } else {
            Log.error("Firmware INVALID: {} frames, {}/{} bytes ({} less)", nFrames, offset, binarySize, binarySize - offset);
            return false;
        }
    }
}
