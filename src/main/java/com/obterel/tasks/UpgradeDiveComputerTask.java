/*
 * Upgrades the dive computer to a target model. It sends an upgrade request to the web services,
 * writes the returned PIN and PIN index to the device, then reads the equipment info back and
 * stores it in the context. The target model and request are computed from the current descriptor
 * before the connection opens, and the web call is made while the connection is held open. Success
 * returns an empty string; every failure returns null after a status message.
 */
package com.obterel.tasks;

import com.obterel.dc.DcConnection;
import com.obterel.dc.DcEquipmentBase;
import com.obterel.dc.DcModel;
import com.obterel.dc.DcResult;
import com.obterel.dc.DcResultCode;
import com.obterel.eventbus.DeviceChangedEvent;
import com.obterel.http.RatioUpgrades;
import com.obterel.http.UpgradeResult;
import com.obterel.http.json.UpgradeRequest;

import java.util.ResourceBundle;

import net.dalvavex.lib.javafx.EventBus;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Completes the Dive Computer upgrade by writing on it the PIN returned
 * by the web services for this upgrade request.
 */
public class UpgradeDiveComputerTask extends DcTask<String>
{
    private static final Logger                Log = LoggerFactory.getLogger(UpgradeDiveComputerTask.class);

    @NotNull
    private final String         data;

    public UpgradeDiveComputerTask(@NotNull final String data)
    {
        super(DcTask.Kind.ALTER);

        this.data = data;
    }

    @Override
    protected String call()
    {
        final DcToolContext          context = DcToolContext.getInstance();
        final ResourceBundle         bundle  = context.getLocalisedTextBundle();
        // The target model and the request below both derive from this descriptor, which must
        // describe the device as it is before the upgrade.
        final DcEquipmentBase        descriptor = context.getDcDescriptor();
        final RatioUpgrades          info = context.getUpgradesDescriptor();
        final DcModel                toModel = info.getTargetModel(descriptor);
        // data only enters the upgrade request here; it is never sent to the device directly.
        final UpgradeRequest         request = info.getUpgradeRequest(descriptor, data);

        updateMessage(bundle.getString("task_status_msg_connect_to_dc"));
        updateProgress(-1L, -1L);

        if ( shouldStop() ) return null;

        final DcConnection connection = context.getDcConnection();

        if ( connection.open() )
        {
            try (connection)
            {
                if ( shouldStop() ) return null;

                // The web call runs with the connection already open, so a failure here closes it
                // without any command having reached the device.
                final UpgradeResult response = DcToolContext.getInstance().getHttpServicesApi().sendUpgradeRequest(bundle, request);

                if (response.hasFailed())
                {
                    // The failure text comes from the response, not from the bundle.
                    updateMessage(response.getFailureMessage());

                    return null;
                }

                if ( shouldStop() ) return null;

                // The device receives its current model and the target model, together with the
                // PIN index and PIN taken from the web response.
                final DcResult enableResult = connection.commands.enablePincode(descriptor.model,
                                                                                toModel,
                                                                                response.getPinIndex(),
                                                                                response.getPin());

                if (enableResult == null)
                {
                    updateMessageForError(null);
                    return null;
                }

                if (shouldStop()) return null;

                enableResult.waitForCompletion();

                if ( shouldStop() ) return null;

                if (enableResult.getCode() != DcResultCode.ACK)
                {
                    updateMessageForError(enableResult);
                    return null;
                }

                // Re-reading after the ACK picks up the device's new state; a null answer fails
                // the task even though the PIN was already accepted.
                final DcEquipmentBase equipmentInfo = connection.getEquipmentInfo("DC not responding or DC isn't in PC Mode");

                if (shouldStop()) return null;

                if (equipmentInfo == null)
                {
                    updateMessage(bundle.getString("task_status_msg_err_device_not_found"));
                    return null;
                }

                Log.info("Found {} connected on port {}", descriptor.model.bootloader.isDiveComputer() ? "DC" : "TX", connection.getPortName());

                context.setDcDescriptor(equipmentInfo);
                // The event carries no data, so it is posted only after setDcDescriptor has stored
                // the new descriptor.
                EventBus.getDefault().post(new DeviceChangedEvent());
            }

            Log.trace("DC upgraded to: {}", toModel);

            updateMessage(bundle.getString("task_status_msg_ok_dc_upgraded"));

            // An empty string signals success; null is the failure value throughout.
            return "";
        }

        updateMessage(bundle.getString("task_status_msg_err_dc_not_connected"));

        return null;
    }
}
