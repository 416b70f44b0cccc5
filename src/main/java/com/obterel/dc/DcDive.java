/*
 * Collects one dive read from a DC: a header reply and then sample replies, stored as tagged
 * packets in a PacketBuilder that callers later walk through getParser. The header gives the
 * sample count and start time; addSamples splits each sample payload into 64-byte records, and
 * addMissingSample puts an empty placeholder where a sample could not be read. Both return true
 * once the count is reached, and later calls add nothing. DECODER and SAMPLE_DECODER turn ACK
 * reply frames into a header-built dive or a raw sample payload for DcResult, and give null for
 * any other frame.
 */
package com.obterel.dc;

import java.util.Arrays;
import java.util.Date;

import net.dalvavex.lib.parse.PacketBuilder;
import net.dalvavex.lib.parse.PacketParser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcDive {
    
    private static final Logger Log = LoggerFactory.getLogger(DcDive.class);
    
    private static final byte[] EMPTY_SAMPLE = new byte[0];
    
    /**
     * Bytes per sample record; a tail of a packet shorter than this is dropped.
     */
    private static final int SAMPLE_SIZE = 64;
    
    /**
     * Packet tags in rawData: the header, a real 64-byte sample, and an empty placeholder for a
     * missing one.
     */
    public static final int PK_HEADER = 0x00;
    public static final int PK_SAMPLE = 0x01;
    public static final int PK_SAMPLE_MISSING = 0x02;
    
    public static final DcResult.Decoder<DcDive> DECODER = (DcFrame frame) -> {
        return frame.isAckResponseFor(DcCommand.DC_GET_DIVESEGMENTS_HEADER)
                ? new DcDive(frame.getPayload(true, true))
                : null;
    };
    
    public static final DcResult.Decoder<byte[]> SAMPLE_DECODER = (DcFrame frame) -> {
        return frame.isAckResponseFor(DcCommand.DC_GET_DIVESEGMENTS_SAMPLE)
                ? frame.getPayload(true, true)
                : null;
    };
    
    private final PacketBuilder rawData;
    private final int nSamples;
    private final Date startTimestamp;
    
    @Nullable
    private DcEquipmentBase dcEquipment;
    private int diveNumber;
    private int loadedSamples;
    private int missingSamples;
    
    // Doers
    
    public DcDive(byte[] header, @Nullable DcEquipmentBase dcEquipment, int diveNumber) {
        rawData = new PacketBuilder();
        rawData.addPacket(PK_HEADER, header);
        // Header fields read here: sample count as uint16 after seeking to 1, start time as uint32
        // seconds after seeking to 4, scaled to milliseconds for Date. begin() is called again
        // afterwards so the parser starts at the top.
        rawData.begin();
        rawData.seek(1);
        nSamples = rawData.getUint16();
        rawData.seek(4);
        startTimestamp = new Date(rawData.getUint32() * 1000L);
        rawData.begin();
        this.dcEquipment = dcEquipment;
        this.diveNumber = diveNumber;
        loadedSamples = 0;
        missingSamples = 0;
    }
    
    public DcDive(byte[] header) {
        this(header, null, 0);
    }
    
    public void setEquipment(@Nullable DcEquipmentBase dcEquipment) {
        this.dcEquipment = dcEquipment;
    }
    
    public void setDiveNumber(int diveNumber) {
        this.diveNumber = diveNumber;
    }
    
    /**
     * For example, a 130-byte packet with 5 samples still due adds two samples, drops the last 2
     * bytes and returns false. It stops at the sample that completes nSamples, ignoring any bytes
     * after it, and returns true.
     */
    public boolean addSamples(byte[] data) {
        if (loadedSamples == nSamples)
            return true;
        int end;
        int start = 0;
        Log.trace("Dive #{}: packet size = {}", diveNumber, data.length);
        while((end = start + SAMPLE_SIZE) <= data.length) {
            Log.trace("Dive #{}: loaded sample {} of {}", diveNumber, loadedSamples + 1, nSamples);
            byte[] sample = Arrays.copyOfRange(data, start, end);
            rawData.addPacket(PK_SAMPLE, sample);
            start = end;
            if (++loadedSamples == nSamples)
                return true;
        }
        return false;
    }
    
    /**
     * Counts toward loadedSamples as well, so samplesLoaded can become true with placeholders in
     * the data.
     */
    public boolean addMissingSample() {
        if (loadedSamples == nSamples)
            return true;
        Log.trace("Dive #{}: missing sample {} of {}", diveNumber, loadedSamples + 1, nSamples);
        rawData.addPacket(PK_SAMPLE_MISSING, EMPTY_SAMPLE);
        missingSamples++;
        return ++loadedSamples == nSamples;
    }
    
    @NotNull
    public PacketParser getParser() {
        return rawData;
    }
    
    public boolean samplesLoaded() {
        return nSamples == loadedSamples;
    }
    
    /**
     * Missing samples are already in loadedSamples. With nSamples 0 it divides by zero.
     */
    public int percentageLoaded() {
        return (loadedSamples * 100) / nSamples;
    }
    
    public int countSamples() {
        return nSamples;
    }
    
    public int countMissingSamples() {
        return missingSamples;
    }
    
    @Nullable
    public DcEquipmentBase getEquipment() {
        return dcEquipment;
    }
    
    public int getDiveNumber() {
        return diveNumber;
    }
    
    public Date getStartTimestamp() {
        return startTimestamp;
    }
    
}
