/*
 * Converts between the DC's int systime, seconds after the fixed UTC epoch EPOCH_OFFSET, and a
 * LocalDateTime read as UTC. Each instance keeps both forms, and both constructors fill both
 * fields.
 */
package com.obterel.dc;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

public class DcDatetime {
    
    public static final long EPOCH_OFFSET = 1199145600L;
    public static final LocalDateTime EPOCH = LocalDateTime.ofEpochSecond(EPOCH_OFFSET, 0, ZoneOffset.UTC);

    private final int dcSystime;
    private final LocalDateTime localDateTime;
    
    // Factory
    
    public static DcDatetime now() {
        return new DcDatetime(LocalDateTime.now(ZoneOffset.UTC));
    }
    
    // Doers
    
    public DcDatetime(int dcSystime) {
        this.dcSystime = dcSystime;
        // For example, dcSystime 60 gives the epoch plus one minute; negative values fall before
        // the epoch.
        this.localDateTime = LocalDateTime.ofEpochSecond(EPOCH_OFFSET + dcSystime, 0, ZoneOffset.UTC);
    }
    
    public DcDatetime(LocalDateTime ldt) {
        // ldt carries no zone and is measured as UTC. The delta is cut to int and compared back,
        // so anything beyond int range from EPOCH throws DcDatetimeException; the fields are set
        // before that check.
        long delta = ChronoUnit.SECONDS.between(EPOCH, ldt);
        dcSystime = (int)delta;
        localDateTime = ldt;
        if (delta != (long)dcSystime)
            throw new DcDatetimeException(ldt + " is out of range for DC systime_t");
    }
    
    public int getDcSystime() {
        return dcSystime;
    }
    
    public LocalDateTime getLocalDateTime() {
        return localDateTime;
    }
    
    @Override
    public String toString() {
        return localDateTime.toString();
    }
    
}
