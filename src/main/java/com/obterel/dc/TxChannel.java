/*
 * Holds one channel settings byte and yields changed copies instead of mutating it. withChannel
 * and withLock rebuild the byte from the current channel and lock state through computePayload.
 */
package com.obterel.dc;

import org.jetbrains.annotations.NotNull;

/**
 * TX channel settings
 *
 * Immutable opaque representation of the channel settings, as expected by configuration commands.
 *
 * Payload: [7] is channel lock; [4:0] is primary channel (0-31)
 */
public class TxChannel
{
    /**
     * Payload 0x01 means channel 1, unlocked.
     */
    @NotNull
    public final static TxChannel DEFAULT =     new TxChannel(0x01);

    private final int payload;


    @NotNull
    static TxChannel withPayload(int payload)
    {
        return new TxChannel(payload);
    }

    private TxChannel (int payload)
    {
        // withPayload keeps bits 5 and 6 if they are set, while withChannel and withLock clear
        // them.
        this.payload = payload & 0xFF;
    }

    @NotNull
    public TxChannel withChannel(int channel)
    {
        return new TxChannel(computePayload(channel, getLockState()));
    }

    @NotNull
    public TxChannel withLock(boolean lockState)
    {
        return new TxChannel(computePayload(getChannel(), lockState));
    }

    private int computePayload(int channel, boolean lockState)
    {
        // Channels above 31 wrap: channel 33 locked gives (33 & 0x1F) | 0x80 = 0x81, channel 1.
        return ((channel & 0x1F) | (lockState ? 0x80 : 0x00));
    }

    public int getChannel()
    {
        return payload & 0x1F;
    }

    public boolean getLockState()
    {
        return (payload & 0x80) != 0;
    }

    @Override
    public int hashCode()
    {
        return Integer.hashCode(payload);
    }

    @Override
    public boolean equals(Object obj)
    {
        return (this == obj) || ((obj instanceof TxChannel) && (payload == ((TxChannel) obj).payload));
    }

    @Override
    public String toString()
    {
        return String.format("0x%02X", payload);
    }
}
