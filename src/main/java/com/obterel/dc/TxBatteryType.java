/*
 * Lists battery models, each tied to one bit position, and maps a one-hot bitmask back to its
 * model.
 */
package com.obterel.dc;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Battery models recognized by the tools
 */
public enum TxBatteryType
{
    LP702030_350mAh(0, "LP702030 (350 mAh)"),
;
    public final int bit;
    public final String name;

    @Nullable
    public static TxBatteryType parse (long oneof)
    {
        // Returns null for a mask with no bit, several bits or an unlisted bit set.
        return map.get(oneof);
    }

    @NotNull
    public static TxBatteryType parseOrFail (long oneof)
    {
        final TxBatteryType value = map.get(oneof);
        if (value != null)
            return value;
        // Same lookup as parse, but an unknown mask throws instead of returning null.
        throw new TxBatteryTypeException("Invalid battery type (bitmask) = " + oneof);
    }

    private static final HashMap<Long, TxBatteryType> map;

    static
    {
        map = new HashMap<>();
        // Keys are 1L << bit, so the model at bit 0 answers to mask 1.
        for (TxBatteryType e : TxBatteryType.values())
            map.put(1L << e.bit, e);
    }

    TxBatteryType(int bit, String name)
    {
        this.bit = bit;
        this.name = name;
    }

    @Override public String toString()
    {
        return name;
    }

}
