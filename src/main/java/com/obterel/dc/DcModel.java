package com.obterel.dc;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * List of hardware computers supported by the Ratio protocol.
 *
 */
public enum DcModel {
    IX3M_GPS_PRO(0x21, "Ratio® iX3M GPS PRO", DcBootloader.IX3M, 7),
    IX3M_GPS_EASY(0x22, "Ratio® iX3M GPS EASY", DcBootloader.IX3M, 3),
    IX3M_GPS_DEEP(0x23, "Ratio® iX3M GPS DEEP", DcBootloader.IX3M, 4),
    IX3M_GPS_TECH(0x24, "Ratio® iX3M GPS TECH+", DcBootloader.IX3M, 5),
    IX3M_GPS_REB(0x25, "Ratio® iX3M GPS REB", DcBootloader.IX3M, 6),
    IX3M_GPS_FANCY(0x26, "Ratio® iX3M GPS FANCY", DcBootloader.IX3M, 2),
    IX3M_PRO_FANCY(0x31, "Ratio® iX3M Pro FANCY", DcBootloader.IX3M_PRO, 2),
    IX3M_PRO_EASY(0x32, "Ratio® iX3M Pro EASY", DcBootloader.IX3M_PRO, 3),
    IX3M_PRO_PRO(0x33, "Ratio® iX3M Pro PRO", DcBootloader.IX3M_PRO, 4),
    IX3M_PRO_DEEP(0x34, "Ratio® iX3M Pro DEEP", DcBootloader.IX3M_PRO, 5),
    IX3M_PRO_TECH(0x35, "Ratio® iX3M Pro TECH+", DcBootloader.IX3M_PRO, 7),
    IX3M_PRO_REB(0x36, "Ratio® iX3M Pro REB", DcBootloader.IX3M_PRO, 9),
    IDIVE_FREE(0x40, "Ratio® iDive FREE", DcBootloader.IDIVE, 1),
    IDIVE_FANCY(0x41, "Ratio® iDive FANCY", DcBootloader.IDIVE, 2),
    IDIVE_EASY(0x42, "Ratio® iDive EASY", DcBootloader.IDIVE, 3),
    IDIVE_PRO(0x43, "Ratio® iDive PRO", DcBootloader.IDIVE, 4),
    IDIVE_DEEP(0x44, "Ratio® iDive DEEP", DcBootloader.IDIVE, 5),
    IDIVE_TECH(0x45, "Ratio® iDive TECH+", DcBootloader.IDIVE, 7),
    IDIVE_REB(0x46, "Ratio® iDive REB", DcBootloader.IDIVE, 9),
    IDIVEHD_FREE(0x50, "Ratio® iDiveColor FREE", DcBootloader.IDIVE_HD, 1),
    IDIVEHD_FANCY(0x51, "Ratio® iDiveColor FANCY", DcBootloader.IDIVE_HD, 2),
    IDIVEHD_EASY(0x52, "Ratio® iDiveColor EASY", DcBootloader.IDIVE_HD, 3),
    IDIVEHD_PRO(0x53, "Ratio® iDiveColor PRO", DcBootloader.IDIVE_HD, 4),
    IDIVEHD_DEEP(0x54, "Ratio® iDiveColor DEEP", DcBootloader.IDIVE_HD, 5),
    IDIVEHD_TECH(0x55, "Ratio® iDiveColor TECH+", DcBootloader.IDIVE_HD, 7),
    IDIVEHD_REB(0x56, "Ratio® iDiveColor REB", DcBootloader.IDIVE_HD, 9),
    IX3M_2021_GPS_FANCY(0x60, "Ratio® iX3M 2021 GPS FANCY", DcBootloader.IX3M_2021, 2),
    IX3M_2021_GPS_EASY(0x61, "Ratio® iX3M 2021 GPS EASY", DcBootloader.IX3M_2021, 3),
    IX3M_2021_GPS_PRO(0x62, "Ratio® iX3M 2021 GPS PRO", DcBootloader.IX3M_2021, 7),
    IX3M_2021_GPS_DEEP(0x63, "Ratio® iX3M 2021 GPS DEEP", DcBootloader.IX3M_2021, 4),
    IX3M_2021_GPS_TECH(0x64, "Ratio® iX3M 2021 GPS TECH+", DcBootloader.IX3M_2021, 5),
    IX3M_2021_GPS_REB(0x65, "Ratio® iX3M 2021 GPS REB", DcBootloader.IX3M_2021, 6),
    IX3M_2021_PRO_FANCY(0x70, "Ratio® iX3M 2021 PRO FANCY", DcBootloader.IX3M_2021_PRO, 2),
    IX3M_2021_PRO_EASY(0x71, "Ratio® iX3M 2021 PRO EASY", DcBootloader.IX3M_2021_PRO, 3),
    IX3M_2021_PRO_PRO(0x72, "Ratio® iX3M 2021 PRO PRO", DcBootloader.IX3M_2021_PRO, 4),
    IX3M_2021_PRO_DEEP(0x73, "Ratio® iX3M 2021 PRO DEEP", DcBootloader.IX3M_2021_PRO, 5),
    IX3M_2021_PRO_TECH(0x74, "Ratio® iX3M 2021 PRO TECH+", DcBootloader.IX3M_2021_PRO, 7),
    IX3M_2021_PRO_REB(0x75, "Ratio® iX3M 2021 PRO REB", DcBootloader.IX3M_2021_PRO, 9),
    IX3M_2_GPS_FANCY(0x90, "Ratio® iX3M 2 GPS GAUGE", DcBootloader.IX3M_2, 2),
    IX3M_2_GPS_EASY(0x91, "Ratio® iX3M 2 GPS EASY", DcBootloader.IX3M_2, 3),
    IX3M_2_GPS_PRO(0x92, "Ratio® iX3M 2 GPS PRO", DcBootloader.IX3M_2, 7),
    IX3M_2_GPS_DEEP(0x93, "Ratio® iX3M 2 GPS DEEP", DcBootloader.IX3M_2, 4),
    IX3M_2_GPS_TECH(0x94, "Ratio® iX3M 2 GPS TECH+", DcBootloader.IX3M_2, 5),
    IX3M_2_GPS_REB(0x95, "Ratio® iX3M 2 GPS REB", DcBootloader.IX3M_2, 6),
    /**
     * Ids here are hex 0x100 to 0x105, which continue past 0x95 and do not fall in a 0xA0 range.
     */
    IX3M_2_PRO_FANCY(0x100, "Ratio® iX3M 2 GAUGE", DcBootloader.IX3M_2_PRO, 2),
    IX3M_2_PRO_EASY(0x101, "Ratio® iX3M 2 EASY", DcBootloader.IX3M_2_PRO, 3),
    IX3M_2_PRO_PRO(0x102, "Ratio® iX3M 2 PRO", DcBootloader.IX3M_2_PRO, 4),
    IX3M_2_PRO_DEEP(0x103, "Ratio® iX3M 2 DEEP", DcBootloader.IX3M_2_PRO, 5),
    IX3M_2_PRO_TECH(0x104, "Ratio® iX3M 2 TECH+", DcBootloader.IX3M_2_PRO, 7),
    IX3M_2_PRO_REB(0x105, "Ratio® iX3M 2 REB", DcBootloader.IX3M_2_PRO, 9),
    SEAC_JACK(0x1000, "Seac® Jack", null, 1),
    SEAC_GURU(0x1002, "Seac® Guru", null, 3),
    WPT_V1(0x2010, "Ratio® Wireless TX", DcBootloader.WPT, 0),
    SEAC_WPT_V1(0x2020, "Seac® Wireless TX", DcBootloader.WPT, 0);

    /**
     * Reverse mapping.
     */
    private final static HashMap<Integer, DcModel> map;

    /**
     * Model identifier, to be passed to the used data protocol.
     */
    public final int id;
    /**
     * Nice, human-understandable model name.
     */
    @NotNull
    public final String commonName;
    /**
     * Null for models that cannot be updated, as canUpdate reports.
     */
    @Nullable
    public final DcBootloader bootloader;

    /**
     * Index for the pincode table on the device.
     */
    public final int pincodeIndex;

    static {
        map = new HashMap<>();
        for(DcModel model: values()) {
            map.put(model.id, model);
        }
    }

    /**
     * Parse the given model identifier.
     * @param id The model id to parse.
     * @return The model or null if not found.
     */
    @Nullable
    public static DcModel parse(final int id) {
        return map.get(id);
    }

    /**
     * Parse the given model identifier or throw an exception if it's invalid.
     * @param id The model id to parse.
     * @return The model or an exception will be thrown.
     */
    @NotNull
    public static DcModel parseOrFail(final int id) {
        final @Nullable DcModel result = DcModel.parse(id);
        if (result != null) {
            return result;
        }
        throw new DcModelException("Invalid equipment model ID = " + id);
    }

    /**
     * Parse the given model identifier or throw an exception if it's invalid.
     * @param txId The wireless TX model id to parse.
     * @return The model or an exception will be thrown.
     */
    @NotNull
    public static DcModel parseTxOrFail(final int txId) {
        // Wireless TX ids are offset by 0x2000 in this table, so txId 0x10 maps to WPT_V1
        // (0x2010).
        return parseOrFail(txId + 0x2000);
    }

    DcModel(final int id, @NotNull final String commonName, final DcBootloader bootloader, final int pincodeIndex) {
        this.id = id;
        this.commonName = commonName;
        this.bootloader = bootloader;
        this.pincodeIndex = pincodeIndex;
    }

    @Override
    public String toString() {
        return commonName;
    }

    /**
     * Check if this model can do updates or not.
     */
    public boolean canUpdate() {
        return bootloader != null;
    }
}
