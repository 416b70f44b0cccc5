/*
 * Holds a range of dive numbers reported by the device, plus one selected dive inside it, decoded
 * from the reply to the dive-segments range command. The checking constructor rejects non-positive
 * bounds and any dive outside start..end. The no-arg constructor builds the all-zero range that
 * isEmpty detects. Fields are final, so selecting another dive yields a new instance.
 */
package com.obterel.dc;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcDiveRange {

    private final static Logger Log = LoggerFactory.getLogger(DcDiveRange.class);

    /**
     * Returns null for any frame that is not the ack for that command; otherwise start and end
     * come from the 16-bit payload values at offsets 1 and 3, and the selected dive defaults to
     * end.
     */
    public final static DcResult.Decoder<DcDiveRange> DECODER = (frame) -> {
        if (frame.isAckResponseFor(DcCommand.DC_GET_DIVESEGMENTS_RANGE)) {
            int start = frame.getPayload16(1);
            int end = frame.getPayload16(3);
            return new DcDiveRange(start, end);
        }
        else {
            return null;
        }
    };

    public final int start;
    public final int end;
    public final int dive;

    /**
     * Throws DcDiveException on a bad value, e.g. (1, 10, 11) fails because 11 is past end.
     */
    public DcDiveRange(int start, int end, int dive) {
        if (start <= 0) {
            throw new DcDiveException("Invalid dive range: start = " + start);
        }
        if (end <= 0) {
            throw new DcDiveException("Invalid dive range: end = " + end);
        }
        if (dive < start || end < dive) {
            throw new DcDiveException("Invalid dive range: dive = " + dive);
        }
        this.start = start;
        this.end = end;
        this.dive = dive;
    }

    public DcDiveRange(int start, int end) {
        this(start, end, end);
    }

    public DcDiveRange() {
        this.start = 0;
        this.end = 0;
        this.dive = 0;
    }

    public boolean isEmpty() {
        return start == 0 && end == 0;
    }

    public boolean validateDive(int number) {
        return start <= number && number <= end;
    }

    /**
     * Returns this when number is outside the range or already selected. For example, with range
     * 1..10 and dive 10, number 4 gives a new range with dive 4, while 12 or 10 return this.
     */
    @NotNull
    public DcDiveRange newRangeForDive(int number) {
        return (validateDive(number) && dive != number)
            ? new DcDiveRange(start, end, number)
            : this;
    }

    @Override
    public int hashCode() {
        return Objects.hash(start, end, dive);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (
            (o instanceof DcDiveRange)
            && start == ((DcDiveRange)o).start
            && end == ((DcDiveRange)o).end
            && dive == ((DcDiveRange)o).dive
        );
    }

    @Override
    public String toString() {
        return String.format("start: %d, end: %d, dive: %d", start, end, dive);
    }

}
