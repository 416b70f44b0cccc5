/*
 * Describes the bootloaders the program can flash: each constant holds a display name, an update
 * key, a signature to look for in a firmware image, a connection delay in milliseconds and a
 * command-set bit. The two masks group those bits so that isDiveComputer and isWirelessTx can
 * classify a constant with one bitwise AND. findSignature scans a firmware buffer for the
 * constant's signature.
 */
package com.obterel.dc;

/**
 * Bootloader signatures and firmware properties
 */
public enum DcBootloader {
    IX3M("Ratio® iX3M GPS", "firmware.ix3m.gps", new byte[]{}, 50, 0x01),
    IDIVE("Ratio® iDive", "firmware.idive2", new byte[]{}, 5, 0x02),
    IDIVE_HD("Ratio® iDiveColor", "", new byte[]{}, 5, 0x04),
    IX3M_PRO("", "", new byte[]{},50, 0x08),
    WPT("Ratio® Wireless Pressure Transmitter", "firmware.wpt", new byte[]{}, 5, 0x10),
    IX3M_2021("Ratio® iX3M 2021 GPS", "firmware.ix3m2021.gps", new byte[]{}, 50, 0x20),
    IX3M_2021_PRO("", "", new byte[]{}, 50, 0x20),
    IX3M_2("Ratio® iX3M 2 GPS", "firmware.ix3m2.gps", new byte[]{}, 50, 0x20),
    IX3M_2_PRO("", "", new byte[]{}, 50, 0x20);

    /**
     * Maximum length of all defined bootloader signatures
     */
    public static final int MAX_SIGNATURE_LENGTH = 5;

    /**
     * ORs the command-set bits of every constant except WPT. Several constants share bit 0x20, so
     * the test is really on the bit, not on which constant owns it.
     */
    public static final int COMMAND_SET_MASK_FOR_DC =
            IX3M.commandSetBit | IDIVE.commandSetBit | IDIVE_HD.commandSetBit | IX3M_PRO.commandSetBit |
                    IX3M_2021.commandSetBit|IX3M_2021_PRO.commandSetBit | IX3M_2.commandSetBit | IX3M_2_PRO.commandSetBit;
    /**
     * Holds only WPT's bit (0x10), which no dive computer constant uses, so isDiveComputer and
     * isWirelessTx never both return true for a constant.
     */
    public static final int COMMAND_SET_MASK_FOR_TX = WPT.commandSetBit;

    public final String commonName;
    /**
     * Update Key (if any)
     */
    public final String updateKey;
    /**
     * Bootloader signature searched for within firmware hex
     */
    private final byte[] signature;
    /**
     * Bootloader connection delay (in ms)
     */
    public final int delayMs;

    /**
     * A single bit per constant, tested against the two masks above; it is package-private, unlike
     * the other properties.
     */
    final int commandSetBit;


    DcBootloader(String commonName, String updateKey, byte[] signature, int delayMs, int commandSetBit) {
        this.commonName = commonName;
        this.updateKey = updateKey;
        this.signature = signature;
        this.delayMs = delayMs;
        this.commandSetBit = commandSetBit;
    }

    /**
     * True when this constant's bit is one of those ORed into COMMAND_SET_MASK_FOR_DC, e.g. IDIVE:
     * 0x02 & mask != 0.
     */
    public boolean isDiveComputer() {
        return (COMMAND_SET_MASK_FOR_DC & commandSetBit) != 0;
    }

    public boolean isWirelessTx() {
        return (COMMAND_SET_MASK_FOR_TX & commandSetBit) != 0;
    }


    /**
     * Naive byte search: index is the candidate start and match counts the bytes matched from
     * there; the loop ends with true once match reaches the signature length. Only the first len
     * bytes of data are considered as start positions.
     */
    public boolean findSignature(byte[] data, int len) {
        int index = 0, match = 0;

        do {
            if (data[index + match] == signature[match]) {
                match++;
            } else {
                // On a mismatch the start moves one byte right and the comparison restarts at the
                // signature's first byte.
                index++;
                // The last start position is len - signature.length; with len 10 and a 5-byte
                // signature, index 6 ends the search with false.
                if (index > len - signature.length) {
                    return false;
                }
                match = 0;
            }
        } while (match < signature.length);

        return true;
    }

}
