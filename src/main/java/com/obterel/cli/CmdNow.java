/*
 * Sets the connected device's clock by detecting the equipment, choosing the time-synchronisation
 * command that matches its kind, and waiting for the device's reply. Only an ACK reply prints
 * success; any other code is logged as an error, and a failed open or detection ends the command
 * early.
 */
package com.obterel.cli;

import com.obterel.dc.DcCommand;
import com.obterel.dc.DcEquipmentBase;
import com.obterel.dc.DcResult;
import com.obterel.dc.DcResultCode;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine.Command;
import picocli.CommandLine.ParentCommand;

@Command(name = "now", aliases = { "time", "datetime" }, description = "Sets the connected DC's date and time to now")
public class CmdNow implements Runnable {
    private static final Logger Log = LoggerFactory.getLogger(CmdNow.class);

    @ParentCommand
    private CliDriver parent;

    @Override
    public void run() {
        parent.setupVerbosity();

        var connection = parent.getConnection();
        Log.info("Executing command now on serial port {}", connection.getPortName());

        if (connection.open()) {
            try (connection) {
                System.out.println("Detecting dive equipment type...");
                DcEquipmentBase equipmentInfo = connection.getEquipmentInfo("Couldn't detect dive equipment type");
                if (equipmentInfo == null) {
                    System.out.println("Dive equipment detection has failed.");
                    return;
                }

                // Dive computers and other equipment take different command codes, chosen from the
                // bootloader of the detected model.
                @NotNull DcCommand cmd = equipmentInfo.model.bootloader.isDiveComputer()
                        ? DcCommand.DC_TIME_SYNCHRONIZATION : DcCommand.TX_TIME_SYNCHRONIZATION;

                DcResult result = connection.commands.syncDateTimeZone(cmd);
                // A null result ends the command with no message; for a non-null one the reply
                // code is checked only after waitForCompletion returns.
                if (result != null) {
                    result.waitForCompletion();
                    if (result.getCode() == DcResultCode.ACK) {
                        System.out.println("Date and time synchronisation successful.");
                    }
                    else Log.error("Command now failed");
                }
            }
        }
    }
}
