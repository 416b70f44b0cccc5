/*
 * Opens the serial connection, reads the equipment identification and prints it through
 * EquipmentDump; nothing is printed when the port fails to open or detection returns null.
 */
package com.obterel.cli;

import com.obterel.dc.DcConnection;
import com.obterel.dc.DcEquipmentBase;
import com.obterel.util.EquipmentDump;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine.Command;
import picocli.CommandLine.ParentCommand;

@Command(name = "id", aliases = { "identify", "info" }, description = "Prints identification data of the connected DC")
public class CmdInfo implements Runnable {
    private static final Logger Log = LoggerFactory.getLogger(CmdInfo.class);

    @ParentCommand
    private CliDriver parent;

    @Override
    public void run() {
        parent.setupVerbosity();

        DcConnection connection = parent.getConnection();
        Log.info("Executing command info on serial port {}", connection.getPortName());

        if (connection.open()) {
            // Try-with-resources closes the port whether or not detection succeeds.
            try (connection) {
                DcEquipmentBase equipmentInfo = connection.getEquipmentInfo("Command info failed");
                if (equipmentInfo != null) {
                    EquipmentDump.print(equipmentInfo);
                }
            }
        }
    }
}
