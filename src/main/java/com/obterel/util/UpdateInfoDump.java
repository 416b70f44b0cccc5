/*
 * Reports an available firmware update's bootloader, version and language, either through an SLF4J
 * logger at info level, with the label defaulting to "available firmware", or as one line on
 * standard output.
 */
package com.obterel.util;

import com.obterel.http.RatioFwUpdates;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

@SuppressWarnings("unused")
public class UpdateInfoDump {
    public static void info(@NotNull Logger log,
                            @NotNull RatioFwUpdates.Info info)
    {
        info(log, "available firmware", info);
    }

    public static void info(@NotNull Logger log,
                            @NotNull String description, @NotNull RatioFwUpdates.Info info)
    {
        // The guard skips building the varargs array when info logging is off.
        if (log.isInfoEnabled())
            log.info("{}: {}, firmware V{} ({})",
                    description, info.bootloader, info.version, info.language);
    }

    public static void print(@NotNull RatioFwUpdates.Info info) {
        System.out.printf("Available firmware for %s: version %s (%s)\n",
                info.bootloader, info.version, info.language);
    }

}
