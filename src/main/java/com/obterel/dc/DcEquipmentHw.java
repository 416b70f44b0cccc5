/*
 * Wraps the hardware upgrade register from the equipment-type reply and answers presence queries
 * by testing single bits. Most getters report a part present when its bit is clear. Bits 5 and 13
 * are each read both ways, choosing between two alternative parts.
 */
package com.obterel.dc;

import org.jetbrains.annotations.NotNull;

public class DcEquipmentHw {

    private final long hwUpgradeRegister;

    @NotNull
    public static DcEquipmentHw decode(long register) {
        return new DcEquipmentHw(register);
    }

    private DcEquipmentHw(long register) {
        this.hwUpgradeRegister = register;
    }

    /**
     * Example: register 0x21 (bits 0 and 5 set) makes hasAccelerometer1 and hasHMC false,
     * hasLIS3MDL true, and every other clear-bit getter true.
     */
    public boolean hasAccelerometer1()    { return (hwUpgradeRegister & (1L << 0)) == 0L; }
    public boolean hasAccelerometer1Irq() { return (hwUpgradeRegister & (1L << 1)) == 0L; }
    public boolean hasAccelerometer2()    { return (hwUpgradeRegister & (1L << 2)) == 0L; }
    public boolean hasAccelerometer2Irq() { return (hwUpgradeRegister & (1L << 3)) == 0L; }
    public boolean hasMagnetometer()      { return (hwUpgradeRegister & (1L << 4)) == 0L; }
    public boolean hasHMC()               { return (hwUpgradeRegister & (1L << 5)) == 0L; }
    /**
     * Exact opposite of hasHMC on bit 5, so exactly one of the two is true.
     */
    public boolean hasLIS3MDL()           { return (hwUpgradeRegister & (1L << 5)) != 0L; }
    public boolean hasGyroscope()         { return (hwUpgradeRegister & (1L << 6)) == 0L; }
    public boolean hasBMG160()            { return (hwUpgradeRegister & (1L << 7)) == 0L; }
    public boolean hasBluetooth()         { return (hwUpgradeRegister & (1L << 8)) == 0L; }
    public boolean hasBTC_BLE()           { return (hwUpgradeRegister & (1L << 9)) == 0L; }
    public boolean hasGpsReceiver()       { return (hwUpgradeRegister & (1L << 10)) == 0L; }
    public boolean hasTLS()               { return (hwUpgradeRegister & (1L << 11)) == 0L; }
    public boolean hasWiFi()              { return (hwUpgradeRegister & (1L << 12)) == 0L; }
    public boolean hasMS5803_14()         { return (hwUpgradeRegister & (1L << 13)) == 0L; }
    /**
     * Exact opposite of hasMS5803_14 on bit 13, so exactly one of the two is true.
     */
    public boolean hasMS5803_30()         { return (hwUpgradeRegister & (1L << 13)) != 0L; }

}
