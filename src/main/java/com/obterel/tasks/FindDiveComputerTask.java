/*
 * Searches every listed serial port for a dive computer or transmitter and, on the first match,
 * records it in the shared tool context for the other tasks. Each port that opens is asked for its
 * equipment info first; only when that yields nothing is it probed for an active bootloader, and a
 * port with neither is logged and skipped. The first hit stores the connection together with
 * either the descriptor or the bootloader and returns true. A stop request returns null, and so
 * does finding no device, which also sets an error message.
 */
package com.obterel.tasks;

import com.obterel.dc.DcBootloader;
import com.obterel.dc.DcConnection;
import com.obterel.dc.DcConnectionFactory;
import com.obterel.dc.DcEquipmentBase;

import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans the available serial ports for a dive computer and initializes the application context
 * with the discovered equipment descriptor and port connection.
 *
 * @see DcToolContext
 */
public class FindDiveComputerTask extends DcTask<Boolean> {

    private static final Logger Log = LoggerFactory.getLogger(FindDiveComputerTask.class);

    public FindDiveComputerTask() {
        super(Kind.READ);
    }

    @Override
    protected Boolean call() {

        DcToolContext context = DcToolContext.getInstance();
        ResourceBundle bundle = context.getLocalisedTextBundle();
        updateMessage(bundle.getString("task_status_msg_looking_for_device"));
        updateProgress(-1, -1);
        if (shouldStop()) {
            return null;
        }

        // An empty array skips the loop and ends in the not-found message.
        DcConnection[] ports = DcConnectionFactory.listDcConnections();
        Log.debug("{} ports found.", ports.length);

        for (DcConnection conn : ports) {
            if (shouldStop()) {
                return null;
            }

            // Ports that fail to open are passed over without a log entry.
            if (conn.open()) {
                // The connection is closed here even on success, so the stored connection is left
                // closed; the other tasks open it again before they use it.
                try (conn) {
                    if (shouldStop()) {
                        return null;
                    }

                    DcEquipmentBase equipment = conn.getEquipmentInfo(
                            "Not a device (DC/TX) or DC isn't in PC Mode");
                    if (shouldStop()) {
                        return null;
                    }
                    if (equipment != null) {
                        Log.info("Found {} connected on port {}",
                                equipment.model.bootloader.isDiveComputer() ? "DC" : "TX",
                                conn.getPortName());
                        context.setDcConnection(conn);
                        context.setDcDescriptor(equipment);
                        return true;
                    }

                    // no equipment info: the device may be running its bootloader
                    DcBootloader bootloader = conn.probeActiveBootloader();
                    if (shouldStop()) {
                        return null;
                    }
                    if (bootloader != null) {
                        Log.info("Found {} connected on port {} with an active bootloader",
                                bootloader.isDiveComputer() ? "DC" : "TX",
                                conn.getPortName());
                        context.setDcConnection(conn);
                        context.setDcBootloader(bootloader);
                        return true;
                    }

                    Log.error("Not a DC/TX, port {} discarded", conn.getPortName());
                }
            }
        }

        Log.error("No device (DC/TX) found.");
        updateMessage(bundle.getString("task_status_msg_err_device_not_found"));
        return null;
    }
}
