/*
 * Holds one immutable snapshot of a transmitter's LED and high-pressure settings, decoded from the
 * acknowledged reply to the get-user-settings command. Values arrive raw from the frame and are
 * not range-checked here; TxUserSettingsBuilder applies the limits when settings are built by
 * hand. Equality and hashing cover all seven fields.
 */
package com.obterel.dc;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TxUserSettings {

    private static final Logger Log =
        LoggerFactory.getLogger(TxUserSettings.class);

    @NotNull
    public final TxLedMode ledMode;
    public final int ledIntensity; // 0-1500
    public final int ledPeriod;
    public final int ledOnPeriod;
    public final int hpLowThreshold;
    public final int hpHighThreshold;
    public final int hpTxPeriod;

    /**
     * Reads the mode as a byte at 1, then intensity, period and on-period as 16-bit values at 2, 4
     * and 6, then the two thresholds and the transmit period as bytes at 8 to 10. An unknown mode
     * id makes parseOrFail throw out of the decoder.
     */
    static final DcResult.Decoder<TxUserSettings> DECODER =
        frame -> {
            if (frame.isAckResponseFor(DcCommand.TX_GET_USER_SETTINGS)) {
                return new TxUserSettings(
                    TxLedMode.parseOrFail(frame.getPayload8(1)),
                    frame.getPayload16(2),
                    frame.getPayload16(4),
                    frame.getPayload16(6),
                    frame.getPayload8(8),
                    frame.getPayload8(9),
                    frame.getPayload8(10));
            }
            return null;
        };


    public TxUserSettings(@NotNull TxLedMode ledMode,
                          int ledIntensity,
                          int ledPeriod,
                          int ledOnPeriod,
                          int hpLowThreshold,
                          int hpHighThreshold,
                          int hpTxPeriod
    ) {
        this.ledMode = ledMode;
        this.ledIntensity = ledIntensity;
        this.ledPeriod = ledPeriod;
        this.ledOnPeriod = ledOnPeriod;
        this.hpLowThreshold = hpLowThreshold;
        this.hpHighThreshold = hpHighThreshold;
        this.hpTxPeriod = hpTxPeriod;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Hashes the mode by its id, matching equals, which also compares modes by id.
        result = 31 * result + ledMode.id;
        result = 31 * result + ledIntensity;
        result = 31 * result + ledPeriod;
        result = 31 * result + ledOnPeriod;
        result = 31 * result + hpLowThreshold;
        result = 31 * result + hpHighThreshold;
        result = 31 * result + hpTxPeriod;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TxUserSettings
            && this.ledMode.id == ((TxUserSettings) obj).ledMode.id
            && this.ledIntensity == ((TxUserSettings) obj).ledIntensity
            && this.ledPeriod == ((TxUserSettings) obj).ledPeriod
            && this.ledOnPeriod == ((TxUserSettings) obj).ledOnPeriod
            && this.hpLowThreshold == ((TxUserSettings) obj).hpLowThreshold
            && this.hpHighThreshold == ((TxUserSettings) obj).hpHighThreshold
            && this.hpTxPeriod == ((TxUserSettings) obj).hpTxPeriod;
    }

    @Override
    public String toString() {
        // For example, intensity 1500, period 4, on-period 1, thresholds 50 and 100 and transmit
        // period 5 give "<mode name> (1500) 1/4s 50/100bar tx(5s)". The mode name needs
        // DcToolContext's bundle.
        return String.format("%s (%s) %s/%ss %s/%sbar tx(%ss)",
            ledMode.toString(),
            String.valueOf(ledIntensity),
            String.valueOf(ledOnPeriod), String.valueOf(ledPeriod),
            String.valueOf(hpLowThreshold), String.valueOf(hpHighThreshold),
            String.valueOf(hpTxPeriod));
    }
}
