/*
 * Flashes firmware read from a local file onto the connected dive computer through its bootloader.
 * The file is loaded before the port is opened, so a bad path fails without touching the device.
 * Normally the device is identified first and rebooted into its model's bootloader; with
 * --skip-activation, detection is skipped and an already running bootloader is probed instead. The
 * frame upload then retries on Restart and ends at the error log unless the last frame is
 * accepted.
 */
package com.obterel.cli;

import com.obterel.dc.DcConnection;
import com.obterel.dc.DcEquipmentBase;
import com.obterel.dc.DcFirmware;
import com.obterel.dc.DcFirmwareLoader;
import com.obterel.dc.DcUploader;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.ParentCommand;

@Command(name = "fw", aliases = { "update" }, description = "Updates the firmware of the connected DC")
public class CmdUpdate implements Runnable {
    private static final Logger Log = LoggerFactory.getLogger(CmdUpdate.class);

    @ParentCommand
    private CliDriver parent;

    @Parameters(index = "0", paramLabel = "FILE_URL", description = "The path to the file which contains the new firmware.")
    private String path;

    // When set, no equipment info is read, so eq stays null and the bootloader is probed with
    // null.
    @Option(names = { "-s", "--skip-activation" }, description = "Skip the bootloader activation. Useful when the DC can run only the bootloader.")
    private boolean skipActivation = false;

    @Override
    public void run() {
        parent.setupVerbosity();

        DcFirmware firmware = DcFirmwareLoader.loadFromFile(new File(path));
        if (firmware == null) {
            System.out.println("Couldn't load firmware.");
            return;
        }

        DcConnection connection = parent.getConnection();
        Log.info("Upload firmware {} on serial port {}", path, connection.getPortName());

        if (connection.open()) {
            try (connection) {

                DcEquipmentBase eq = null;
                if (!skipActivation) {
                    System.out.println("Detecting dive computer type...");
                    eq = connection.getEquipmentInfo("Couldn't detect DC type");

                    if (eq == null) {
                        System.out.println("Dive computer detection has failed.");
                        return;
                    }
                }

                // eq is read only when skipActivation is false, which is exactly when the branch
                // above has ensured it is non-null.
                DcUploader uploader = (skipActivation ? connection.probeActiveBootloader(null)
                        : connection.rebootAndWaitBootloader(eq.model.bootloader));
                if (uploader == null) {
                    System.out.println("Couldn't start firmware uploader.");
                    return;
                }

                System.out.println("Waiting for bootloader...");

                // Two attempts: each Restart, whether reported by startUpload or during the frame
                // loop, lowers the count, so a second Restart ends the loop.
                int remainingAttempts = 2;
                do {
                    // Null is passed here in both modes, so startUpload never receives the
                    // detected model's bootloader.
                    switch (uploader.startUpload(null)) {
                    case Continue:
                        boolean success = false;
                        DcFirmware.Frame frame = firmware.getFirstFrame();
                        do {
                            // cursor up one line, so the progress overwrites the previous line
                            System.out.printf("\u001B[1AUploading firmware %d%%\n", frame.percentage());
                            switch (uploader.sendFrame(frame)) {
                            // Each accepted frame moves on to the next; after the last one the
                            // method returns, skipping the final error log.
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
                            // success only ends the frame loop; while attempts remain, the outer
                            // loop restarts the upload from the first frame.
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

        // Reached when the port fails to open or the attempts end by exhaustion, interrupt or
        // abort; the early returns inside the try skip it.
        Log.error("Firmware upload failed. Please try again and use a different firmware version, eventually");
    }
}
