/*
 * Lists the local states of a DC command result (waiting, timed out, interrupted, failed,
 * acknowledged) and the NACK error classes, each with a one-byte id and a flag marking NACK codes.
 * A static map built from every constant turns a received byte back into its constant; the ids are
 * all distinct, so no entry overwrites another.
 */
package com.obterel.dc;

import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

/**
 * DC result and NACK error codes
 */
public enum DcResultCode
{
    WAITING                    (false, 0x00),  // Waiting state
    TIMED_OUT                  (false, 0x01),  // Timed out
    INTERRUPTED                (false, 0x02),  // Interrupted
    FAILED                     (false, 0x03),  // Failed as reply frame invalid
    ACK                        (false, 0x04),  // DC accepted

    NACK_RETRY_COMMAND         (true,  0x60),
    NACK_COMMAND_NOT_EXECUTED  (true,  0x50),
    NACK_COMMAND_NOT_IMPLEMENTED(true, 0x40),
    NACK_DATA_OUT_OF_RANGE     (true,  0x30),
    NACK_DATA_LENGTH           (true,  0x20),
    NACK_UNKNOWN_COMMAND       (true,  0x10),
    ;
    public final boolean nack;
    public final byte id;

    @Nullable
    public static DcResultCode parseFromByte (byte b)
    {
        return map.get(b);
    }

    @Nullable
    public static DcResultCode parseNack (int errorCode)
    {
        // Only the 0x5_ class carries a low nibble, so 0x53 is cut to 0x50 and maps to
        // NACK_COMMAND_NOT_EXECUTED, while 0x23 stays 0x23 and finds nothing.
        final byte code = (byte) ((errorCode & 0xF0) == NACK_COMMAND_NOT_EXECUTED.id ? (errorCode & 0xF0) : errorCode);
        final DcResultCode result = map.get(code);
        // A byte that matches a non-NACK state, such as 0x04 for ACK, is refused as null like an
        // unknown one.
        return result != null ? (result.nack ? result : null) : null;
    }

    private static final HashMap<Byte, DcResultCode> map;

    static
    {
        map = new HashMap<>();
        for (DcResultCode e : DcResultCode.values())
        {
            map.put(e.id, e);
        }
    }

    DcResultCode (boolean nack, int id)
    {
        this.nack = nack;
        this.id = (byte) id;
    }
}
