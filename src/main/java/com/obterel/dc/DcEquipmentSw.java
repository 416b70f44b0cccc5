/*
 * Wraps the application register from the equipment-type reply. Each getter tests one of bits 0 to
 * 9 and reports the feature present when that bit is set, the opposite polarity from most
 * DcEquipmentHw getters.
 */
package com.obterel.dc;

import org.jetbrains.annotations.NotNull;

public class DcEquipmentSw {

    private final long applicationRegister;

    @NotNull
    public static DcEquipmentSw decode(long register) {
        return new DcEquipmentSw(register);
    }

    private DcEquipmentSw(long register) {
        this.applicationRegister = register;
    }

    /**
     * Example: register 0x0A (bits 1 and 3) makes hasMixAnalyzer and hasMoonPhase true and the
     * rest false; register 0 reports no features.
     */
    public boolean hasStopwatch()      { return (applicationRegister & (1L << 0)) != 0L; }
    public boolean hasMixAnalyzer()    { return (applicationRegister & (1L << 1)) != 0L; }
    public boolean hasPitchRoll()      { return (applicationRegister & (1L << 2)) != 0L; }
    public boolean hasMoonPhase()      { return (applicationRegister & (1L << 3)) != 0L; }
    public boolean hasMagnetometer()   { return (applicationRegister & (1L << 4)) != 0L; }
    public boolean hasGpsNavigation()  { return (applicationRegister & (1L << 5)) != 0L; }
    public boolean hasLuxMeter()       { return (applicationRegister & (1L << 6)) != 0L; }
    public boolean hasGasBlender()     { return (applicationRegister & (1L << 7)) != 0L; }
    public boolean hasFitness()        { return (applicationRegister & (1L << 8)) != 0L; }
    public boolean hasAlarmClock()     { return (applicationRegister & (1L << 9)) != 0L; }

}
