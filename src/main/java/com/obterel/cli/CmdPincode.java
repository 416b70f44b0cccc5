/*
 * Groups two picocli subcommands that change pincode state on a connected dive computer: enabling
 * a pincode at a given index and resetting the retry counter. Each subcommand opens its own
 * connection, detects the equipment and refuses anything whose bootloader is not a dive computer
 * before sending its command. The method's return value becomes the process exit code, 0 only
 * after an ACK reply and 1 on every other outcome.
 */
package com.obterel.cli;

import com.obterel.dc.DcBootloader;
import com.obterel.dc.DcConnection;
import com.obterel.dc.DcEquipmentBase;
import com.obterel.dc.DcModel;
import com.obterel.dc.DcResult;
import com.obterel.dc.DcResultCode;

import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine.Command;
import picocli.CommandLine.Model;
import picocli.CommandLine.ParameterException;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.ParentCommand;
import picocli.CommandLine.Spec;

@Command(name = "pincode", description = "Manipulates the connected DC's pincodes", synopsisSubcommandLabel = "COMMAND")
public class CmdPincode implements Callable<Integer> {
    private static final Logger Log = LoggerFactory.getLogger(CmdPincode.class);

    /**
     * Injected by picocli so call() can build a ParameterException tied to this command's usage
     * help.
     */
    @Spec
    private Model.CommandSpec spec;

    @ParentCommand
    private CliDriver parent;

    /**
     * Throwing rather than returning lets picocli report the missing subcommand as a usage error,
     * as it does for other invalid input.
     */
    @Override
    public Integer call() {
        // This executes if the commands omits the sub-command (it is mandatory)
        throw new ParameterException(spec.commandLine(), "Missing required subcommand");
    }

    @Command(name = "enable", description = "Enables a pincode of the connected device")
    public int enable(@Parameters(index = "0", paramLabel = "<index>", description = "The index of the pincode to enable") int pincodeIdx,
                      @Parameters(index = "1", paramLabel = "<pincode>", description = "The pincode digits") String pincodeDigits) {

        // Arguments are checked before the port is opened, so invalid input never reaches the
        // device; for example 0 or 11 is rejected here.
        if (pincodeIdx < 1 || pincodeIdx > 10) {
            System.err.println("The index must be in range 1..10.");
            return 1;
        }

        // Anchored at both ends, so "12a4" or an empty string fails while "0042" passes; the
        // leading zeros are later dropped by Long.parseLong.
        Pattern digitsRegExPattern = Pattern.compile("^\\d+$"); // at least 1 digits
        if (!digitsRegExPattern.asMatchPredicate().test(pincodeDigits)) {
            System.err.println("The pincode must contain only decimal digits.");
            return 1;
        }

        parent.setupVerbosity();

        DcConnection connection = parent.getConnection();
        Log.info("Executing command `pincode enable` on serial port {}", connection.getPortName());

        if (connection.open()) {
            try (connection) {
                System.out.println("Detecting dive equipment type...");
                DcEquipmentBase equipmentInfo = connection.getEquipmentInfo("Couldn't detect dive equipment type");
                if (equipmentInfo == null) {
                    System.err.println("Dive equipment detection has failed.");
                    return 1;
                }

                if (!equipmentInfo.model.bootloader.isDiveComputer()) {
                    System.err.println("Not a dive computer. This command supports only dive computers.");
                    return 1;
                }

                // The target model is the one sharing the device's bootloader whose pincodeIndex
                // equals the requested index.
                DcModel targetModel = findModelByPincodeIndex(equipmentInfo.model.bootloader, pincodeIdx);
                if (targetModel == null) {
                    System.err.println("This dive computer doesn't support this pincode index.");
                    return 1;
                }

                // The digits are parsed as a long, so a string beyond Long.MAX_VALUE throws
                // NumberFormatException here rather than returning 1.
                DcResult result = connection.commands.enablePincode(equipmentInfo.model, targetModel, pincodeIdx, Long.parseLong(pincodeDigits));
                if (result == null) return 1;
                result.waitForCompletion();
                if (result.getCode() == DcResultCode.ACK) {
                    System.out.println("Pincode successfully enabled.");
                    return 0;
                }
                else {
                    Log.error("Command `pincode enable` failed");
                    return 1;
                }
            }
        }

        return 1;
    }

    @Command(name = "reset", description = "Resets the pincode retry counter of the connected device")
    public int reset() {
        parent.setupVerbosity();

        DcConnection connection = parent.getConnection();
        Log.info("Executing command `pincode reset` on serial port {}", connection.getPortName());

        if (connection.open()) {
            try (connection) {
                System.out.println("Detecting dive equipment type...");
                DcEquipmentBase equipmentInfo = connection.getEquipmentInfo("Couldn't detect dive equipment type");
                if (equipmentInfo == null) {
                    System.err.println("Dive equipment detection has failed.");
                    return 1;
                }

                if (!equipmentInfo.model.bootloader.isDiveComputer()) {
                    System.err.println("Not a dive computer. This command supports only dive computers.");
                    return 1;
                }

                // Unlike enable, a null result does not return at once but falls through to the
                // final return of 1.
                DcResult result = connection.commands.resetPincodes();
                if (result != null) {
                    result.waitForCompletion();
                    if (result.getCode() == DcResultCode.ACK) {
                        System.out.println("Pincodes successfully reset.");
                        return 0;
                    }
                    else {
                        Log.error("Command `pincode reset` failed");
                    }
                }
            }
        }

        // Every path but the acknowledged reset ends here with 1.
        return 1;
    }

    /**
     * Linear scan over DcModel.values(), returning the first match in declaration order; null
     * means no model with this bootloader uses that index.
     */
    @Nullable
    private DcModel findModelByPincodeIndex(DcBootloader bootloader, int pincodeIdx) {
        for (DcModel m : DcModel.values()) {
            if (m.bootloader == bootloader && m.pincodeIndex == pincodeIdx) {
                return m;
            }
        }
        return null;
    }
}
