/*
 * Wraps a DC serial number as an immutable long; decode and encode pass the value through
 * unchanged, and equality and hashing use it alone.
 */
package com.obterel.dc;

import org.jetbrains.annotations.NotNull;

/**
 * DC Serial number representation
 */
public class DcSerialNumber
{
    private final long serial;

    @NotNull
    public static DcSerialNumber decode (long serial)
    {
        return new DcSerialNumber(serial);
    }

    private DcSerialNumber (long serial)
    {
        // Only checked when assertions are enabled; otherwise zero or negative values are kept.
        assert serial > 0;
        this.serial = serial;
    }

    public long encode()
    {
        return serial;
    }

    @Override
    public boolean equals (Object obj)
    {
        return (obj instanceof DcSerialNumber) && (serial == ((DcSerialNumber) obj).serial);
    }

    @Override
    public int hashCode ()
    {
        return Long.hashCode(serial);
    }

    @Override
    public String toString() {
        // Zero-pads to six digits, so 42 prints as 000042.
        return String.format("%06d", serial);
    }
}
