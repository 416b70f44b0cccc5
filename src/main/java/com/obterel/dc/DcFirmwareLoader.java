/*
 * Loads a firmware image from a file: it opens the file, lets DcFirmware parse the hex text and
 * check the frame sizes, and returns the parsed firmware. It returns null when opening, reading or
 * validation fails. Once the file is open, the stream is closed on every path.
 */
package com.obterel.dc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcFirmwareLoader {
    private static final Logger Log = LoggerFactory.getLogger(DcFirmwareLoader.class);

    /**
     * Failures come back as null rather than as exceptions, so callers must check the result. No
     * MD5 digest is passed, so no integrity check is done.
     */
    public static DcFirmware loadFromFile(File file) {
        try {
            final InputStream input = new FileInputStream(file);
            Log.debug("File {} successfully opened, start reading data", file.getPath());
            try {
                final DcFirmware firmware = new DcFirmware();
                if (firmware.read(input)) {
                    Log.info("Firmware loaded successfully");
                    return firmware;
                } else {
                    Log.error("Error while loading firmware");
                    return null;
                }
            } catch (IOException e) {
                Log.error("I/O error while reading file {}: {}", file.getPath(), e.getMessage());
            } finally {
                // A failure to close is only logged and does not change the result already chosen.
                try {
                    input.close();
                } catch (IOException e) {
                    Log.warn("Unexpected error while closing file {}: {}", file.getPath(), e.getMessage());
                }
            }
        } catch (IOException e) {
            Log.error("Couldn't open file {}: {}", file.getPath(), e.getMessage());
        }
        return null;
    }
}
