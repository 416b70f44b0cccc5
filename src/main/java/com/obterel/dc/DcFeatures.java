/*
 * Turns a device's bootloader or full equipment identity into a fixed set of capability flags.
 * Three shared constants cover the null and bootloader-only cases, with every command flag false.
 * Only the equipment-based constructor sets supportsCmdProtocol and runs the private predicates,
 * which compare the firmware version against minimum versions per bootloader. getFromBootloader
 * returns one of the shared constants, while getFromEquipment builds a new instance on each call.
 */
package com.obterel.dc;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DcFeatures {

    @NotNull public final static DcFeatures NONE = new DcFeatures();
    @NotNull public final static DcFeatures DIVE_COMPUTER = new DcFeatures(DcBootloader.IDIVE);
    @NotNull public final static DcFeatures WIRELESS_TX = new DcFeatures(DcBootloader.WPT);

    /**
     * Minimum versions checked with DcVersion.compareTo at or above zero. The R1 thresholds apply
     * to IX3M and IX3M_PRO (and IDIVE for sync time). The R2 thresholds apply to IDIVE_HD and the
     * IX3M_2 and IX3M_2021 families.
     */
    private final static DcVersion WPTR2_MIN_VERSION = new DcVersion(1, 0, 3);

    private final static DcVersion OWNER_R1_MIN_VERSION = new DcVersion(4, 0, 63);
    private final static DcVersion OWNER_R2_MIN_VERSION = new DcVersion(4, 1, 17);

    private final static DcVersion TXCALIB_R1_MIN_VERSION = new DcVersion(4, 0, 69);
    private final static DcVersion TXCALIB_R2_MIN_VERSION = new DcVersion(4, 1, 21);

    private final static DcVersion SYNCTIME_R1_MIN_VERSION = new DcVersion(4, 0, 69);
    private final static DcVersion SYNCTIME_R2_MIN_VERSION = new DcVersion(4, 1, 21);

    /**
     * True only for a WPT bootloader with firmware at or above 1.0.3; any other bootloader is
     * false regardless of version.
     */
    private static boolean wptR2Predicate(@NotNull DcEquipmentBase equipment) {
        return equipment.model.bootloader == DcBootloader.WPT
            && equipment.firmwareVersion.compareTo(WPTR2_MIN_VERSION) >= 0;
    }

    /**
     * An IX3M needs at least 4.0.63, while IDIVE_HD and the IX3M_2 and IX3M_2021 variants need at
     * least 4.1.17. Plain IDIVE and any unlisted bootloader are always false.
     */
    private static boolean ownerPredicate(@NotNull DcEquipmentBase equipment) {
        switch (equipment.model.bootloader) {
            case IDIVE_HD:
                return equipment.firmwareVersion.compareTo(OWNER_R2_MIN_VERSION) >= 0;
            case IX3M:
            case IX3M_PRO:
                return equipment.firmwareVersion.compareTo(OWNER_R1_MIN_VERSION) >= 0;
            case IX3M_2:
            case IX3M_2_PRO:
            case IX3M_2021:
            case IX3M_2021_PRO:
                return equipment.firmwareVersion.compareTo(OWNER_R2_MIN_VERSION) >= 0;
            default:
                return false;
        }
    }

    /**
     * Same shape as ownerPredicate, with thresholds 4.0.69 and 4.1.21.
     */
    private static boolean txCalibPredicate(@NotNull DcEquipmentBase equipment) {
        switch (equipment.model.bootloader) {
            case IDIVE_HD:
                return equipment.firmwareVersion.compareTo(TXCALIB_R2_MIN_VERSION) >= 0;
            case IX3M:
            case IX3M_PRO:
                return equipment.firmwareVersion.compareTo(TXCALIB_R1_MIN_VERSION) >= 0;
            case IX3M_2:
            case IX3M_2_PRO:
            case IX3M_2021:
            case IX3M_2021_PRO:
                return equipment.firmwareVersion.compareTo(TXCALIB_R2_MIN_VERSION) >= 0;
            default:
                return false;
        }
    }

    /**
     * Unlike the other two predicates, IDIVE is included and takes the R1 threshold with IX3M;
     * IDIVE_HD and the IX3M_2 and IX3M_2021 variants share the R2 threshold.
     */
    private static boolean syncTimePredicate(@NotNull DcEquipmentBase equipment) {
        switch (equipment.model.bootloader) {
            case IDIVE:
            case IX3M:
            case IX3M_PRO:
                return equipment.firmwareVersion.compareTo(SYNCTIME_R1_MIN_VERSION) >= 0;
            case IDIVE_HD:
                return equipment.firmwareVersion.compareTo(SYNCTIME_R2_MIN_VERSION) >= 0;
            case IX3M_2:
            case IX3M_2_PRO:
            case IX3M_2021:
            case IX3M_2021_PRO:
                return equipment.firmwareVersion.compareTo(SYNCTIME_R2_MIN_VERSION) >= 0;
            default:
                return false;
        }
    }

    /**
     * A null bootloader, or one that is neither a dive computer nor a wireless transmitter, maps
     * to NONE.
     */
    @NotNull
    public static DcFeatures getFromBootloader(@Nullable DcBootloader bootloader) {
        return (bootloader == null)
            ? NONE
            : bootloader.isDiveComputer()
            ? DIVE_COMPUTER
            : bootloader.isWirelessTx()
            ? WIRELESS_TX
            : NONE;
    }

    @NotNull
    public static DcFeatures getFromEquipment(@Nullable DcEquipmentBase equipment) {
        // A null equipment maps to NONE; otherwise a fresh instance is evaluated from the model
        // and firmware version.
        return (equipment == null)
            ? NONE
            : new DcFeatures(equipment);
    }

    public final boolean isDiveComputer;
    public final boolean isWirelessTx;
    public final boolean supportsCmdProtocol;
    public final boolean supportsSetOwnerNameCmd;
    public final boolean supportsTxCalibrationCmd;
    public final boolean supportsWptLedOptions;
    public final boolean supportsWptRadioOptions;
    public final boolean requiresSyncTimeCmdAfterUpdate;

    private DcFeatures() {

        this.isDiveComputer = false;
        this.isWirelessTx = false;

        this.supportsCmdProtocol = false;

        this.supportsSetOwnerNameCmd = false;
        this.supportsTxCalibrationCmd = false;

        this.supportsWptLedOptions = false;
        this.supportsWptRadioOptions = false;

        this.requiresSyncTimeCmdAfterUpdate = false;

    }

    /**
     * Only the device-type flags come from the bootloader; every command flag stays false because
     * no firmware version is available here.
     */
    private DcFeatures(@NotNull DcBootloader bootloader) {

        this.isDiveComputer = bootloader.isDiveComputer();
        this.isWirelessTx = bootloader.isWirelessTx();

        this.supportsCmdProtocol = false;

        this.supportsSetOwnerNameCmd = false;
        this.supportsTxCalibrationCmd = false;

        this.supportsWptLedOptions = false;
        this.supportsWptRadioOptions = false;

        this.requiresSyncTimeCmdAfterUpdate = false;

    }

    /**
     * supportsCmdProtocol is always true on this path, and the LED and radio flags share
     * wptR2Predicate, so they are always equal.
     */
    private DcFeatures(@NotNull DcEquipmentBase equipment) {

        this.isDiveComputer = equipment.model.bootloader.isDiveComputer();
        this.isWirelessTx = equipment.model.bootloader.isWirelessTx();

        this.supportsCmdProtocol = true;

        this.supportsSetOwnerNameCmd = ownerPredicate(equipment);
        this.supportsTxCalibrationCmd = txCalibPredicate(equipment);

        this.supportsWptLedOptions = wptR2Predicate(equipment);
        this.supportsWptRadioOptions = wptR2Predicate(equipment);

        this.requiresSyncTimeCmdAfterUpdate = syncTimePredicate(equipment);

    }

}
