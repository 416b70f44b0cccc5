/*
 * Compares the connected dive equipment's firmware with the update list from the HTTP service and,
 * when a newer version exists, downloads it and streams it frame by frame to the device's
 * bootloader. The update list is fetched before the serial port is opened, so an unreachable
 * service ends the command without touching the device. The connection is held in a
 * try-with-resources block, so each early return inside it still closes the port. Any path that
 * neither returns early nor finishes the upload falls through to the final error log.
 */
package com.obterel.cli;

import com.obterel.DcToolAgent;
import com.obterel.dc.DcConnection;
import com.obterel.dc.DcEquipmentBase;
import com.obterel.dc.DcFirmware;
import com.obterel.dc.DcUploader;
import com.obterel.http.HttpServicesApi;
import com.obterel.http.RatioFwUpdates;
import com.obterel.http.RatioUpdates;
import com.obterel.util.EquipmentDump;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine.Command;
import picocli.CommandLine.ParentCommand;

@Command(name = "check", description = "Downloads, checks and updates the firmware of the connected DC when needed")
public class CmdCheckAndUpdate implements Runnable {
    private static final Logger Log = LoggerFactory.getLogger(CmdCheckAndUpdate.class);

    @ParentCommand
    private CliDriver parent;

    @Override
    public void run() {
        parent.setupVerbosity();

        final HttpServicesApi api = new HttpServicesApi(DcToolAgent.getUserAgentString());

        RatioUpdates updates = api.checkForUpdates();
        // A null response and a response with an empty firmware list are handled alike, since
        // either leaves nothing to match the device against.
        if (updates == null || updates.firmware.isEmpty()) {
            System.out.println("Couldn't get updates.");
            return;
        }

        final DcConnection connection = parent.getConnection();
        Log.info("Check for firmware update on serial port {}", connection.getPortName());

        if (connection.open()) {
            try (connection) {

                System.out.println("Detecting dive equipment type...");
                DcEquipmentBase equipmentInfo = connection.getEquipmentInfo("Couldn't detect dive equipment type");
                if (equipmentInfo == null) {
                    System.out.println("Dive equipment detection has failed.");
                    return;
                }

                RatioFwUpdates.Info fwUpdate = updates.firmware.getInfoFor(equipmentInfo);
                if (fwUpdate == null) {
                    System.out.println("No updates found for this dive equipment.");
                    return;
                }

                // An installed version equal to the offered one counts as current, so only a
                // strictly older firmware goes on to the download.
                if (equipmentInfo.firmwareVersion.compareTo(fwUpdate.version) >= 0) {
                    EquipmentDump.print(equipmentInfo);
                    System.out.println("This dive equipment is up to date.");
                    return;
                }

                System.out.println("This dive equipment needs an update. Downloading new firmware...");

                DcFirmware firmware = api.downloadFirmwareUpdate(fwUpdate);

                if (firmware == null) {
                    System.out.println("Couldn't download firmware.");
                    return;
                }

                // Reboots the device into the bootloader of its detected model; the same
                // bootloader is passed to startUpload below.
                DcUploader uploader = connection.rebootAndWaitBootloader(equipmentInfo.model.bootloader);
                if (uploader == null) {
                    System.out.println("Couldn't start firmware uploader.");
                    return;
                }

                System.out.println("Waiting for bootloader...");

                // Two attempts in total: a first Restart drops the count to 1 and retries, a
                // second drops it to 0, which ends the loop and reaches the error log.
                int remainingAttempts = 2;
                do {
                    // Each Continue here starts over from the first frame, so a retry after
                    // Restart resends the whole firmware rather than resuming where it stopped.
                    switch (uploader.startUpload(equipmentInfo.model.bootloader)) {
                    case Continue:
                        boolean success = false;
                        DcFirmware.Frame frame = firmware.getFirstFrame();
                        do {
                            // cursor up one line, so the progress overwrites the previous line
                            System.out.printf("\u001B[1AUploading firmware %d%%\n", frame.percentage());
                            switch (uploader.sendFrame(frame)) {
                            case Continue:
                                if (firmware.hasNextFrame(frame)) {
                                    frame = firmware.getNextFrame(frame);
                                } else {
                                    System.out.println("Firmware upload completed.\nPress EXIT on the dive computer to restart the equipment.");
                                    success = true;
                                    Log.info("Firmware upload OK");
                                    return;
                                }
                                break;
                            // Setting success only leaves the frame loop; the outer loop then
                            // calls startUpload again if attempts remain and waitForRestart was
                            // not interrupted.
                            case Restart:
                                success = true;
                                --remainingAttempts;
                                if (remainingAttempts > 0) {
                                    System.out.println("Retrying. Waiting for bootloader...");
                                    if (uploader.waitForRestart() == DcUploader.Action.Interrupt) {
                                        System.out.println("Command interrupted.");
                                        remainingAttempts = 0;
                                    }
                                }
                                break;
                            case Interrupt:
                                System.out.println("Command interrupted.");
                                success = true;
                                remainingAttempts = 0;
                                break;
                            case Abort:
                                System.out.println("Command aborted.");
                                success = true;
                                remainingAttempts = 0;
                                break;
                            }
                        } while (!success);
                        break;

                    case Restart:
                        --remainingAttempts;
                        break;

                    case Interrupt:
                        System.out.println("Command interrupted.");
                        remainingAttempts = 0;
                        break;

                    case Abort:
                        System.out.println("Command aborted.");
                        remainingAttempts = 0;
                        break;
                    }
                } while (remainingAttempts > 0);
            }
        }

        // Reached after exhausted attempts, an interrupt, an abort, or a port that failed to open,
        // but not after the early returns inside the try block.
        Log.error("Firmware upload failed. Please try again and use a different firmware version, eventually");
    }
}
