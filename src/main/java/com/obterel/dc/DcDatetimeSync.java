/*
 * Turns an OffsetDateTime into the two values a DC time sync uses: int seconds since the shared DC
 * epoch, and a one-byte index for the UTC offset. The seconds come from the instant, so the offset
 * never changes them; the offset travels separately as an index into a fixed table. now() takes
 * the system default offset, which must be in that table or construction throws
 * DcDatetimeException.
 */
package com.obterel.dc;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;

public class DcDatetimeSync {

    /**
     * The DcDatetime epoch pinned to UTC, so ChronoUnit.SECONDS.between compares instants whatever
     * offset dt has.
     */
    private static final OffsetDateTime EPOCH = OffsetDateTime.of(DcDatetime.EPOCH, ZoneOffset.UTC);

    private final int dcSystime;
    private final byte dcOffset;
    private final OffsetDateTime dateTime;
    
    // Utilities
    
    private static byte translateZoneOffset(ZoneOffset offset) {
        int secs = offset.get(ChronoField.OFFSET_SECONDS);
        switch (secs) {
            case -43200: return 0;      // -12:00
            case -39600: return 1;      // -11:00
            case -36000: return 2;      // -10:00
            case -34200: return 3;      //  -9:30
            case -32400: return 4;      //  -9:00
            case -28800: return 5;      //  -8:00
            case -25200: return 6;      //  -7:00
            case -21600: return 7;      //  -6:00
            case -18000: return 8;      //  -5:00
            case -16200: return 9;      //  -4:30
            case -14400: return 10;     //  -4:00
            case -12600: return 11;     //  -3:30
            case -10800: return 12;     //  -3:00
            case -7200: return 13;      //  -2:00
            case -3600: return 14;      //  -1:00
            case 0: return 15;          //   0:00
            case 3600: return 16;       //  +1:00
            case 7200: return 17;       //  +2:00
            case 10800: return 18;      //  +3:00
            case 12600: return 19;      //  +3:30
            case 14400: return 20;      //  +4:00
            case 16200: return 21;      //  +4:30
            case 18000: return 22;      //  +5:00
            case 19800: return 23;      //  +5:30
            case 20700: return 24;      //  +5:45
            case 21600: return 25;      //  +6:00
            case 23400: return 26;      //  +6:30
            case 25200: return 27;      //  +7:00
            case 28800: return 28;      //  +8:00
            case 31500: return 29;      //  +8:45
            case 32400: return 30;      //  +9:00
            case 34200: return 31;      //  +9:30
            case 35100: return 32;      //  +9:45
            case 36000: return 33;      // +10:00
            case 37800: return 34;      // +10:30
            case 39600: return 35;      // +11:00
            case 41400: return 36;      // +11:30
            case 43200: return 37;      // +12:00
            case 45900: return 38;      // +12:45
            case 46800: return 39;      // +13:00
            case 49500: return 40;      // +13:45
            case 50400: return 41;      // +14:00
        }
        throw new DcDatetimeException("Unsupported zone offset: " + secs);
    }
    
    // Factory
    
    public static DcDatetimeSync now() {
        // Uses the system default zone, so it throws if that zone's current offset is not in the
        // table.
        return new DcDatetimeSync(OffsetDateTime.now());
    }
    
    // Doers
    
    public DcDatetimeSync(OffsetDateTime dt) {
        // Same int range check as DcDatetime. For example, the epoch's date at 02:00+02:00 is the
        // epoch instant itself, so dcSystime is 0 and dcOffset is 17.
        long delta = ChronoUnit.SECONDS.between(EPOCH, dt);
        dcSystime = (int)delta;
        // Computed before the range check, so an unsupported offset is reported first.
        dcOffset = translateZoneOffset(dt.getOffset());
        dateTime = dt;
        if (delta != (long)dcSystime)
            throw new DcDatetimeException(dt + " is out of range for DC systime_t");
    }
    
    public int getDcSystime() {
        return dcSystime;
    }
    
    public byte getDcOffset() {
        return dcOffset;
    }
    
    public OffsetDateTime getDateTime() {
        return dateTime;
    }
    
    @Override
    public String toString() {
        return dateTime.toString();
    }
    
}
