/*
 * Parses the command line with picocli and either dispatches to one of the listed subcommands or,
 * when none is given, opens the JavaFX tool window. Subcommands reach back through their parent
 * reference to apply the -v count to logging and to get a serial connection, using the -p port
 * when one is set.
 */
package com.obterel.cli;

import com.obterel.dc.DcConnection;
import com.obterel.dc.DcConnectionFactory;
import com.obterel.gui.DcToolApplication;

import java.util.concurrent.Callable;

import javafx.application.Application;

import net.dalvavex.lib.util.LogbackConfigurator;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.HelpCommand;
import picocli.CommandLine.Option;

@Command(name = "ratio-toolbox",
        version = "ratio-toolbox 1.8.7",
        description = {
                "Dive computer (DC) toolkit for production and maintenance tasks.",
                "Important: before using this tool, please put the DC in PC mode and connect it to any USB port."},
        parameterListHeading = "%nParameters:%n",
        optionListHeading = "%nOptions:%n",
        commandListHeading = "%nCommands:%n",
        footer = "%nCopyright © 2019 Acme Dive Instruments. All Rights Reserved.",
        mixinStandardHelpOptions = true,
        subcommands = {HelpCommand.class, CmdInfo.class, CmdUpdate.class, CmdNow.class, CmdCheckAndUpdate.class, CmdPincode.class})
public class CliDriver implements Callable<Integer> {

    @Option(names = { "-p", "--port" }, paramLabel = "SERIAL_PORT",
            description = {"The serial port connected to the DC.", "If missing, the first ready port will be used."})
    public String port;

    // Picocli adds one element per -v occurrence, so `-vv` gives a length of 2; with no -v the
    // array stays null, which setupVerbosity maps to level 0.
    @Option(names = { "-v" }, description = {"Specify multiple -v options to increase verbosity.", "Examples: `-v -v` or `-vv`."})
    public boolean[] verbosity;

    public static void main(String[] args) {
        System.exit(new CommandLine(new CliDriver()).execute(args));
    }

    // Runs only when no subcommand is given; Application.launch blocks until the window closes,
    // and the 0 returned afterwards becomes the process exit code.
    @Override
    public Integer call() throws Exception {

        Application.launch(DcToolApplication.class);

        return 0;
    }

    void setupVerbosity() {
        LogbackConfigurator.configureLevel(verbosity != null ? verbosity.length : 0);
    }

    // An empty -p value counts as absent, so `-p ""` also falls back to the factory's choice of
    // connection.
    DcConnection getConnection() {
        return (port != null && !port.isEmpty() ? new DcConnection(port) : DcConnectionFactory.getDcConnection());
    }
}
