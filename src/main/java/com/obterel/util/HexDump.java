/*
 * Writes a range of bytes as uppercase hexadecimal, two characters per byte with no separators, to
 * an SLF4J logger at trace level under a label and the byte count; the shorter overloads default
 * the label to "data" and the offset to 0.
 */
package com.obterel.util;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

public class HexDump {
    public static void trace(@NotNull Logger log,
                             @NotNull byte[] data, int size)
    {
        trace(log, "data", data, size, 0);
    }

    public static void trace(@NotNull Logger log,
                             @NotNull byte[] data, int size, int offset)
    {
        trace(log, "data", data, size, offset);
    }

    public static void trace(@NotNull Logger log,
                             @NotNull String description,
                             @NotNull byte[] data, int size)
    {
        trace(log, description, data, size, 0);
    }

    public static void trace(@NotNull Logger log,
                             @NotNull String description,
                             @NotNull byte[] data, int size, int offset)
    {
        if (log.isTraceEnabled())
            log.trace("{}[{}] = {}", description, size, dump(data, size, offset));
    }

    private static String dump(@NotNull byte[] data, int size, int offset) {
        // size counts bytes starting at offset, so offset plus size must not exceed the array
        // length or the loop throws ArrayIndexOutOfBoundsException.
        int end = size + offset;
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < end; i++) {
            // The shift keeps sign bits for negative bytes, but asHex masks to four bits, so the
            // byte 0xAB yields 'A' and then 'B'.
            sb.append(asHex(data[i] >> 4));
            sb.append(asHex(data[i]));
        }
        return sb.toString();
    }

    private static char asHex(int nibble) {
        return "0123456789ABCDEF".charAt(nibble & 0xF);
    }
}
