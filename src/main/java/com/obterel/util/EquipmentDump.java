/*
 * Reports a dive computer's model, firmware version with its language, and serial number, either
 * through an SLF4J logger at info level under a label or as three lines on standard output.
 */
package com.obterel.util;

import com.obterel.dc.DcEquipmentBase;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

public class EquipmentDump {
    public static void info(@NotNull Logger log, @NotNull DcEquipmentBase equipment) {
        info(log, "dive computer", equipment);
    }

    public static void info(@NotNull Logger log,
                            @NotNull String description, @NotNull DcEquipmentBase equipment)
    {
        // The guard skips building the varargs array when info logging is off.
        if (log.isInfoEnabled())
            log.info("{}: {}, firmware V{} ({}), serial #{}",
                    description, equipment.model, equipment.firmwareVersion, equipment.language, equipment.serialNumber);
    }

    public static void print(@NotNull DcEquipmentBase equipment) {
        System.out.printf("Model: %s\n", equipment.model);
        System.out.printf("Firmware version: %s (%s)\n", equipment.firmwareVersion, equipment.language);
        System.out.printf("Serial number: %s\n", equipment.serialNumber);
    }
}
