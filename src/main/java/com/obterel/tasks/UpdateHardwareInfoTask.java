/*
 * Identifies what answers on the port. It first requests equipment info; failing that, it probes
 * for an active bootloader. Whichever answers is stored in the shared context and the task returns
 * true. didReboot decides whether the equipment request is tried once or up to MAX_RETRIES times
 * before the bootloader probe. Null comes back when neither query answers, when the connection
 * won't open, or on a stop request.
 */
package com.obterel.tasks;

import com.obterel.dc.DcBootloader;
import com.obterel.dc.DcConnection;
import com.obterel.dc.DcEquipmentBase;

import java.util.ResourceBundle;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Searches for a connected device (DC/TX) by requesting its equipment info.
 * If found, the corresponding hardware descriptor is stored in
 * the {@link DcToolContext context}, otherwise the first bootloader that responds is
 * retrieved and stored in the context.
 */
public class UpdateHardwareInfoTask extends DcTask<Boolean>
{
    private static final Logger               Log = LoggerFactory.getLogger(UpdateHardwareInfoTask.class);
    /**
     * Upper bound on equipment info requests; it only applies when didReboot is true.
     */
    private final static int                  MAX_RETRIES = 3;

    @Nullable
    private final String successMessage;
    /**
     * When true, the equipment query may be repeated; when false, it is tried once before falling
     * back to the bootloader probe.
     */
    private final boolean didReboot;

    public UpdateHardwareInfoTask(@Nullable final String successMessage, final boolean didReboot)
    {
        super(DcTask.Kind.READ);

        this.successMessage = successMessage;
        this.didReboot = didReboot;
    }

    /**
     * Single-attempt form: didReboot is false.
     */
    public UpdateHardwareInfoTask(@Nullable final String successMessage)
    {
        this(successMessage, false);
    }

    @Override
    protected Boolean call()
    {
        final DcToolContext          context = DcToolContext.getInstance();
        final ResourceBundle         bundle  = context.getLocalisedTextBundle();
        final String                 connectMessage = context.isConnectedToDiveComputer()
            ? "task_status_msg_connect_to_dc"
            : "task_status_msg_connect_to_tx";

        updateMessage(bundle.getString(connectMessage));
        updateProgress(-1L, -1L);

        if ( shouldStop() ) return null;

        final DcConnection connection = context.getDcConnection();

        if ( connection.open() )
        {
            try (connection)
            {
                if ( shouldStop() ) return null;

                // Example: with didReboot false there is one request and then the break; with
                // didReboot true there are up to 3 requests, returning on the first one that
                // yields info.
                for (int i = 0; i < MAX_RETRIES; ++i)
                {
                    final DcEquipmentBase equipmentInfo = connection.getEquipmentInfo("Device not responding (DC/TX) or DC isn't in PC Mode");

                    if (shouldStop()) return null;

                    if (equipmentInfo != null)
                    {
                        Log.info("Found {} connected on port {}", equipmentInfo.model.bootloader.isDiveComputer() ? "DC" : "TX", connection.getPortName());

                        context.setDcDescriptor(equipmentInfo);
                        updateMessage(successMessage);

                        return true;
                    }

                    if (!didReboot) break;
                }

                // Reached after every equipment request returned null; a responding bootloader
                // still counts as a found device and the task succeeds.
                final DcBootloader bootloader = connection.probeActiveBootloader();

                if (shouldStop()) return null;

                // we couldn't find a DC, but a bootloader responded
                if (bootloader != null)
                {
                    Log.info("Found {} connected on port {} with an active bootloader", bootloader.isDiveComputer() ? "DC" : "TX", connection.getPortName());

                    context.setDcBootloader(bootloader);
                    updateMessage(successMessage);

                    return true;
                }
            }

            // Logged after the connection has been closed, when neither query answered.
            Log.error("No device (DC/TX) found.");

            updateMessage(bundle.getString("task_status_msg_err_device_not_found"));

            return null;
        }

        // Same DC-or-TX key choice as the connect message above.
        final String errorMessage = context.isConnectedToDiveComputer()
            ? "task_status_msg_err_dc_not_connected"
            : "task_status_msg_err_tx_not_connected";

        updateMessage(bundle.getString(errorMessage));

        return null;
    }
}
